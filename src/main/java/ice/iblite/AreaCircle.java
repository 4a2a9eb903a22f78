package ice.iblite;

/**
 * A circular area; a percent radius is taken of the smaller side.
 */
class AreaCircle extends AreaShape {

    private int cx, cy, radius;

    AreaCircle(int cx, int cy, int radius, String link, String target) {
        super(link, target);
        this.cx = cx;
        this.cy = cy;
        this.radius = radius;
    }

    boolean isInside(int x, int y, int width, int height) {
        int dx = x - scale(cx, width);
        int dy = y - scale(cy, height);
        int r = scale(radius, Math.min(width, height));
        return dx * dx + dy * dy <= r * r;
    }
}
