/*
 * Lays out, paints and handles mouse input for a table of BoxTableCell content boxes. Each cell is
 * recorded in a CellInfo with its column, row, spans, declared size, vertical alignment and color,
 * and there may also be a caption cell. A builder fills the cell list through nextRow, addCell,
 * the cell setters and addContent, then calls initLayoutArrays to size the per-column and per-row
 * arrays from the final counts. computeSize derives and caches minimum and maximum column widths,
 * and layout (calling computeSize if needed) turns an available width into track sizes, positions
 * and alignment offsets. setLocation, paint, hit-testing and drag selection all read those arrays,
 * and search keeps its own cursor across calls.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class BoxTable extends Box implements ActiveBox {

  /**
   * Drag selection, search, text extraction and painting all walk the cells in this list order.
   */
  private Vector cells; // of CellInfo
  private CellInfo captionCell;
  /**
   * 0 puts the caption above the rows; any other value puts it below them.
   */
  private int captionSide;
  /**
   * Set by layout; captionHeight includes one spacing gap and padding on both sides.
   */
  private int captionY,captionHeight;
  private int currentRow, currentCol;
  private int rowCount, colCount;
  /**
   * The cell that addContent fills; null until addCell or setCaption opens one, and cleared by
   * nextRow.
   */
  private BoxTableCell currentCell = null;
  private Color currentCellColor = null;
  /**
   * Only stored and returned here; nextRow resets it to 1.
   */
  private int cellAlign = 1;
  /**
   * addCell applies this to each new cell; nextRow resets it to 2, which layout turns into a
   * centered offset.
   */
  private int defaultVAlign = 2;
  private Color tableColor, defaultCellColor;
  /**
   * A positive tableWidth is a width in pixels, a negative one a percentage of the width passed to
   * layout, and 0 means no request.
   */
  private int tableWidth, borderWidth, cellSpacing, cellPadding;
  private int[] rowY;
  private int[] colX;
  /**
   * After layout, colWidths and rowHeights include each track's spacing, padding and divider
   * pixel, and colX and rowY are track offsets from the table's top-left corner.
   */
  private int[] rowHeights, colWidths;

  /**
   * Cached by computeSize: the width field holds the narrowest table width and the height field
   * the widest. Nothing here clears it, so cells added later are not measured.
   */
  private Dimension preferredSize;
  /**
   * Per-column content widths that exclude spacing, padding and borders.
   */
  private int[] minColWidths;
  private int[] maxColWidths;

  // index of the cell where a drag selection started and of the cell it last reached
  private int dragAnchor = -1, dragEnd = -1;

  /**
   * currentRow starts at -1 so the first nextRow lands on row 0. defaultCellColor stays null until
   * nextRow copies tableColor, so cells added before any nextRow get no default color.
   */
  BoxTable(DocContainer container, int width, int border, Color color) {
    super( container );
    cellSpacing = 3;
    cellPadding = 1;
    tableWidth = width;
    borderWidth = border;
    currentRow = -1;
    currentCol = 0;
    rowCount = colCount = 0;
    currentCell = null;
    currentCellColor = null;
    cells = new Vector();
    preferredSize = null;
    captionCell = null;
    captionY = captionHeight = 0;
    tableColor = color;
  }

  void setCellAlign(int align) {
    cellAlign = align;
  }

  /**
   * Resets the per-row defaults. The next addCell starts at column 0 and then skips columns held
   * by cells spanning down from earlier rows.
   */
  void nextRow() {
    currentRow++;
    currentCol = 0;
    currentCell = null;
    currentCellColor = null;
    cellAlign = 1;
    defaultVAlign = 2;
    defaultCellColor = tableColor;
  }

  int getCellAlign() {
    return cellAlign;
  }

  void setDefaultVAlign(int align) {
    defaultVAlign = align;
  }

  void setDefaultCellColor(Color color) {
    defaultCellColor = color;
  }

  /**
   * Both cell setters change the last entry in cells, which is the one addCell made most recently,
   * and they do nothing while no cell is open.
   */
  void setCellVAlign(int align) {
    if( currentCell == null ) return;
    int i = cells.size()-1;
    ((CellInfo)cells.elementAt(i)).vAlign = align;
  }

  void setCellColor(Color color) {
    if( currentCell == null ) return;
    int i = cells.size()-1;
    ((CellInfo)cells.elementAt(i)).color = color;
    // Remembered so that addContent gives boxes added later this background color.
    currentCellColor = color;
  }

  void setCellSpacing(int spacing) {
    cellSpacing = spacing;
  }

  void setCellPadding(int padding) {
    cellPadding = padding;
  }

  /**
   * Places a cell covering columns by rows at the current slot, then advances currentCol by the
   * span. A positive width and the height act as lower bounds during sizing.
   */
  void addCell(int columns, int rows, int width, int height){
    if( currentRow < 0 ) currentRow = 0;
    int n = cells.size();
    int prevCol = -1;
    // skip columns still occupied by cells spanning down from earlier rows
    for( int i = 0; i < n; i++ ){
      CellInfo cell = (CellInfo)cells.elementAt(i);
      // A cell qualifies when it starts in an earlier row, still covers this row, and overlaps the
      // columns the new cell would take. prevCol only lets a covering cell lying right of the last
      // one jumped over move currentCol again. Example: a cell at column 0 spanning 2 rows pushes
      // the next row's first cell to column 1.
      if( cell.row < currentRow &&
          cell.row + cell.rowSpan > currentRow &&
          cell.col >= currentCol &&
          currentCol + columns > cell.col &&
          prevCol < cell.col )
        {
          currentCol = cell.col + cell.colSpan;
          prevCol = cell.col;
          // Resetting i repeats the scan with the new currentCol, because a cell passed over
          // earlier may overlap now.
          i = 0;
        }
    }
    currentCell = new BoxTableCell();
    CellInfo cellinfo = new CellInfo( currentCell, currentCol, currentRow, columns, rows, width, height );
    cells.addElement( cellinfo );
    // The defaults go through the setters, which works because currentCell is now set and this
    // entry is last in the list.
    setCellVAlign( defaultVAlign );
    if( defaultCellColor != null ) setCellColor( defaultCellColor );
    // colCount counts start columns only, so a span running past the last start column is clipped
    // to colCount in sizing, layout and painting; rowCount treats rows the same way.
    rowCount = currentRow + 1;
    if( currentCol + 1 > colCount ){
      colCount = currentCol + 1;
    }
    currentCol += columns;
  }

  /**
   * The caption is kept apart from the cells at position 0,0, and addContent fills it until the
   * next addCell.
   */
  void setCaption(int side) {
    captionSide = side;
    currentCellColor = null;
    currentCell = new BoxTableCell();
    captionCell = new CellInfo( currentCell, 0, 0, 1, 1, -1, -1 );
  }

  /**
   * Must run after the last addCell, because the sizes come from the final colCount and rowCount,
   * and before computeSize or layout.
   */
  void initLayoutArrays() {
    colWidths    = new int[colCount];
    rowHeights   = new int[rowCount];
    colX         = new int[colCount];
    rowY         = new int[rowCount];
    minColWidths = new int[colCount];
    maxColWidths = new int[colCount];
  }

  void addContent(Box box) {
    // Content that arrives while no cell is open gets an implicit 1 by 1 cell.
    if (currentCell == null) addCell(1, 1, 0, 0);
    currentCell.addBox(box);
    if( currentCellColor != null ) box.setBackColor(currentCellColor);
  }

  /**
   * Returns the cached Dimension after the first call. Both of its values include borders, spacing
   * and padding.
   */
  Dimension computeSize(){
    if( preferredSize != null ) return preferredSize;
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int spanX = entry.colSpan;
      if( entry.col + spanX > colCount ){
        spanX = colCount - entry.col;
      }
      // Single-column cells come first. Each column's minimum is its largest cell minimum and its
      // maximum the largest preferred width, where a declared width replaces the preferred width
      // but never goes below the minimum.
      if(spanX >  1) continue;
      entry.cell.measure();
      int w = entry.cell.minWidth;
      int widest = entry.cell.maxWidth;
      if (entry.width > 0) {
        if (entry.width >= w) {
          widest = entry.width;
        } else {
          widest = w;
        }
      }
      if( minColWidths[entry.col] < w ){
        minColWidths[entry.col] = w;
      }
      if( maxColWidths[entry.col] < widest ){
        maxColWidths[entry.col] = widest;
      }
    }
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int spanX = entry.colSpan;
      if( entry.col + spanX > colCount ){
        spanX = colCount - entry.col;
      }
      // Spanning cells come second, so they only widen columns whose single-cell widths are
      // already known.
      if( spanX <= 1 ) continue;
      entry.cell.measure();
      int w = entry.cell.minWidth;
      int widest = entry.cell.maxWidth;
      if (entry.width > 0) {
        if (entry.width >= w) {
          widest = entry.width;
        } else {
          widest = w;
        }
      }
      int minWidth = 0;
      int maxWidth = 0;
      for( int x = 0; x < spanX; x++ ){
        minWidth += minColWidths[entry.col+x];
        maxWidth += maxColWidths[entry.col+x];
      }
      if( minWidth < w ){
        if( minWidth > 0 ){
          // The shortfall is spread by each column's max-min slack, with running remainders.
          // Example: mins 20 and 30, maxes 40 and 70, w 80. diff1 is 30 and diff2 is 60, so column
          // 0 gains 10, leaving 20 and 40, and column 1 gains 20, giving 30+50 = 80.
          if( maxWidth >= w ){
            int diff1 = w - minWidth;
            int diff2 = maxWidth - minWidth;
            for( int x = 0; x < spanX; x++ ){
              int min = minColWidths[entry.col+x];
              int max = maxColWidths[entry.col+x];
              if( diff2 > 0 ){
                minColWidths[entry.col+x] += ((max-min)*diff1)/diff2;
              }
              diff2 -= max - min;
              diff1 -= minColWidths[entry.col+x] - min;
            }
          } else {
            // When even the spanned maxima fall short of w, the minima are set in proportion to
            // the maxima. Integer division can leave the sum slightly below w.
            for( int x = 0; x < spanX; x++ ){
              minColWidths[entry.col+x] = (maxColWidths[entry.col+x]*w)/maxWidth;
            }
          }
        } else {
          // Columns with no minimum yet share w evenly, and the remainder of the division is
          // dropped.
          w /= spanX;
          for( int x = 0; x < spanX; x++ ){
            minColWidths[entry.col+x] = w;
          }
        }
      }
      if( maxWidth < widest ){
        if( maxWidth > 0 ){
          // Each maximum grows in proportion to its current size.
          for( int x = 0; x < spanX; x++ ){
            maxColWidths[entry.col+x] += ((widest-maxWidth)*maxColWidths[entry.col+x])/maxWidth;
          }
        } else {
          widest /= spanX;
          for( int x = 0; x < spanX; x++ ){
            maxColWidths[entry.col+x] = widest;
          }
        }
      }
    }
    // The fixed overhead is the outer border on both sides, a spacing gap before each column and
    // after the last, padding on both sides of each column, and one divider pixel between columns
    // when a border is drawn. Example: 3 columns, border 1, spacing 3 and padding 1 give 2+12+6+2
    // = 22.
    int minWidth =  borderWidth*2 + cellSpacing*(colCount+1) + cellPadding*2*colCount + (borderWidth > 0 ? (colCount-1) : 0);
    int maxWidth = minWidth;
    for( int x = 0; x < colCount; x++ ){
      minWidth += minColWidths[x];
      maxWidth += maxColWidths[x];
    }
    // A positive tableWidth that holds the minimum pins both results to it and rewrites the column
    // widths to match.
    if( tableWidth > 0 && minWidth <= tableWidth ){
      if( tableWidth >= maxWidth ){
      	// With the overhead taken off, diff1 and diff2 are the content space at tableWidth and at
      	// the maximum. Each maximum is scaled by diff1/diff2 and both running values shrink by
      	// what was used, so rounding leftovers pass to later columns.
      	minWidth =  borderWidth*2 + cellSpacing*(colCount+1) + cellPadding*2*colCount + (borderWidth > 0 ? (colCount-1) : 0);
        int diff1 = tableWidth - minWidth;
        int diff2 = maxWidth - minWidth;
        for( int x = 0; x < colCount; x++ ){
          int w = maxColWidths[x];
          if( diff2 > 0 ){
            maxColWidths[x] = (w*diff1)/diff2;
            minColWidths[x] = maxColWidths[x];
          }
          diff1 -= maxColWidths[x];
          diff2 -= w;
        }
      } else {
        // Each column gets its minimum plus a share of the extra room in proportion to its max-min
        // slack. Example: mins 10 and 20, maxes 30 and 60, overhead 10 and tableWidth 70 give
        // diff1 30 and diff2 60. Column 0 becomes 20, leaving 20 and 40, and column 1 becomes 40,
        // so the total is 70.
        int diff1 = tableWidth - minWidth;
        int diff2 = maxWidth - minWidth;
        for( int x = 0; x < colCount; x++ ){
          int min = minColWidths[x];
          int max = maxColWidths[x];
          if( diff2 > 0 ){
            minColWidths[x] += ((max-min)*diff1)/diff2;
            maxColWidths[x] = minColWidths[x];
          }
          diff2 += min - max;
          diff1 += min - maxColWidths[x];
        }
      }
      minWidth = tableWidth;
      maxWidth = tableWidth;
    }
    preferredSize = new Dimension( minWidth, maxWidth );
    return preferredSize;
  }

  /**
   * Returns at once when positionOnly is true. Otherwise it rebuilds every layout array from zero,
   * so calling it again does not add the track overhead twice.
   */
  void layout( int width, boolean positionOnly ){
    if(positionOnly) return;
    if( preferredSize == null ) computeSize();
    for (int x = 0; x < colCount; x++) {
      colWidths[x] = 0;
      colX[x] = 0;
    }
    for (int y = 0; y < rowCount; y++) {
      rowHeights[y] = 0;
      rowY[y] = 0;
    }
    // Example: width 600 with tableWidth -50 gives (600*50)/100 = 300.
    if( tableWidth < 0 ) {
      width = ((-width)*tableWidth)/100;
    } else if( tableWidth > 0 ) {
      width = tableWidth;
    }
    // preferredSize.height is the widest width and preferredSize.width the narrowest. The three
    // branches cover widths above the maximum, at or below the minimum, and in between.
    if( width >= preferredSize.height ){
      // With a width request the maxima are stretched in proportion to the width, using running
      // remainders; without one the table keeps its maximum width.
      if( tableWidth != 0 && width != preferredSize.height ){
        int t = borderWidth*2 + cellSpacing*(colCount+1) + cellPadding*2*colCount + (borderWidth > 0 ? (colCount-1) : 0);
        int diff1 = width - t;
        int diff2 = preferredSize.height - t;
        for( int x = 0; x < colCount; x++ ){
          if( diff2 <= 0 ){
            colWidths[x] = maxColWidths[x];
          } else {
            colWidths[x] = (maxColWidths[x]*diff1)/diff2;
          }
          diff1 -= colWidths[x];
          diff2 -= maxColWidths[x];
        }
      } else {
        for (int x = 0; x < colCount; x++) {
          colWidths[x] = maxColWidths[x];
        }
      }
    } else if( width <= preferredSize.width ){
      for (int x = 0; x < colCount; x++) {
        colWidths[x] = minColWidths[x];
      }
    } else {
      // The same min-to-max interpolation that computeSize uses for a fixed tableWidth.
      int diff1 = width - preferredSize.width;
      int diff2 = preferredSize.height - preferredSize.width;
      for( int x = 0; x < colCount; x++ ){
        int min = minColWidths[x];
        int max = maxColWidths[x];
        if( diff2 > 0 ){
          colWidths[x] = min + ((max-min)*diff1)/diff2;
        } else {
          colWidths[x] = minColWidths[x];
        }
        diff2 += min - max;
        diff1 += min - colWidths[x];
      }
    }
    int n = cells.size();
    // Each cell is laid out at the summed content width of its columns, before spacing and padding
    // are added.
    for( int i = 0; i < n; ++i ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int spanX = entry.colSpan;
      if( entry.col + spanX > colCount ){
        spanX = colCount - entry.col;
      }
      int w = 0;
      for( int x = 0; x < spanX; x++ ){
        w += colWidths[entry.col + x];
      }
      entry.cell.layout( w, w);
    }

    // Row heights follow the column passes. Single-row cells set each row to its tallest content
    // or declared height, then spanning cells grow their rows in proportion, or evenly when those
    // rows are all zero.
    for( int i = 0; i < n; ++i ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int spanY = entry.rowSpan;
      if( entry.row + spanY > rowCount ){
        spanY = rowCount - entry.row;
      }
      if( spanY > 1 ) continue;
      int h = entry.cell.getSize().height;
      if (entry.height > h) h = entry.height;
      if( h > rowHeights[entry.row] ){
        rowHeights[entry.row] = h;
      }
    }
    for( int i = 0; i < n; ++i ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int spanY = entry.rowSpan;
      if( entry.row + spanY > rowCount ){
        spanY = rowCount - entry.row;
      }
      if( spanY <= 1 ) continue;
      int h = entry.cell.getSize().height;
      if (entry.height > h) h = entry.height;
      int h2 = 0;
      for( int y = 0; y < spanY; y++ ){
        h2 += rowHeights[entry.row+y];
      }
      if( h2 < h ){
        if( h2 > 0 ){
          for( int y = 0; y < spanY; y++ ){
            rowHeights[entry.row+y] += ((h-h2)*rowHeights[entry.row+y])/h2;
          }
        } else {
          h /= spanY;
          for( int y = 0; y < spanY; y++ ){
            rowHeights[entry.row+y] += h;
          }
        }
      }
    }
    // Positions start inside the border and the first gap. Each track then takes in its spacing,
    // padding and divider pixel, so colX plus colWidths reaches the next column.
    int x = borderWidth + cellSpacing;
    for (int col = 0; col<colCount; col++ ) {
      colX[col] = x;
      colWidths[col] += cellSpacing + cellPadding*2 + (borderWidth > 0 ? 1 : 0);
      x += colWidths[col];
    }
    // The last column already counted a divider pixel that the outer border replaces, hence the
    // subtraction.
    int width1 = x + borderWidth - (borderWidth > 0 ? 1 : 0);
    captionHeight = 0;
    if( captionCell != null ) {
      // The caption is laid out across the full table width less padding.
      captionCell.cell.layout(width1 - cellPadding*2,width1 - cellPadding*2);
      captionHeight = captionCell.cell.getSize().height + cellSpacing + cellPadding*2;
    }
    int y = borderWidth + cellSpacing;
    if( captionSide == 0 ) { // caption above the table
      captionY = 0;
      y += captionHeight;
    }
    for (int row = 0; row<rowCount; row++ ) {
      rowY[row] = y;
      rowHeights[row] += cellSpacing + cellPadding*2 + (borderWidth > 0 ? 1 : 0);
      y += rowHeights[row];
    }
    int height1 = y + borderWidth - (borderWidth > 0 ? 1 : 0);
    if( captionSide != 0 ) {
      captionY = height1;
      height1 += captionHeight;
    }
    resize(width1, height1);
    for( int i = 0; i < n; ++i ){
    	CellInfo entry = (CellInfo)cells.elementAt(i);
    	// h starts negative to remove one track's overhead, leaving the content height the cell
    	// can use. Example: with vAlign 2, h 40 and a cell 30 high, the offset is 5.
    	int h = -cellSpacing - cellPadding*2 - (borderWidth > 0 ? 1 : 0);
    	for( int y1 = 0; y1 < entry.rowSpan; y1++ ){
    		if( entry.row + y1 >= rowCount ) break;
    		h += rowHeights[entry.row+y1];
    	}
    	int y2 = entry.cell.getSize().height;
    	// vAlignOffset is the vertical offset inside the row: (h-y2)/2 for 2, h-y2 for 1, and 0
    	// otherwise.
    	if(entry.vAlign == 2){
        entry.vAlignOffset = (h - y2)/2;
      } else if(entry.vAlign == 1){
        entry.vAlignOffset = h - y2;
      } else {
        entry.vAlignOffset = 0;
      }
    }
  }

  /**
   * Relies on colX and rowY from layout. Each cell is placed at its absolute content origin, moved
   * down by its alignment offset.
   */
  void setLocation(int ox, int oy) {
    super.setLocation(ox, oy);
    int n = cells.size();
    for( int i = 0; i < n; ++i ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      int left = colX[entry.col] + ox + cellPadding;
      int top  = rowY[entry.row] + oy + cellPadding;
      entry.cell.setLocation( left, top+entry.vAlignOffset);
    }
    if (captionCell != null)
      captionCell.cell.setLocation(ox+cellPadding, oy+cellPadding+captionY);
  }

  /**
   * Draws in the table's own coordinates: borderWidth nested raised one-pixel rectangles that
   * leave out the caption strip, then each non-empty cell inside the clip, then the caption.
   */
  void paint(Graphics g) {
    Rectangle r = g.getClipBounds();
    int n = cells.size();
    g.setColor( color );
    if( captionSide == 0 ){
      for( int x = 0; x < borderWidth; x++ ){
        g.draw3DRect( x, x + captionHeight, width-x*2-1, height-captionHeight-x*2-1, true );
      }
    } else {
      for( int x = 0; x < borderWidth; x++ ){
        g.draw3DRect( x, x, width-x*2-1, height-captionHeight-x*2-1, true );
      }
    }
    for( int i = 0; i < n; i++ ) {
      CellInfo entry = (CellInfo)cells.elementAt(i);
      if (entry.cell.isEmpty()) continue;
      int left = colX[entry.col];
      int top  = rowY[entry.row];
      // A cell's rectangle is its spanned tracks less the trailing gap and divider pixel, and a
      // span past the last column or row stops there.
      int w = -cellSpacing - (borderWidth > 0 ? 1 : 0);
      int h = -cellSpacing - (borderWidth > 0 ? 1 : 0);
      for( int x = 0; x < entry.colSpan; x++ ){
        if( entry.col+x >= colCount ) break;
        w += colWidths[entry.col+x];
      }
      for( int y = 0; y < entry.rowSpan; y++ ){
        if( entry.row+y >= rowCount ) break;
        h += rowHeights[entry.row+y];
      }
      // Cells lying wholly outside the clip rectangle are skipped.
      if ((r.x > left+w) || (r.y > top+h) || (left > r.x+r.width) || (top > r.y+r.height)) continue;
      if (entry.color != null) {
        g.setColor(entry.color);
        g.fillRect(left, top, w, h);
      }
      g.setColor( color );
      if( borderWidth > 0 ){
        // A sunken outline drawn one pixel outside the cell forms its inner border.
        g.draw3DRect( left-1, top-1, w+1, h+1, false );
      }
      left += cellPadding;
      top += cellPadding;
      // The translate moves to the cell's content origin so the cell paints in its own
      // coordinates. Undoing it lets the next cell start again from the table origin.
      g.translate( left, top+entry.vAlignOffset );
      entry.cell.paint(g);
      g.translate( -left, -top-entry.vAlignOffset );
    }
    if (captionCell != null) {
      CellInfo entry = captionCell;
      int left = 0;
      int top = captionY;
      int w2 = entry.cell.getSize().width;
      int h2 = entry.cell.getSize().height;
      if ((r.x > left+w2) || (r.y > top+h2)
              ||  (left > r.x+r.width) || (top > r.y+r.height)) return;
      left += cellPadding;
      top += cellPadding;
      g.translate( left, top+entry.vAlignOffset );
      entry.cell.paint(g);
      g.translate( -left, -top-entry.vAlignOffset );
    }
  }

  Box mouseClicked(int x, int y) {
    return handleMouse( x, y, 0 );
  }

  Box mouseMoved(int x, int y) {
    return handleMouse( x, y, 1 );
  }

  void mouseDragged(int x, int y) {
    handleMouse( x, y, 2 );
  }

  /**
   * Action 0 is a click, 1 a move and 2 a drag. Table-local coordinates are passed to the hit cell
   * in that cell's content coordinates. Clicks and moves return the cell's result, while drags
   * return null.
   */
  private Box handleMouse(int x, int y, int action) {
    int n = cells.size();
    // A click or move ends the current drag, so the next drag starts a new range at its own cell.
    if( action != 2 ){
      dragAnchor = -1;
    }
    // Index n stands for the caption, which is tested after every cell.
    for( int i = 0; i <= n; i++ ){
      CellInfo entry;
      int ox, oy;
      if(i < n){
        entry = (CellInfo)cells.elementAt(i);
        ox = colX[entry.col] + cellPadding;
        oy = rowY[entry.row] + cellPadding+entry.vAlignOffset;
      } else {
        if (captionCell == null) break;
        entry = captionCell;
        ox = cellPadding;
        oy = captionY + cellPadding;
      }

      int w2 = entry.cell.getSize().width;
      int h2 = entry.cell.getSize().height;
      if( (x >= ox) && (x < ox+w2) && (y >= oy) && (y < oy+h2)){
        switch(action){
        case 0: return entry.cell.mouseClicked( x-ox, y-oy ); // click
        case 1: return entry.cell.mouseMoved( x-ox, y-oy ); // moved
        } // drag
        // Dragging over the caption changes nothing.
        if (i == n) return null;
        // The first drag hit fixes both the anchor and the end on this cell. Later hits in the
        // current end cell only extend the selection inside it.
        if( dragAnchor < 0 ) {
          dragEnd = dragAnchor = i;
          entry.cell.mouseDragged( x-ox, y-oy );
          return null;
        } else if( dragEnd == i ){
          entry.cell.mouseDragged( x-ox, y-oy );
          return null;
        }
        // This is the cell at the current drag end, not the one at dragAnchor.
        CellInfo anchor = (CellInfo)cells.elementAt(dragEnd);
        // Ranges run in cell-list order between dragAnchor and dragEnd. This branch covers a range
        // lying at or after the anchor: growing it forward flags the cells in between with
        // setSelected(true), and pulling it back toward the anchor clears them with
        // setSelected(false).
        if( (dragAnchor < i && dragAnchor <= dragEnd) || (dragAnchor <= i && dragAnchor < dragEnd) ){
          if( dragEnd < i ){
            if( dragEnd == dragAnchor ){
              // The end cell, which is the anchor, is first dragged to its last corner and then
              // stepped over, so the loop below never calls setSelected on the anchor.
              anchor.cell.mouseDragged( anchor.cell.getSize().width-1, anchor.cell.getSize().height-1);
              dragEnd++;
            }
            for( int i2 = dragEnd; i2 < i; i2++ ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( true );
            }
            entry.cell.startAtEdge( true );
            entry.cell.mouseDragged( x-ox, y-oy );
          } else if( dragAnchor == i ){
            anchor.cell.setSelected( false );
            for( int i2 = i+1; i2 < dragEnd; i2++ ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( false );
            }
            entry.cell.mouseDragged( x-ox, y-oy );
          } else if( dragAnchor < i ){
            anchor.cell.setSelected( false );
            for( int i2 = i; i2 < dragEnd; i2++ ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( false );
            }
            entry.cell.startAtEdge( true );
            entry.cell.mouseDragged( x-ox, y-oy );
          }
        } else if( (dragAnchor > i && dragAnchor >= dragEnd) || (dragAnchor >= i && dragAnchor > dragEnd) ){
          if( dragEnd > i ){
            if( dragEnd == dragAnchor ){
              anchor.cell.mouseDragged( 0, 0 );
              dragEnd--;
            }
            for( int i2 = dragEnd; i2 > i; i2-- ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( true );
            }
            entry.cell.startAtEdge( false );
            entry.cell.mouseDragged( x-ox, y-oy );
          } else if( dragAnchor == i ){
            for( int i2 = dragEnd; i2 < i; i2++ ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( false );
            }
            entry.cell.mouseDragged( x-ox, y-oy );
          } else if( dragAnchor > i ){
            for( int i2 = dragEnd; i2 < i; i2++ ){
              CellInfo cell2 = (CellInfo)cells.elementAt(i2);
              cell2.cell.setSelected( false );
            }
            entry.cell.startAtEdge( false );
            entry.cell.mouseDragged( x-ox, y-oy );
          }
        } else if( dragAnchor > dragEnd && dragAnchor < i ){
          for( int i2 = dragEnd; i2 < dragAnchor; i2++ ){
            CellInfo cell2 = (CellInfo)cells.elementAt(i2);
            cell2.cell.setSelected( false );
          }
          CellInfo cellAnchor = (CellInfo)cells.elementAt(dragAnchor);
          cellAnchor.cell.mouseDragged( cellAnchor.cell.getSize().width-1, cellAnchor.cell.getSize().height-1);
          for( int i2 = dragAnchor+1; i2 < i; i2++ ){
            CellInfo cell2 = (CellInfo)cells.elementAt(i2);
            cell2.cell.setSelected(true);
          }
          entry.cell.startAtEdge(true);
          entry.cell.mouseDragged( x-ox, y-oy );
        } else if( dragAnchor < dragEnd && dragAnchor > i ){
          for( int i2 = dragEnd; i2 > dragAnchor; i2-- ){
            CellInfo cell2 = (CellInfo)cells.elementAt(i2);
            cell2.cell.setSelected(false);
          }
          ((CellInfo)cells.elementAt(dragAnchor)).cell.mouseDragged( 0, 0 );
          for( int i2 = i+1; i2 < dragAnchor; i2++ ){
            CellInfo cell2 = (CellInfo)cells.elementAt(i2);
            cell2.cell.setSelected(true);
          }
          entry.cell.startAtEdge( false );
          entry.cell.mouseDragged( x-ox, y-oy );
        }
        // The cell under the pointer becomes the new drag end.
        dragEnd = i;
        break;
      }
    }
    return null;
  }

  /**
   * Extends the drag selection by feeding a drag to handleMouse: at the last cell's bottom-right
   * content corner when start is true, otherwise at the first cell's top-left. The table needs at
   * least one cell and a finished layout.
   */
  void focusEdge(boolean start) {
    CellInfo entry;
    if( start ){
      entry = (CellInfo)cells.elementAt(cells.size()-1);
    } else {
      entry = (CellInfo)cells.elementAt(0);
    }
    int left = colX[entry.col] + cellPadding;
    int top  = rowY[entry.row] + cellPadding+entry.vAlignOffset;
    int w = entry.cell.getSize().width;
    int h = entry.cell.getSize().height;
    if( start ){
      handleMouse( left+w-1, top+h-1, 2 );
    } else {
      handleMouse( left, top, 2 );
    }
  }

  /**
   * Passes flag to every cell and to the caption, and sends each cell a move to -1,-1, which lies
   * before every content origin. Dropping the anchor makes the next drag start a new range.
   */
  void setSelected(boolean flag) {
    super.setSelected(flag);
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      entry.cell.setSelected(flag);
      entry.cell.mouseMoved( -1, -1 );
    }
    if (captionCell != null)
      captionCell.cell.setSelected(flag);
    dragAnchor = -1;
  }

  /**
   * activeShow, activeHide and activeInterrupt each forward the call to every cell and then the
   * caption.
   */
  public void activeShow() {
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      entry.cell.activeShow();
    }
    if (captionCell != null)
      captionCell.cell.activeShow();
  }

  public void activeHide() {
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      entry.cell.activeHide();
    }
    if (captionCell != null)
      captionCell.cell.activeHide();
  }

  public void activeInterrupt() {
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      entry.cell.activeInterrupt();
    }
    if (captionCell != null) captionCell.cell.activeInterrupt();
  }

  /**
   * Gathers the text of every cell and then the caption, keeps only strings longer than one
   * character, and ends each with a newline.
   */
  String getSelectedText() {
    StringBuffer strbuf = new StringBuffer();
    int n = cells.size();
    for( int i = 0; i < n; i++ ){
      CellInfo entry = (CellInfo)cells.elementAt(i);
      String line = DocContainer.extractText( entry.cell.getFirst() );
      if (line.length() > 1) strbuf.append(line+"\n");
    }
    if (captionCell != null) {
      String line = DocContainer.extractText( captionCell.cell.getFirst() );
      if (line.length() > 1) strbuf.append(line+"\n");
    }
    return strbuf.toString();
  }

  void setColor(Color color) {
    // White turns into a darker gray and black into white. The checks run in this order, so a
    // black input is not darkened afterward.
    if ( color.equals( Color.white ) ) color = color.darker().darker();
    if ( color.equals( Color.black ) ) color = Color.white;
    super.setColor(color);
  }

  /**
   * Searches the table itself first, then each cell in list order and finally the caption,
   * stopping at the first hit.
   */
  Box findAnchor(String name) {
    Box result;
    result = super.findAnchor(name);
    if ( result != null ) return result;
    int n = cells.size();
    int i = 0;
    while ( (i < n) && (result == null) ) {
      CellInfo entry = (CellInfo)cells.elementAt(i);
      result = entry.cell.findAnchor(name);
      ++i;
    }
    if ( (result == null) && (captionCell != null) ) {
      result = captionCell.cell.findAnchor(name);
    }
    return result;
  }

  /**
   * Search cursor kept between calls: the cell being searched, the box last matched and the point
   * to report.
   */
  private int searchIndex;
  private Box searchBox;
  private Point searchPoint;

  Point getSearchPoint() { return searchPoint; }

  /**
   * Continues from the last match when one is stored, otherwise starts at cell 0. Once no match
   * remains searchBox is null and false is returned, so the next call starts over from the first
   * cell.
   */
  boolean search(String[] words) {
    Box foundWordBox = null;
    if (searchBox != null) {
      Box oldBox = searchBox;
      // A matched word is stepped past so the same word is not found again; any other box is
      // handed back to findMatch as it is.
      if ( oldBox instanceof BoxWord ) oldBox = oldBox.next();
      foundWordBox = DocContainer.findMatch( oldBox, words );
      // When this cell has no further match, the scan moves on to the next cell.
      if ( foundWordBox == null ) {
        searchIndex++;
        searchBox = null;
      }
    } else {
      searchIndex = 0;
    }
    if ( foundWordBox == null ) {
      int n = cells.size();
      for (int i = searchIndex; i < n; i++) {
        CellInfo cellInfo = (CellInfo)cells.elementAt(i);
        foundWordBox = DocContainer.findMatch( cellInfo.cell.getFirst(), words );
        if ( foundWordBox != null ) {
          searchIndex = i;
          break;
        }
      }
    }
    if ( foundWordBox != null ) {
      searchBox = foundWordBox;
      if ( foundWordBox instanceof BoxWord ) {
        searchPoint = foundWordBox.getLocation();
        int k = 0;
        // Up to words.length boxes, starting at the hit and following next(), get setSelected(true).
        while ( (k < words.length) &&
                (foundWordBox != null) ) {
          foundWordBox.setSelected(true);
          foundWordBox = foundWordBox.next();
          k++;
        }
      } else if ( foundWordBox instanceof BoxTable ) {
        // A hit inside a nested table reports that table's own search point.
        searchPoint = ((BoxTable)foundWordBox).getSearchPoint();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Finds the first row whose bottom edge lies below table-local y and returns that row's top in
   * getLocation coordinates. It returns -1 for the first row, above it and past the last row.
   * Example: rows at rowY 4 and 30 with heights 26 and 20 and local y 35 select row 1, giving
   * location.y+30.
   */
  int rowAt( int y ){
    y -= getLocation().y;
    int i = 0;
    while( i < rowCount && rowY[i]+rowHeights[i] <= y ) i++;
    if( i <= 0 || i >= rowCount ) return -1;
    return getLocation().y + rowY[i];
  }

}
