package ice.iblite;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A text box whose characters are hidden while typed. It sends the text like a text box.
 */
class BoxInputPassword extends BoxInputText {

    BoxInputPassword(DocContainer doc, FormInfo form, String name, String value, int size,
                     int maxLength) {
        super(doc, form, name, value, size, maxLength);
    }

    protected JTextField createField() {
        return new JPasswordField();
    }
}
