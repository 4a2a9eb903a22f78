package ice.iblite;

import java.awt.Color;

/**
 * The text style in force: font style index, colour, underline and strike through.
 */
final class TextControl {

    private int style;
    private Color color;
    private boolean underline, strike;

    TextControl(int style, Color color, boolean underline, boolean strike) {
        this.style = style;
        this.color = color;
        this.underline = underline;
        this.strike = strike;
    }

    /**
     * Keeps the previous colour and decoration with a new font style.
     */
    TextControl(TextControl previous, int style) {
        this(style, previous.color, previous.underline, previous.strike);
    }

    int getStyle() {
        return style;
    }

    Color getColor() {
        return color;
    }

    boolean isUnderline() {
        return underline;
    }

    boolean isStrike() {
        return strike;
    }
}
