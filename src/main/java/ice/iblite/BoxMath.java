package ice.iblite;

import java.awt.Color;

/**
 * The text of a MATH element, shown as one unit.
 */
class BoxMath extends BoxWord {

    BoxMath(DocContainer doc, int style, String text) {
        super(doc, style, text.trim(), true);
    }

    /**
     * The parser hands the page background here, as to rules and images; the formula keeps the
     * document's text colour.
     */
    void setColor(Color color) {
        super.setColor(doc.getNormalColor());
    }
}
