/*
 * Tests a point against a rectangle whose edges are pixels or negative percentages of the image
 * size.
 */
package ice.iblite;

/**
 * A rectangular area; DEFAULT areas are read as rectangles too.
 */
class AreaRect extends AreaShape {

    private int left, top, right, bottom;

    AreaRect(int left, int top, int right, int bottom, String link, String target) {
        super(link, target);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Edges count as inside; for example, left -25 on a width of 200 gives 50.
     */
    boolean isInside(int x, int y, int width, int height) {
        return x >= scale(left, width) && x <= scale(right, width) && y >= scale(top, height)
            && y <= scale(bottom, height);
    }
}
