package ice.iblite;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * Box holding a button that submits the form. Only the button that was pressed sends its name
 * and value, and only during that submit.
 */
class BoxInputSubmit extends Box implements FormEntry {

    protected FormInfo form;
    private String name, value;
    private boolean submitting;

    BoxInputSubmit(DocContainer doc, FormInfo form, String name, String value) {
        super(doc);
        this.form = form;
        this.name = name;
        this.value = value;

        JButton button = new JButton(value);
        button.addActionListener(e -> pressed());

        doc.addComponent(this, button);
        Dimension pref = button.getPreferredSize();
        button.setSize(pref);
        resize(pref.width, pref.height);
    }

    /**
     * Called when the button is pressed.
     */
    protected void pressed() {
        submitting = true;
        try {
            form.submit();
        } finally {
            submitting = false;
        }
    }

    public int getNumValues() {
        return submitting && name != null ? 1 : 0;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        return value;
    }

    /**
     * A button has no state to restore.
     */
    public void reset() {
    }
}
