package ice.iblite;

/**
 * A break in the lines. Type 0 ends the line only if it holds something, 1 ends it, 2 ends it and
 * leaves a blank line, 3 changes the indent only. Its alignment sets the alignment of the lines
 * after it, clears floats or changes the indent.
 */
class BoxLineBreak extends Box {

    private int breakType;
    // the height of a blank line in the break's font
    int lineHeight;

    BoxLineBreak(DocContainer doc, int breakType, int style) {
        super(doc);
        this.breakType = breakType;
        lineHeight = doc.getFontMetrics(style).getHeight();
    }

    int getBreakType() {
        return breakType;
    }
}
