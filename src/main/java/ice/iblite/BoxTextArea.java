package ice.iblite;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Box holding a scrollable text area. It sends its name with the current text.
 */
class BoxTextArea extends Box implements FormEntry {

    private String name;
    private String initialText = "";
    private JTextArea area;

    /**
     * Rows and cols below 1 give 4 rows and 40 columns.
     */
    BoxTextArea(DocContainer doc, FormInfo form, String name, int rows, int cols) {
        super(doc);
        this.name = name;

        area = new JTextArea(rows > 0 ? rows : 4, cols > 0 ? cols : 40);
        JScrollPane pane = new JScrollPane(area);

        doc.addComponent(this, pane);
        Dimension pref = pane.getPreferredSize();
        pane.setSize(pref);
        resize(pref.width, pref.height);
    }

    /**
     * Sets the initial text, which reset restores.
     */
    void setText(String text) {
        initialText = text;
        area.setText(text);
    }

    public int getNumValues() {
        return 1;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        return area.getText();
    }

    public void reset() {
        area.setText(initialText);
    }
}
