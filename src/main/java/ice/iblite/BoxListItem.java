package ice.iblite;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The start of a list item: it ends the line before it, and draws the item's bullet or number in
 * the indent before the item.
 */
class BoxListItem extends BoxLineBreak {

    private static final String[] ROMAN = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
    private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

    private int style, listType, subType, count;

    BoxListItem(DocContainer doc, int style, int listType, int subType, int count) {
        super(doc, 0, style);
        this.style = style;
        this.listType = listType;
        this.subType = subType;
        this.count = count;
        // stands on the baseline of the item's first line
        resize(0, doc.getFontMetrics(style).getAscent());
    }

    /**
     * The number of an ordered list item, as its subtype writes it.
     */
    String getLabel() {
        String label;
        if (subType == ListInfo.OL_A || subType == ListInfo.OL_a) {
            label = "";
            for (int n = count; n > 0; n = (n - 1) / 26)
                label = (char)('A' + (n - 1) % 26) + label;
        } else if (subType == ListInfo.OL_I || subType == ListInfo.OL_i) {
            StringBuffer roman = new StringBuffer();
            int n = count;
            for (int i = 0; i < ROMAN.length; i++)
                for (; n >= ROMAN_VALUES[i]; n -= ROMAN_VALUES[i])
                    roman.append(ROMAN[i]);
            label = roman.toString();
        } else {
            label = Integer.toString(count);
        }
        if (subType == ListInfo.OL_a || subType == ListInfo.OL_i)
            label = label.toLowerCase();
        return label + ".";
    }

    void paint(Graphics g) {
        FontMetrics fm = doc.getFontMetrics(style);
        g.setColor(color);
        if (listType == ListInfo.ORDERED) {
            String label = getLabel();
            g.setFont(doc.getFont(style));
            g.drawString(label, -fm.stringWidth(label) - fm.charWidth(' '), height);
            return;
        }
        int size = Math.max(height / 2, 4);
        int x = -size - fm.charWidth(' ') - 2;
        int y = height - size - height / 6;
        if (subType == ListInfo.UL_CIRCLE)
            g.drawOval(x, y, size - 1, size - 1);
        else if (subType == ListInfo.UL_SQUARE)
            g.fillRect(x, y, size, size);
        else
            g.fillOval(x, y, size, size);
    }
}
