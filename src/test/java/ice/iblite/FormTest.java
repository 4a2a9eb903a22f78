/*
 * Tests HTML forms: what a GET or POST submit sends, image submit coordinates, MAXLENGTH and
 * reset. FORM holds one control of each kind, and the same controls are served at /get.html and
 * /post.html. VALUES is the encoded pair list the initial values should give: "hello world"
 * becomes hello+world, "x&y" becomes x%26y, unchecked c2 is left out, the OPTION without VALUE
 * sends its text Two, and the multiple select sends m twice. The unnamed reset button adds
 * nothing, and only the pressed submit button's pair is appended.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class FormTest {

    private static final String FORM = "<INPUT NAME=t VALUE=\"hello world\" MAXLENGTH=12>"
        + "<INPUT TYPE=PASSWORD NAME=p VALUE=secret>"
        + "<INPUT TYPE=CHECKBOX NAME=c1 VALUE=one CHECKED><INPUT TYPE=CHECKBOX NAME=c2>"
        + "<INPUT TYPE=RADIO NAME=r VALUE=a CHECKED><INPUT TYPE=RADIO NAME=r VALUE=b>"
        + "<INPUT TYPE=HIDDEN NAME=h VALUE=\"x&y\">"
        + "<SELECT NAME=s><OPTION VALUE=1>One<OPTION SELECTED>Two</SELECT>"
        + "<SELECT NAME=m SIZE=3 MULTIPLE><OPTION>A<OPTION SELECTED>B<OPTION SELECTED>C</SELECT>"
        + "<TEXTAREA NAME=ta ROWS=2 COLS=10>some text</TEXTAREA>"
        + "<INPUT TYPE=SUBMIT NAME=go VALUE=Go><INPUT TYPE=SUBMIT NAME=other VALUE=Other><INPUT TYPE=RESET>"
        + "<INPUT TYPE=IMAGE NAME=img SRC=pic.png></FORM>";
    private static final String VALUES = "t=hello+world&p=secret&c1=one&r=a&h=x%26y&s=Two&m=B&m=C&ta=some+text";

    @Rule
    public TestSupport t = new TestSupport();

    @Before
    public void setUp() throws Exception {
        t.png("/pic.png", 20, 10);
        t.page("/get.html", "text/html", "<FORM ACTION=/submit>" + FORM);
        t.page("/post.html", "text/html", "<FORM ACTION=/submit METHOD=POST>" + FORM);
        t.page("/submit", "text/html", "submitted");
    }

    /**
     * Walks the current document's component tree depth first, so controls come back in page
     * order.
     */
    private <T extends Component> List<T> controls(Class<T> type) throws Exception {
        List<T> found = new ArrayList<T>();
        collect(t.doc(), type, found);
        return found;
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            // A matching component is added and its children are not searched.
            if (type.isInstance(component))
                found.add(type.cast(component));
            else if (component instanceof Container)
                collect((Container)component, type, found);
        }
    }

    private void press(String label) throws Exception {
        for (AbstractButton button : controls(AbstractButton.class))
            if (label.equals(button.getText()))
                SwingUtilities.invokeAndWait(button::doClick);
        t.waitFor();
    }

    @Test
    public void getSubmitSendsThePressedButtonsPairInTheQuery() throws Exception {
        t.open("/get.html");
        press("Go");
        assertEquals(1, t.count("GET /submit?" + VALUES + "&go=Go"));
        assertEquals(t.url("/submit?" + VALUES + "&go=Go"), t.bean.getCurrentLocation());

        t.bean.goBack();
        t.waitFor();
        DocContainer doc = t.doc();
        // The IMAGE input's box gives its place in the document, so the release below lands 5 and
        // 6 pixels inside the image.
        Point image = t.boxes(BoxInputImage.class).get(0).getLocation();
        SwingUtilities.invokeAndWait(() -> doc.mouseReleased(new MouseEvent(doc, MouseEvent.MOUSE_RELEASED, 0, 0,
            image.x + 5, image.y + 6, 1, false)));
        t.waitFor();
        // An image submit sends img.x and img.y, the click offset within the image, and no pair of
        // its own.
        assertEquals(1, t.count("GET /submit?" + VALUES + "&img.x=5&img.y=6"));
    }

    @Test
    public void postSubmitSendsThePairsAsTheBody() throws Exception {
        t.open("/post.html");
        press("Other");
        int last = t.requests.size() - 1;
        assertEquals("POST /submit", t.requests.get(last));
        // With METHOD=POST, the pairs go in the request body, not the query.
        assertEquals(VALUES + "&other=Other", t.bodies.get(last));
        assertEquals("application/x-www-form-urlencoded", t.contentTypes.get(last));
        assertEquals("submitted", t.word("submitted").getSelectedText().trim());
    }

    @Test
    public void resetBringsBackEveryInitialValue() throws Exception {
        t.open("/get.html");
        JTextField text = controls(JTextField.class).get(0);
        // Indices 0 to 3 are checkbox c1, checkbox c2 and the two r radios, in page order.
        List<AbstractButton> toggles = controls(AbstractButton.class);
        JComboBox<?> combo = controls(JComboBox.class).get(0);
        JList<?> list = controls(JList.class).get(0);
        JTextArea area = controls(JTextArea.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            text.setText("a much longer text");
            toggles.get(0).setSelected(false);
            toggles.get(1).setSelected(true);
            toggles.get(3).setSelected(true);
            combo.setSelectedIndex(0);
            list.setSelectedIndex(0);
            area.setText("changed");
        });
        // MAXLENGTH=12 cuts "a much longer text" to its first 12 characters, "a much longe".
        assertEquals("at most MAXLENGTH characters", "a much longe", text.getText());
        // Selecting radio b cleared radio a, since both are named r.
        assertFalse(toggles.get(2).isSelected());
        press("Reset");
        assertEquals("hello world", text.getText());
        assertTrue(toggles.get(0).isSelected() && !toggles.get(1).isSelected());
        assertTrue(toggles.get(2).isSelected() && !toggles.get(3).isSelected());
        assertEquals(1, combo.getSelectedIndex());
        // Reset brings back the multiple select's initial choices B and C, at indices 1 and 2.
        assertEquals("[1, 2]", java.util.Arrays.toString(list.getSelectedIndices()));
        assertEquals("some text", area.getText());
        press("Other");
        // After reset, a submit sends the initial VALUES again.
        assertEquals(1, t.count("GET /submit?" + VALUES + "&other=Other"));
    }
}
