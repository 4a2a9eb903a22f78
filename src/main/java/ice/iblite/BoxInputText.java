package ice.iblite;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Box holding a one-line text field. It sends its name with the current text.
 */
class BoxInputText extends Box implements FormEntry {

    private String name;
    private String initialText;
    private JTextField field;

    /**
     * A size below 1 gives 20 columns; a maxLength above 0 limits the characters that can be
     * entered.
     */
    BoxInputText(DocContainer doc, FormInfo form, String name, String value, int size,
                 int maxLength) {
        super(doc);
        this.name = name;
        initialText = value != null ? value : "";

        field = createField();
        if (maxLength > 0) {
            field.setDocument(new LimitedDocument(maxLength));
        }
        field.setColumns(size > 0 ? size : 20);
        field.setText(initialText);

        doc.addComponent(this, field);
        Dimension pref = field.getPreferredSize();
        field.setSize(pref);
        resize(pref.width, pref.height);
    }

    /**
     * Makes the field. Called from the constructor, before the fields of a subclass are set.
     */
    protected JTextField createField() {
        return new JTextField();
    }

    public int getNumValues() {
        return 1;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        return field.getText();
    }

    public void reset() {
        field.setText(initialText);
    }

    /**
     * Text model that keeps at most maxLength characters; the part of an insert that does not
     * fit is dropped.
     */
    private static class LimitedDocument extends PlainDocument {

        private int maxLength;

        LimitedDocument(int maxLength) {
            this.maxLength = maxLength;
        }

        public void insertString(int offset, String str, AttributeSet a)
                throws BadLocationException {
            int room = maxLength - getLength();
            if (str == null || room <= 0) {
                return;
            }
            if (str.length() > room) {
                str = str.substring(0, room);
            }
            super.insertString(offset, str, a);
        }
    }
}
