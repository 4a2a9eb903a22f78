package ice.iblite;

import java.awt.Color;

/**
 * A table cell's place in its table.
 */
class CellInfo {

    BoxTableCell $fc;
    // column, row, column span, row span, WIDTH and HEIGHT
    int $9b, $ac, $bc, $cc, $dc, $ec;
    // vertical alignment (0 top, 1 bottom, 2 middle) and the offset it gives
    int $gc, $hc;
    Color $Wb;

    CellInfo(BoxTableCell cell, int col, int row, int colSpan, int rowSpan, int width, int height) {
        $fc = cell;
        $9b = col;
        $ac = row;
        $bc = colSpan;
        $cc = rowSpan;
        $dc = width;
        $ec = height;
    }
}
