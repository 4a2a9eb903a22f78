/*
 * Tests links: hover feedback, following a link, history with scroll positions, in-page anchors,
 * showing or hiding the controls and status, and failing URLs. setUp serves /a.html with three
 * blocks of 80 lines so its anchors need scrolling, and /b.html with a link back to a.html's end
 * anchor. The mouse helper turns a word's document position into a point in the visible view.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class LinkTest {

    @Rule
    public TestSupport t = new TestSupport();

    @Before
    public void setUp() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 80; i++)
            lines.append("line ").append(i).append("<BR>");
        t.page("/a.html", "text/html", "<A HREF=\"b.html\">next</A><BR>" + lines + "<A HREF=\"#end\">jump</A>"
            + "<BR>" + lines + "<A NAME=end>end</A>" + lines);
        t.page("/b.html", "text/html", "<A HREF=\"a.html#end\">back</A>");
    }

    private void mouse(int id, BoxWord word) throws Exception {
        DocContainer doc = t.doc();
        Point at = word.getLocation();
        Point shown = doc.getScrollPosition();
        // Aims at the word's centre and subtracts the scroll offset, because mouse events use view
        // coordinates, not document ones.
        MouseEvent event = new MouseEvent(doc, id, 0, 0, at.x + word.width / 2 - shown.x,
            at.y + word.height / 2 - shown.y, 1, false);
        SwingUtilities.invokeAndWait(() -> {
            // A move is passed straight to mouseMoved; other kinds go through dispatchEvent.
            if (id == MouseEvent.MOUSE_MOVED)
                doc.mouseMoved(event);
            else
                doc.dispatchEvent(event);
        });
    }

    @Test
    public void linkIsFollowedAndHistoryGoesBackAndForward() throws Exception {
        List<String> locations = new ArrayList<String>();
        List<MouseEvent> heard = new ArrayList<MouseEvent>();
        t.bean.addPropertyChangeListener("currentLocation", e -> locations.add((String)e.getNewValue()));
        t.bean.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                heard.add(e);
            }
        });
        t.open("/a.html");
        t.top().getDocumentFrame().setScrollPosition(0, 30);
        mouse(MouseEvent.MOUSE_MOVED, t.word("next"));
        // Hovering over a link shows its resolved URL in the status and turns the cursor into a
        // hand.
        assertEquals(t.url("/b.html"), t.status());
        assertEquals(Cursor.HAND_CURSOR, t.doc().getCursor().getType());
        mouse(MouseEvent.MOUSE_RELEASED, t.word("next"));
        t.waitFor();
        assertNotNull(t.word("back"));
        assertEquals(t.url("/b.html"), t.bean.getCurrentLocation());
        // The bean's own mouse listeners also hear the release.
        assertEquals(1, heard.size());

        t.bean.goBack();
        t.waitFor();
        assertEquals(t.url("/a.html"), t.bean.getCurrentLocation());
        // Going back restores the scroll offset of 30 that a.html had when it was left.
        assertEquals("the scroll position comes back", 30, t.top().getDocumentFrame().getScrollPosition().y);
        t.bean.goForward();
        t.waitFor();
        assertNotNull(t.word("back"));
        // The location listener hears each of the four loads in order: open, follow, back,
        // forward.
        assertEquals("[" + t.url("/a.html") + ", " + t.url("/b.html") + ", " + t.url("/a.html") + ", "
            + t.url("/b.html") + "]", locations.toString());
    }

    @Test
    public void anchorsScrollTheirDocument() throws Exception {
        t.open("/a.html");
        int end = t.word("end").getLocation().y;
        BoxWord jump = t.word("jump");
        t.top().getDocumentFrame().setScrollPosition(0, jump.getLocation().y - 10);
        mouse(MouseEvent.MOUSE_RELEASED, jump);
        t.waitFor();
        // A same-page anchor scrolls so that its word is at the top of the view.
        assertEquals(end, t.top().getDocumentFrame().getScrollPosition().y);
        // A same-page anchor does not fetch the page again.
        assertEquals("no new request", 1, t.count("GET /a.html"));
        assertEquals(t.url("/a.html#end"), t.bean.getCurrentLocation());

        t.open("/b.html");
        mouse(MouseEvent.MOUSE_RELEASED, t.word("back"));
        t.waitFor();
        // A link from another page to a.html#end also scrolls to the anchor once the page is
        // loaded.
        assertEquals(end, t.top().getDocumentFrame().getScrollPosition().y);
    }

    @Test
    public void controlsShowAndHideAndBadUrlsAreReported() throws Exception {
        List<String> changed = new ArrayList<String>();
        t.bean.addPropertyChangeListener(e -> changed.add(e.getPropertyName() + "=" + e.getNewValue()));
        t.bean.setVisibleControl(false);
        t.bean.setVisibleStatus(false);
        // Component 0 is the control bar and component 2 is the status line, so the status line
        // must be visible again before failures can be read.
        assertTrue(!t.bean.getComponent(0).isVisible() && !t.bean.getComponent(2).isVisible());
        assertTrue(changed.contains("visibleControl=false") && changed.contains("visibleStatus=false"));
        t.bean.setVisibleStatus(true);
        t.open("/missing.html");
        assertTrue(t.status(), t.status().startsWith("Cannot open " + t.url("/missing.html")));
        t.open("/b.html");
        assertNotNull(t.word("back"));
    }
}
