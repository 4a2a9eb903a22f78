/*
 * Lazily creates and caches 56 fonts with their metrics. Each is identified by an index that packs
 * type (normal or fixed), style (4) and size index (7) as (type * 4 + style) * 7 + size.
 * createFont derives a font from the base font of the index's type, a style and a scaled point
 * size. The static helpers read or replace one part of an index and keep the others. The cache
 * methods synchronize on the instance, so a font and its metrics are created together only once.
 */
package ice.iblite;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

class FontInfo {

    public static final int NORMAL = 0, FIXED = 1, PLAIN = 0, BOLD = 1, ITALIC = 2, BOLD_ITALIC = 3;
    private Font normalFont, fixedFont, fonts[];
    private FontMetrics metrics[];
    private String families[];
    /**
     * Each size index has a pair of entries: the even one for normal fonts and the odd one for
     * fixed fonts. Each entry is a multiplier in 256ths of the base font's size.
     */
    private int styles[] = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC},
                sizes[] = {0xAB, 0xAB, 0xD6, 0xD6, 0x100, 0x100, 0x12B, 0x12B, 0x180, 0x180, 0x196, 0x196, 0x200, 0x200};

    FontInfo() {
        this(new Font("SansSerif", Font.PLAIN, 12), new Font("Monospaced", Font.PLAIN, 12));
    }

    FontInfo(Font normalFont, Font fixedFont) {

        if (normalFont != null) {
            this.normalFont = normalFont;
        }

        if (fixedFont != null) {
            this.fixedFont = fixedFont;
        }

        fonts = new Font[56];
        metrics = new FontMetrics[56];
        families = new String[2];
        families[NORMAL] = normalFont.getFamily();
        families[FIXED] = this.fixedFont.getFamily();
    }

    synchronized Font getNormalFont() {
        return normalFont;
    }

    synchronized Font getFixedFont() {
        return fixedFont;
    }

    synchronized Font getNormalFont(int size, int style) {
        // For example, size index 2 in BOLD gives (0 * 4 + 1) * 7 + 2 = 9.
        return getFontAt((NORMAL * 4 + style) * 7 + size);
    }

    synchronized Font getFixedFont(int size, int style) {
        return getFontAt((FIXED * 4 + style) * 7 + size);
    }

    synchronized Font getFontAt(int i) {

        if (fonts[i] == null) {
            createFont(i);
        }

        return fonts[i];
    }

    synchronized FontMetrics getFontMetrics(int i) {

        if (fonts[i] == null) {
            createFont(i);
        }

        return metrics[i];
    }

    private void createFont(int i) {
        // The multiplier is picked by size index and type, multiplied by the base size, then
        // divided by 256 with integer division, so fractions are dropped.
        int s = sizes[getSizeIndex(i) * 2 + (i / 7 / 4) % 2];
        int size;

        if ((i / 7 / 4) % 2 == NORMAL) {
            size = s * normalFont.getSize();
        }
        else {
            size = s * fixedFont.getSize();
        }

        size /= 256;
        fonts[i] = new Font(families[(i / 7 / 4) % 2], styles[(i / 7) % 4], size);
        metrics[i] = Toolkit.getDefaultToolkit().getFontMetrics(fonts[i]);
    }

    static int getSizeIndex(int i) {
        return i % 7;
    }

    static int getType(int i) {
        return (i / 7 / 4) % 2;
    }

    static int setType(int i, int type) {

        // A type outside 0 to 1 returns the index unchanged; setSizeIndex treats sizes outside 0
        // to 6 the same way.
        if (type < NORMAL || type >= 2) {
            return i;
        }
        else {
            return 7 * (4 * type + (i / 7) % 4) + i % 7;
        }
    }

    static int setSizeIndex(int i, int sizeIndex) {

        if (sizeIndex < 0 || sizeIndex >= 7) {
            return i;
        }
        else {
            // For example, setSizeIndex(9, 5) keeps normal type and style 1 and gives 7 * 1 + 5 =
            // 12.
            return 7 * (4 * ((i / 7 / 4) % 2) + (i / 7) % 4) + sizeIndex;
        }
    }
}
