package ice.iblite;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * Box holding a check box. While checked it sends its name with its value, "on" by default.
 */
class BoxInputCheckbox extends Box implements FormEntry {

    protected FormInfo form;
    protected String name;
    private String value;
    protected boolean checked;                  // initial state
    protected JToggleButton button;

    BoxInputCheckbox(DocContainer doc, FormInfo form, String name, String value,
                     boolean checked) {
        super(doc);
        this.form = form;
        this.name = name;
        this.value = value != null ? value : "on";
        this.checked = checked;

        button = createButton();
        button.setOpaque(false);
        button.setSelected(checked);

        doc.addComponent(this, button);
        Dimension pref = button.getPreferredSize();
        button.setSize(pref);
        resize(pref.width, pref.height);
    }

    /**
     * Makes the button. Called from the constructor once form and name are set.
     */
    protected JToggleButton createButton() {
        return new JCheckBox();
    }

    public int getNumValues() {
        return button.isSelected() ? 1 : 0;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        return value;
    }

    public void reset() {
        button.setSelected(checked);
    }
}
