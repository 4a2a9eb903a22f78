/*
 * Records one history step: either a frameset, with its column and row sizes and types and an
 * index, or a single frame with its scroll position. toString gives a short label naming the kind,
 * name and URL. The size and type arrays are stored by reference.
 */
package ice.iblite;

import java.awt.Point;

class FrameHistory {

    boolean isFrameset;
    String name, url;
    Point position;
    int index, colSizes[], rowSizes[], colTypes[], rowTypes[];

    FrameHistory(String url, String name, int colSizes[], int rowSizes[], int colTypes[], int rowTypes[], int index) {
        this.url = url;
        this.name = name;
        this.colSizes = colSizes;
        this.rowSizes = rowSizes;
        this.colTypes = colTypes;
        this.rowTypes = rowTypes;
        this.index = index;
        isFrameset = true;
    }

    FrameHistory(String url, String name, Point position) {
        this.url = url;
        this.name = name;
        this.position = position;
        index = 0;
        isFrameset = false;
    }

    public String toString() {
        String title;

        if (isFrameset) {
            title = "frameset " + name + " " + index + " " + url;
        }
        else {
            title = "frame " + name + " " + url;
        }

        return title;
    }
}
