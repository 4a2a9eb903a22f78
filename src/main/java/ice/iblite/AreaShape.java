package ice.iblite;

/**
 * One area of an image map. A negative coordinate is a percentage of the image's size.
 */
abstract class AreaShape {

    private String link, target;

    AreaShape(String link, String target) {
        this.link = link;
        this.target = target;
    }

    /**
     * True if the point, relative to an image of the given size, lies in the area.
     */
    abstract boolean isInside(int x, int y, int width, int height);

    String getLink() {
        return link;
    }

    String getTarget() {
        return target;
    }

    /**
     * The coordinate in pixels: -50 is half of size.
     */
    static int scale(int coordinate, int size) {
        return coordinate < 0 ? -coordinate * size / 100 : coordinate;
    }
}
