/*
 * Unit tests of Tag parsing that need no window: the tag name, attribute lookup, numbers and
 * colours.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class TagTest {

    @Test
    public void attributesAreReadInEveryForm() {
        // Attributes come double-quoted, bare and single-quoted, plus one with no value.
        Tag tag = new Tag("a HREF=\"x y.html\" name=one TARGET='_top' NOSHADE");
        // The name comes back upper-cased, while toString keeps the text as given.
        assertEquals("A", tag.getValue());
        assertEquals("a HREF=\"x y.html\" name=one TARGET='_top' NOSHADE", tag.toString());
        // Names match ignoring case, and the quotes are dropped with the space inside them kept.
        assertEquals("x y.html", tag.getParam("href"));
        assertEquals("one", tag.getParam("NAME"));
        // The boolean argument upper-cases the returned value.
        assertEquals("ONE", tag.getParam("name", true));
        assertEquals("_top", tag.getParam("target"));
        assertTrue(tag.hasParam("noshade"));
        assertFalse(tag.hasParam("border"));
        assertNull(tag.getParam("border"));
        assertEquals("/TABLE", new Tag("/table").getValue());
        // Parameters also parse from a content type string.
        assertEquals("UTF-8", new Tag("text/html  charset=UTF-8").getParam("charset"));
    }

    @Test
    public void numbersAreTheLeadingDigitsOrNegativeWhenAbsent() {
        // WIDTH gives its leading digits, an empty or missing value -1, and a value with no digits
        // 0.
        Tag tag = new Tag("TD WIDTH=50% HEIGHT=\"\" COLSPAN=x");
        assertEquals(50, tag.getNumberParam("WIDTH"));
        assertEquals(-1, tag.getNumberParam("HEIGHT"));
        assertEquals(-1, tag.getNumberParam("ROWSPAN"));
        assertEquals(0, tag.getNumberParam("COLSPAN"));
        // parseNumber reads digits up to the first non-digit.
        assertEquals(169, Tag.parseNumber("169;"));
        assertEquals(0, Tag.parseNumber("none"));
    }

    @Test
    public void coloursComeFromHexOrNames() {
        // Hex with and without '#', a colour name, an unknown name and a five-digit hex value.
        Tag tag = new Tag("BODY BGCOLOR=#ff0000 TEXT=00FF00 LINK=Navy VLINK=bogus ALINK=#12345");
        assertEquals(Color.red, tag.getColorParam("BGCOLOR"));
        assertEquals(Color.green, tag.getColorParam("TEXT"));
        assertEquals(new Color(0, 0, 128), tag.getColorParam("LINK"));
        // An unknown name, short hex and an absent attribute all give null.
        assertNull(tag.getColorParam("VLINK"));
        assertNull(tag.getColorParam("ALINK"));
        assertNull(tag.getColorParam("BACKGROUND"));
    }
}
