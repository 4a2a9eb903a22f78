/*
 * Drives search, mouse selection with Ctrl+C copying, printing through a supplied PrintJob, and
 * bean introspection against the bean in TestSupport's window. Selection is read off word boxes
 * through isInline and getSelectedText, and scrolling through the document frame's scroll
 * position. The print test checks that the frame stays frozen while pages are requested and that
 * afterwards the screen layout returns. It also checks that the page breaks from findBreak never
 * fall inside a box.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * Find, select and copy, printing, and the BeanInfo.
 */
public class SearchPrintTest {

    /**
     * Gives each test its own server, window and bean.
     */
    @Rule
    public TestSupport t = new TestSupport();

    private static String lines(int count) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < count; i++)
            lines.append("line ").append(i).append("<BR>");
        return lines.toString();
    }

    @Test
    public void searchSelectsEachMatchInTurnAndStartsAgainAfterTheLast() throws Exception {
        // The phrase occurs twice: in the opening paragraph and in a table cell after 40 filler
        // lines, so reaching the second match needs scrolling.
        t.page("/find.html", "text/html", "<P>find two words here<BR>" + lines(40)
            + "<TABLE><TR><TD>cell</TD><TD>a cell ends with two words</TD></TR></TABLE>" + lines(40));
        t.open("/find.html");
        BoxWord two = t.word("two"), words = t.word("words");
        // Each call moves on to the next match and selects it; a hit gives a positive value, and
        // the test expects -1 where nothing matches.
        int first = t.bean.search("two words");
        // Selection shows word by word: both words of the match are inline, a neighbour is not.
        assertTrue(first > 0 && two.isInline() && words.isInline() && !t.word("here").isInline());
        int second = t.bean.search("two words");
        // Moving to the second match clears the first one's selection.
        assertTrue(second != first && !two.isInline());
        // The leading space appears because a selected word's text can include the space before
        // it, which word() trims when matching.
        assertEquals("found in the table", " two words", selected(TestSupport.first(t.doc())));
        int y = t.top().getDocumentFrame().getScrollPosition().y;
        assertTrue("scrolled to the table", y > two.getLocation().y);
        // After the last match the search starts over and returns the first match's value again.
        assertEquals(first, t.bean.search("two words"));
        assertTrue(two.isInline());
        // A failed search also clears the current selection.
        assertEquals(-1, t.bean.search("absent"));
        assertFalse(two.isInline());
    }

    /**
     * Joins, in document order and including table cells, the selected text of every word marked
     * inline.
     */
    private static String selected(Box first) throws Exception {
        StringBuilder text = new StringBuilder();
        for (BoxWord word : TestSupport.words(first))
            if (word.isInline())
                text.append(word.getSelectedText());
        return text.toString();
    }

    @Test
    public void draggingSelectsTextAndCtrlCCopiesIt() throws Exception {
        t.bean.htmlClear();
        // Two lines, so the selection must cross a line break.
        t.bean.htmlAppend("<P>alpha beta gamma<BR>delta epsilon");
        t.bean.htmlEnd();
        t.waitFor();
        DocContainer doc = t.doc();
        BoxWord from = t.word("beta"), to = t.word("delta");
        // Press and a first drag at beta's centre anchor the selection, and the second drag
        // extends it to delta; all three run as one Swing task.
        SwingUtilities.invokeAndWait(() -> {
            doc.dispatchEvent(mouse(doc, MouseEvent.MOUSE_PRESSED, from));
            doc.dispatchEvent(mouse(doc, MouseEvent.MOUSE_DRAGGED, from));
            doc.dispatchEvent(mouse(doc, MouseEvent.MOUSE_DRAGGED, to));
        });
        // From beta to delta inclusive, with the line break as a newline; alpha before it and
        // epsilon after it stay unselected.
        assertEquals(" beta gamma\ndelta", t.bean.getSelectedText());
        assertFalse(t.word("alpha").isInline() || t.word("epsilon").isInline());
        DocumentFrame frame = t.top().getDocumentFrame();
        // Ctrl+C sent to the frame's key handler must put the same text on the system clipboard.
        SwingUtilities.invokeAndWait(() -> frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0,
            InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c')));
        assertEquals(" beta gamma\ndelta",
            Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /**
     * A one-click mouse event at the centre of a word, in the document panel's coordinates.
     */
    private static MouseEvent mouse(DocContainer doc, int id, BoxWord word) {
        return new MouseEvent(doc, id, 0, 0, word.getLocation().x + word.width / 2,
            word.getLocation().y + word.height / 2, 1, false);
    }

    @Test
    public void printingPaintsPageByPageAtThePageSize() throws Exception {
        // Sixty lines, enough for several 200-pixel-high pages.
        t.page("/print.html", "text/html", lines(60));
        t.open("/print.html");
        DocumentFrame frame = t.top().getDocumentFrame();
        // The last line's screen position, to check afterwards that layout for the screen came
        // back.
        int screenY = t.word("59").getLocation().y;
        // One-element arrays let the anonymous PrintJob update them; frozen stays true only if the
        // frame was frozen at every page request.
        boolean[] frozen = { true };
        int[] pages = { 0 };
        PrintJob job = new PrintJob() {
            public Graphics getGraphics() {
                pages[0]++;
                frozen[0] &= frame.isFrozen();
                // Each page is drawn into a throwaway 300 by 200 image.
                return new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).getGraphics();
            }

            public Dimension getPageDimension() {
                return new Dimension(300, 200);
            }

            public int getPageResolution() {
                return 72;
            }

            public boolean lastPageFirst() {
                return false;
            }

            public void end() {
            }
        };
        frame.printDoc(job);
        int lineHeight = t.word("59").height;
        // The page count is checked as a range: the lower bound assumes 180 pixels of text per
        // page, the upper 100, so with 15-pixel lines anything from 5 to 10 pages passes.
        assertTrue(pages[0] + " pages", pages[0] >= 60 * lineHeight / 180 && pages[0] <= 60 * lineHeight / 100 + 1);
        assertTrue("the screen does not scroll while printing", frozen[0]);
        // Wait for the layout for the screen to be done before comparing positions with those
        // taken before printing.
        t.waitFor();
        assertEquals("laid out for the screen again", screenY, t.word("59").getLocation().y);
        assertFalse(frame.isFrozen());

        // each page ends between two lines
        DocContainer doc = t.doc();
        int height = doc.getContentSize().height;
        // Steps through the breaks findBreak gives for 180-pixel pages from the top, checking at
        // each that no box straddles the break line.
        for (int y = 0; y < height; y = doc.findBreak(y, 180)) {
            for (Box box = TestSupport.first(doc); box != null; box = box.next())
                assertFalse("a line is cut at " + y, box.getLocation().y < y && box.getLocation().y + box.height > y);
        }
    }

    @Test
    public void beanInfoDescribesTheBean() throws Exception {
        // The expected string lists the properties in the order introspection returns them, with a
        // star after each bound one.
        BeanInfo info = Introspector.getBeanInfo(ICEBrowser.class);
        StringBuilder properties = new StringBuilder();
        for (PropertyDescriptor property : info.getPropertyDescriptors())
            properties.append(property.getName()).append(property.isBound() ? "* " : " ");
        assertEquals("currentLocation* name* version visibleControl* visibleStatus* ", properties.toString());
        // The default property must be currentLocation.
        assertEquals("currentLocation", info.getPropertyDescriptors()[info.getDefaultPropertyIndex()].getName());
        assertNotNull(info.getBeanDescriptor().getDisplayName());
        // The four icon kinds run from ICON_COLOR_16x16 to ICON_MONO_32x32; odd kinds must be 16
        // pixels wide and even ones 32.
        for (int kind = BeanInfo.ICON_COLOR_16x16; kind <= BeanInfo.ICON_MONO_32x32; kind++)
            assertEquals(kind % 2 == 1 ? 16 : 32, new javax.swing.ImageIcon(info.getIcon(kind)).getIconWidth());
        // Setting the version leaves the reported version at 1.0.
        t.bean.setVersion("2.0");
        assertEquals("1.0", t.bean.getVersion());
    }
}
