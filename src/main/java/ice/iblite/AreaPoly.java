/*
 * Holds a polygon built vertex by vertex through addVertex and tests points against it in pixels,
 * ignoring the image size.
 */
package ice.iblite;

import java.awt.Polygon;

/**
 * A polygonal area.
 */
class AreaPoly extends AreaShape {

    private Polygon polygon = new Polygon();

    AreaPoly(String link, String target) {
        super(link, target);
    }

    void addVertex(int x, int y) {
        polygon.addPoint(x, y);
    }

    boolean isInside(int x, int y, int width, int height) {
        return polygon.contains(x, y);
    }
}
