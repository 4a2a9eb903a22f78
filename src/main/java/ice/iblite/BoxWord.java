package ice.iblite;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One word of text in one font. A word that had white space before it shows a space before it,
 * except at the start of a line.
 */
class BoxWord extends Box {

    private int style;
    private String text;
    private boolean spaceBefore;
    // the space shown before the word on its line
    private int space;
    // raise (> 0) or lower (< 0) of the baseline
    private int shift;
    private boolean underline, strike;

    BoxWord(DocContainer doc, int style, String text, boolean spaceBefore) {
        super(doc);
        this.style = style;
        this.text = text;
        this.spaceBefore = spaceBefore;
        setLineStart(false);
    }

    /**
     * Underlines the word.
     */
    void setUnderline() {
        underline = true;
    }

    /**
     * Strikes the word through.
     */
    void setStrike() {
        strike = true;
    }

    /**
     * Raises (levels > 0, SUP) or lowers (levels < 0, SUB) the word by a third of its font's
     * ascent a level.
     */
    void setShift(int levels) {
        shift = levels * doc.getFontMetrics(style).getAscent() / 3;
        setLineStart(space == 0);
    }

    /**
     * Sizes the word for its place on a line: the space before it is dropped at a line start.
     */
    void setLineStart(boolean start) {
        FontMetrics fm = doc.getFontMetrics(style);
        space = spaceBefore && !start ? fm.charWidth(' ') : 0;
        resize(space + fm.stringWidth(text), fm.getAscent() + fm.getDescent() + Math.abs(shift));
    }

    /**
     * The height above the text baseline.
     */
    int getAlignHeight() {
        return doc.getFontMetrics(style).getAscent() + Math.max(shift, 0);
    }

    /**
     * The word's text, with the space shown before it.
     */
    String getSelectedText() {
        return space > 0 ? " " + text : text;
    }

    void paint(Graphics g) {
        FontMetrics fm = doc.getFontMetrics(style);
        int baseline = fm.getAscent() + Math.max(-shift, 0);
        if (selected) {
            g.setColor(doc.getNormalColor());
            g.fillRect(0, 0, width, height);
            g.setColor(doc.getInvertedColor());
        } else {
            g.setColor(color);
        }
        g.setFont(doc.getFont(style));
        g.drawString(text, space, baseline);
        if (underline)
            g.drawLine(space, baseline + 1, width - 1, baseline + 1);
        if (strike)
            g.drawLine(space, baseline - fm.getAscent() / 3, width - 1, baseline - fm.getAscent() / 3);
    }
}
