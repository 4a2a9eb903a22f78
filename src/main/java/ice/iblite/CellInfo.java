package ice.iblite;

import java.awt.Color;

/**
 * A table cell's place in its table.
 */
class CellInfo {

    BoxTableCell cell;
    // column, row, column span, row span, WIDTH and HEIGHT
    int col, row, colSpan, rowSpan, width, height;
    // vertical alignment (0 top, 1 bottom, 2 middle) and the offset it gives
    int vAlign, vAlignOffset;
    Color color;

    CellInfo(BoxTableCell cell, int col, int row, int colSpan, int rowSpan, int width, int height) {
        this.cell = cell;
        this.col = col;
        this.row = row;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.width = width;
        this.height = height;
    }
}
