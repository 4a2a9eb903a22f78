/*
 * Checks table layout: cells placed in rows and columns with spans, columns that wrap or fit their
 * text, and fixed, percentage and per-cell widths. Each test shows or serves a table, waits for
 * layout, and compares word boxes with each other and with the table box from table().
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class TableTest {

    @Rule
    public TestSupport t = new TestSupport();

    /**
     * The first table box in the top document; each test here shows a single table.
     */
    private BoxTable table() throws Exception {
        return t.boxes(BoxTable.class).get(0);
    }

    @Test
    public void servedTableHasItsCellsInRowsAndColumns() throws Exception {
        // Row one has a header spanning two columns and a cell spanning two rows; row two has a
        // and a long word; row three has an empty cell, x and y, so the third column holds both
        // the tall cell and y.
        t.page("/table.html", "text/html", "<TABLE BORDER=1 CELLSPACING=2 CELLPADDING=3>"
            + "<TR><TD COLSPAN=2>wide header</TD><TD ROWSPAN=2>tall</TD></TR>"
            + "<TR><TD>a</TD><TD>bbbbbbbbbbbbbbbbbbbb</TD></TR><TR><TD></TD><TD>x</TD><TD>y</TD></TR></TABLE>after");
        t.open("/table.html");
        BoxWord wide = t.word("wide"), tall = t.word("tall"), a = t.word("a"), b = t.word("bbbbbbbbbbbbbbbbbbbb");
        BoxWord x = t.word("x"), y = t.word("y");
        // a and the long word share a row, and a lines up with the header's left edge.
        assertEquals(a.getLocation().y, b.getLocation().y);
        assertEquals(a.getLocation().x, wide.getLocation().x);
        // The long word and x share the second column.
        assertEquals(b.getLocation().x, x.getLocation().x);
        assertTrue(wide.getLocation().y < a.getLocation().y);
        assertTrue(x.getLocation().y > a.getLocation().y);
        // the header spans both columns, and the tall cell both rows, centred in them
        assertTrue(t.word("header").getLocation().x < b.getLocation().x + b.width);
        assertTrue(tall.getLocation().x > b.getLocation().x + b.width);
        // The tall cell sits in y's column and, centred in the two rows it spans, between the
        // first and second rows' text.
        assertEquals(y.getLocation().x, tall.getLocation().x);
        assertTrue(tall.getLocation().y > wide.getLocation().y && tall.getLocation().y < a.getLocation().y);
        BoxTable table = table();
        // Text after the table starts below the table's box.
        assertTrue(t.word("after").getLocation().y >= table.getLocation().y + table.height);
    }

    @Test
    public void narrowColumnsWrapAndWideOnesFitTheirText() throws Exception {
        String text = "words that make one long line of text in the first column";
        // At the 600-pixel window width the first column fits its text on one line.
        t.show("<TABLE><TR><TD>" + text + "</TD><TD>short</TD></TR></TABLE>");
        assertEquals("one line at full width", t.word("words").getLocation().y, t.word("column").getLocation().y);
        // At 200 pixels the long cell must wrap, while the short cell stays inside the table.
        t.resize(200, 400);
        assertTrue("wraps in its column", t.word("column").getLocation().y > t.word("words").getLocation().y);
        assertTrue(t.word("short").getLocation().x + t.word("short").width <= table().getLocation().x + table().width);
    }

    @Test
    public void fixedAndPercentWidthsSizeTheTable() throws Exception {
        t.show("<TABLE WIDTH=300 BORDER=0><TR><TD>a</TD><TD>b</TD></TR></TABLE>");
        assertEquals(300, table().width);
        t.show("<TABLE WIDTH=50% BORDER=0><TR><TD>a</TD><TD>b</TD></TR></TABLE>");
        // WIDTH=50% takes half the viewport width less a margin on each side, allowing 2 pixels
        // for rounding.
        int avail = t.top().getViewportSize().width - 2 * FrameInfo.MARGIN;
        assertEquals(avail / 2, table().width, 2);
        // With no spacing or padding, the step from a to b is exactly the first cell's 200-pixel
        // width.
        t.show("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD WIDTH=200>a</TD><TD>b</TD></TR></TABLE>");
        assertEquals(200, t.word("b").getLocation().x - t.word("a").getLocation().x);
    }

    @Test
    public void spanningCellsWidenTheColumnsTheyCover() throws Exception {
        // The spanning cell's 30-letter word needs more room than b and c, so its width has to be
        // shared over both columns.
        t.show("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD COLSPAN=2>aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa</TD></TR>"
            + "<TR><TD>b</TD><TD>c</TD></TR></TABLE>");
        BoxWord wide = t.word("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"), c = t.word("c");
        assertTrue(c.getLocation().x > t.word("b").getLocation().x + t.word("b").width);
        // c ends within the wide word, and the table is as wide as that word to within a pixel, so
        // the spanning cell alone sets the table's width.
        assertTrue(c.getLocation().x + c.width <= wide.getLocation().x + wide.width);
        assertEquals(wide.width, table().width, 1);
    }
}
