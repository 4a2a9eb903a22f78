/*
 * Tests nested framesets: frame sizes from COLS and ROWS, MARGINWIDTH, and links aimed at a named
 * frame or at _top.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

public class FramesTest {

    @Rule
    public TestSupport t = new TestSupport();

    /**
     * Reads the private frames vector reflectively; here the nested frameset's frames sit at top
     * indices 1 and 2 after the left frame.
     */
    private static FrameInfo frame(FrameInfo parent, int index) throws Exception {
        return (FrameInfo)((Vector<?>)TestSupport.field(parent, "frames")).elementAt(index);
    }

    @Test
    public void framesetShowsItsFramesAndLoadsTargetsIntoThem() throws Exception {
        t.page("/frames.html", "text/html", "<FRAMESET COLS=\"30%,*\"><FRAME SRC=left.html NAME=left>"
            + "<FRAMESET ROWS=\"100,*\"><FRAME SRC=head.html NAME=head SCROLLING=NO>"
            + "<FRAME SRC=main.html NAME=main MARGINWIDTH=30></FRAMESET></FRAMESET>hidden text");
        t.page("/left.html", "text/html", "<A HREF=other.html TARGET=main>other</A>");
        t.page("/head.html", "text/html", "head");
        t.page("/main.html", "text/html", "main");
        t.page("/other.html", "text/html", "other page");
        t.open("/frames.html");
        FrameInfo top = t.top(), left = frame(top, 0), head = frame(top, 1), main = frame(top, 2);
        assertNull("text outside the frames does not show", TestSupport.first(t.doc()));
        // "30%" of the top width goes to the left column; "*" gives the rest to the nested
        // frameset, so main is as wide as it is.
        assertEquals(top.getWidth() * 30 / 100, left.getWidth());
        assertEquals(top.getWidth() - left.getWidth(), main.getWidth());
        // ROWS="100,*" gives head 100 pixels and main the rest of the height.
        assertEquals(100, head.getHeight());
        assertEquals(top.getHeight() - 100, main.getHeight());
        // MARGINWIDTH=30 puts the first word of main 30 pixels from its frame's left edge.
        assertEquals(30, TestSupport.word(TestSupport.first(TestSupport.doc(main)), "main").getLocation().x);

        // The link's target is main, so only main changes and left still shows its own link.
        left.fireEvent(1, "other.html", "main", null, null);
        t.waitFor();
        assertNotNull(TestSupport.word(TestSupport.first(TestSupport.doc(main)), "page"));
        assertNotNull(TestSupport.word(TestSupport.first(TestSupport.doc(left)), "other"));
        t.bean.goBack();
        t.waitFor();
        assertNotNull(TestSupport.word(TestSupport.first(TestSupport.doc(main)), "main"));

        // _top replaces the whole frameset with the linked page.
        head.fireEvent(1, "other.html", "_top", null, null);
        t.waitFor();
        assertNotNull(t.word("page"));
    }
}
