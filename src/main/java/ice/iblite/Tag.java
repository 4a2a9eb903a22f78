/*
 * Parses a tag's text once, in the constructor, into an upper-cased name and two parallel vectors
 * of upper-cased attribute names and raw values. Each getter upper-cases the asked name and looks
 * it up in those vectors, so matching ignores case, then returns the value as a string, number or
 * colour.
 */
package ice.iblite;

import java.awt.Color;
import java.util.Vector;

/**
 * One tag's text, without '<' and '>', split into its name and attributes. Attribute names match
 * in any case.
 */
final class Tag {

    private static final String[] COLOR_NAMES = { "BLACK", "SILVER", "GRAY", "WHITE", "MAROON", "RED",
        "PURPLE", "FUCHSIA", "GREEN", "LIME", "OLIVE", "YELLOW", "NAVY", "BLUE", "TEAL", "AQUA" };
    private static final int[] COLOR_VALUES = { 0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000,
        0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff };

    private String text;
    private String name;
    // upper-cased names and their values, in the order given; a bare attribute has the value ""
    private Vector names = new Vector();
    private Vector values = new Vector();

    Tag(String text) {
        this.text = text;
        int len = text.length();
        int i = 0;
        // The name runs to the first whitespace, so "a href=x" gives "A", and empty text gives the
        // name "".
        while (i < len && !Character.isWhitespace(text.charAt(i)))
            i++;
        name = text.substring(0, i).toUpperCase();
        while (i < len) {
            while (i < len && Character.isWhitespace(text.charAt(i)))
                i++;
            int start = i;
            // An attribute name stops at '=' as well as whitespace, so "width=10" splits with no
            // spaces around '='.
            while (i < len && text.charAt(i) != '=' && !Character.isWhitespace(text.charAt(i)))
                i++;
            // Nothing was read when only whitespace remained or a '=' has no name before it;
            // parsing stops there and ignores the rest.
            if (i == start)
                break;
            String attribute = text.substring(start, i).toUpperCase();
            while (i < len && Character.isWhitespace(text.charAt(i)))
                i++;
            String value = "";
            if (i < len && text.charAt(i) == '=') {
                i++;
                while (i < len && Character.isWhitespace(text.charAt(i)))
                    i++;
                // A quoted value runs to the matching quote, or to the end when it is unclosed;
                // the i++ below steps past that quote.
                if (i < len && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    char quote = text.charAt(i++);
                    start = i;
                    while (i < len && text.charAt(i) != quote)
                        i++;
                    value = text.substring(start, i);
                    i++;
                } else {
                    // An unquoted value ends at the next whitespace.
                    start = i;
                    while (i < len && !Character.isWhitespace(text.charAt(i)))
                        i++;
                    value = text.substring(start, i);
                }
            }
            names.addElement(attribute);
            values.addElement(value);
        }
    }

    /**
     * The tag's name upper-cased; an end tag keeps its '/'.
     */
    String getValue() {
        return name;
    }

    public String toString() {
        return text;
    }

    String getParam(String attribute) {
        // indexOf finds the first match, so a repeated attribute yields its first value.
        int i = names.indexOf(attribute.toUpperCase());
        return i < 0 ? null : (String)values.elementAt(i);
    }

    String getParam(String attribute, boolean upperCase) {
        String value = getParam(attribute);
        return value != null && upperCase ? value.toUpperCase() : value;
    }

    /**
     * The attribute's number, or -1 when it is absent or empty.
     */
    int getNumberParam(String attribute) {
        String value = getParam(attribute);
        // A value of only whitespace counts as empty and also gives -1.
        if (value == null || value.trim().length() == 0)
            return -1;
        return parseNumber(value);
    }

    /**
     * The attribute's colour, from #rrggbb, rrggbb or a colour name, else null.
     */
    Color getColorParam(String attribute) {
        String value = getParam(attribute, true);
        if (value == null)
            return null;
        value = value.trim();
        // Names are tried before hex, so a value equal to one of the names is never read as hex
        // digits.
        for (int i = 0; i < COLOR_NAMES.length; i++)
            if (COLOR_NAMES[i].equals(value))
                return new Color(COLOR_VALUES[i]);
        if (value.startsWith("#"))
            value = value.substring(1);
        // For example "#ff8000" becomes "FF8000", six digits, and is parsed as 0xFF8000; "#abc"
        // has three and gives null.
        if (value.length() != 6)
            return null;
        try {
            return new Color(Integer.parseInt(value, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the attribute is there.
     */
    boolean hasParam(String attribute) {
        return getParam(attribute) != null;
    }

    /**
     * The leading decimal number of the string, 0 if there is none.
     */
    static int parseNumber(String str) {
        str = str.trim();
        int value = 0;
        // Digits are read only while value is below 100000000, which keeps it under 999999999 and
        // out of int overflow; "12px" gives 12, "-5" gives 0.
        for (int i = 0; i < str.length() && Character.isDigit(str.charAt(i)) && value < 100000000; i++)
            value = value * 10 + Character.digit(str.charAt(i), 10);
        return value;
    }
}
