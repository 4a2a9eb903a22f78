/*
 * Checks, through the bean in TestSupport's window, that pages served over HTTP or appended as
 * HTML text are laid out into positioned word boxes. It also checks that the document frame
 * scrolls, reports layout validity and paints rules as expected. Each test first gives the bean
 * content with page and open, or with show or the html calls, and waits until layout is done. It
 * then reads box positions and sizes back through TestSupport's reflective helpers. Positions are
 * mostly compared with each other rather than with fixed pixels, so the tests do not hang on exact
 * font metrics.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

public class PageTest {

    /**
     * A fresh rule per test: before starts a local server and a 600 by 400 window with a new bean,
     * after disposes both.
     */
    @Rule
    public TestSupport t = new TestSupport();

    @Test
    public void servedPageIsLaidOutInLinesAndWrapsToTheWidth() throws Exception {
        t.page("/page.html", "text/html", "<HTML><HEAD><TITLE>The title</TITLE></HEAD><BODY><H1>Big</H1>"
            + "<P>one two three four five six seven eight nine ten eleven twelve</BODY></HTML>");
        t.open("/page.html");
        assertEquals("The title", t.bean.getDocumentTitle());
        BoxWord one = t.word("one"), two = t.word("two"), big = t.word("Big");
        // Same y means one line, and two starting past one's right edge means they come in order
        // on it.
        assertEquals(one.getLocation().y, two.getLocation().y);
        assertTrue(two.getLocation().x > one.getLocation().x + one.width - 1);
        assertTrue("H1 uses a larger font", big.height > one.height);
        // The paragraph's first line starts at or below the bottom of the heading.
        assertTrue(one.getLocation().y >= big.getLocation().y + big.height);
        // Kept to compare with after the narrower window wraps the paragraph.
        int wideY = t.word("twelve").getLocation().y;

        // resize waits for the new layout, so boxes read afterwards hold their new positions.
        t.resize(160, 400);
        BoxWord twelve = t.word("twelve");
        assertTrue("the paragraph wraps onto more lines", twelve.getLocation().y > wideY);
        // The last word's right edge stays within the viewport, so the text wrapped rather than
        // overflowed.
        assertTrue(twelve.getLocation().x + twelve.width <= t.top().getViewportSize().width);
    }

    @Test
    public void longPageScrollsWithTheBarAndTheKeys() throws Exception {
        StringBuilder html = new StringBuilder();
        // A hundred BR-separated lines make the document far taller than the 400 pixel window, so
        // the vertical bar must show.
        for (int i = 0; i < 100; i++)
            html.append("line ").append(i).append("<BR>");
        t.page("/long.html", "text/html", html.toString());
        t.open("/long.html");
        DocumentFrame frame = t.top().getDocumentFrame();
        // The scroll bar is a private field of the frame, so it is read by name through
        // reflection.
        JScrollBar bar = (JScrollBar)TestSupport.field(frame, "verticalBar");
        assertTrue(bar.isVisible());
        int page = frame.getViewportSize().height;
        // Page Down and Space move one viewport height, the arrow keys 20 pixels; each assert
        // starts from where the previous key left off, so the order matters.
        assertEquals(page, scrollAfter(frame, KeyEvent.VK_PAGE_DOWN));
        assertEquals(2 * page, scrollAfter(frame, KeyEvent.VK_SPACE));
        assertEquals(2 * page + 20, scrollAfter(frame, KeyEvent.VK_DOWN));
        assertEquals(2 * page, scrollAfter(frame, KeyEvent.VK_UP));
        assertEquals(page, scrollAfter(frame, KeyEvent.VK_PAGE_UP));
        // Setting the bar's value on the Swing thread must move the frame's scroll position to
        // match.
        SwingUtilities.invokeAndWait(() -> bar.setValue(100));
        assertEquals(100, frame.getScrollPosition().y);
        // The last line still lies beyond the viewport that now starts at 100.
        assertTrue(t.word("99").getLocation().y > 100 + page);
    }

    /**
     * Delivers one key press straight to the frame's handler on the Swing thread; invokeAndWait
     * returns after the handler has run, so the scroll position read next reflects the key.
     */
    private static int scrollAfter(DocumentFrame frame, int key) throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.keyPressed(
            new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED)));
        return frame.getScrollPosition().y;
    }

    @Test
    public void plainTextShowsAsPreformattedText() throws Exception {
        // The first line holds two spaces and a tag, which plain text must keep as one literal
        // word.
        t.page("/notes.txt", "text/plain", "iiii  <b>\nmmmm");
        t.open("/notes.txt");
        BoxWord first = t.word("iiii  <b>"), second = t.word("mmmm");
        assertNotNull("spaces and markup stay text", first);
        assertTrue(second.getLocation().y > first.getLocation().y);
        assertEquals(first.getLocation().x, second.getLocation().x);
        // 'iiii  <b>' has nine characters and 'mmmm' four, so width1 * 4 equals width2 * 9 only if
        // every character has the same width.
        assertEquals("a fixed width font", first.width * 4, second.width * 9);
    }

    @Test
    public void appendedHtmlIsShown() throws Exception {
        // Clear, two appends that split the paragraph, end to close the input, then htmlWait to
        // block until it is laid out.
        t.bean.htmlClear();
        t.bean.htmlAppend("<P>appended ");
        t.bean.htmlAppend("<B>text</B>");
        t.bean.htmlEnd();
        t.bean.htmlWait();
        // Both words land on one line, so the second append continued the paragraph of the first.
        assertEquals(t.word("appended").getLocation().y, t.word("text").getLocation().y);
    }

    @Test
    public void layoutAskedForIsNotValidUntilTheLayoutThreadReportsIt() throws Exception {
        // show returns only after a first layout is done, so the invalid state seen below comes
        // from the doLayout call.
        t.show("<P>some words");
        DocumentFrame frame = t.top().getDocumentFrame();
        DocContainer doc = t.doc();
        // holding the layout thread's lock (after the document's, as doLayout takes them) keeps it
        // from reporting meanwhile
        synchronized (doc) {
            synchronized (TestSupport.field(doc, "visDocument")) {
                // as Swing asks when the document panel is resized
                doc.doLayout();
                assertFalse(frame.isLayoutValid());
            }
        }
        // and htmlWait returns once it is reported
        t.waitFor();
    }

    @Test
    public void solidRulesFillTheirThickness() throws Exception {
        // Two solid rules 40 pixels wide, one and two pixels thick.
        t.show("<HR NOSHADE SIZE=1 WIDTH=40><HR NOSHADE SIZE=2 WIDTH=40>");
        List<BoxHorRule> rules = t.boxes(BoxHorRule.class);
        // A one-pixel rule 40 wide should paint 40 pixels and a two-pixel one 80, so every pixel
        // of its thickness is filled.
        assertEquals(40, paintedPixels(rules.get(0)));
        assertEquals(80, paintedPixels(rules.get(1)));
    }

    /**
     * Paints a box at its own size into a fresh RGB image, which starts all black, and counts the
     * pixels that are no longer black.
     */
    private static int paintedPixels(Box box) {
        BufferedImage image = new BufferedImage(box.width, box.height, BufferedImage.TYPE_INT_RGB);
        box.paint(image.getGraphics());
        int count = 0;
        for (int x = 0; x < box.width; x++)
            for (int y = 0; y < box.height; y++)
                if ((image.getRGB(x, y) & 0xffffff) != 0)
                    count++;
        return count;
    }

    /**
     * The timeout makes the test fail rather than hang if showing the page never finishes.
     */
    @Test(timeout = 30000)
    public void fontSizeWithoutADigitKeepsTheSize() throws Exception {
        // Sizes that are empty or a bare sign carry no number, and each must leave the text as
        // tall as the plain word.
        t.show("<FONT SIZE=\"\">empty</FONT> <FONT SIZE=+>plus</FONT> <FONT SIZE=->minus</FONT> plain");
        int height = t.word("plain").height;
        assertEquals(height, t.word("empty").height);
        assertEquals(height, t.word("plus").height);
        assertEquals(height, t.word("minus").height);
    }
}
