package ice.iblite;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Box holding a radio button. Buttons with the same name in a form share a group, so at most one
 * of them is selected; the selected one sends its name with its value.
 */
class BoxInputRadio extends BoxInputCheckbox {

    BoxInputRadio(DocContainer doc, FormInfo form, String name, String value, boolean checked) {
        super(doc, form, name, value, checked);
    }

    /**
     * A button without a name joins no group.
     */
    protected JToggleButton createButton() {
        JRadioButton radio = new JRadioButton();
        if (name != null) {
            form.getButtonGroup(name).add(radio);
        }
        return radio;
    }

    /**
     * A grouped button cannot be unselected by itself; its group is cleared instead. Selecting a
     * button of the group unselects the others, so after all entries of the form are reset the
     * last initially checked button is selected, as it was when loaded.
     */
    public void reset() {
        super.reset();
        if (button.isSelected() != checked) {
            form.getButtonGroup(name).clearSelection();
        }
    }
}
