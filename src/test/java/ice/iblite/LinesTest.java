/*
 * Tests layout rules: how repeated breaks merge, paragraph alignment, indentation for lists and
 * quotes, list item labels, and text flowing beside a left-floated image. The checks read word
 * boxes and break boxes from the laid-out document.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The rules of line breaks, alignment and indentation.
 */
public class LinesTest {

    @Rule
    public TestSupport t = new TestSupport();

    /**
     * Collects the break type of each line-break box, in document order.
     */
    private List<Integer> breakTypes() throws Exception {
        List<Integer> types = new ArrayList<Integer>();
        for (Box box = TestSupport.first(t.doc()); box != null; box = box.next())
            if (box instanceof BoxLineBreak)
                types.add(((BoxLineBreak)box).getBreakType());
        return types;
    }

    @Test
    public void repeatedBreaksMergeIntoOneBlankLine() throws Exception {
        t.show("a<BR><BR>b");
        assertEquals("[1, 2]", breakTypes().toString());
        int line = t.word("a").height;
        // Two BRs give one blank line: b sits two line heights below a, within 2 pixels.
        assertEquals(2 * line, t.word("b").getLocation().y - t.word("a").getLocation().y, 2);
        t.show("a<P><P>b<BR>c");
        // Two Ps give one break, not two, and the BR after b adds a single line.
        assertEquals("[2, 1, 1]", breakTypes().toString());
        assertEquals(2 * line, t.word("b").getLocation().y - t.word("a").getLocation().y, 2);
        assertEquals(line, t.word("c").getLocation().y - t.word("b").getLocation().y, 2);
    }

    @Test
    public void paragraphsAlignAsTheirBreaksSay() throws Exception {
        t.show("<P ALIGN=CENTER>mid</P><P ALIGN=RIGHT>right</P>left");
        int width = t.top().getViewportSize().width;
        BoxWord mid = t.word("mid"), right = t.word("right"), left = t.word("left");
        // A centred word's midpoint lies within 2 pixels of half the viewport width.
        assertEquals(width / 2, mid.getLocation().x + mid.width / 2, 2);
        assertEquals(width - FrameInfo.MARGIN, right.getLocation().x + right.width);
        assertEquals(FrameInfo.MARGIN, left.getLocation().x);
    }

    @Test
    public void listsAndQuotesIndentAndListsNumberTheirItems() throws Exception {
        t.show("<UL><LI>one<UL><LI>two</UL></UL>out<BLOCKQUOTE>quote</BLOCKQUOTE>");
        assertEquals(FrameInfo.MARGIN + VisDocument.INDENT, t.word("one").getLocation().x);
        assertEquals(FrameInfo.MARGIN + 2 * VisDocument.INDENT, t.word("two").getLocation().x);
        assertEquals(FrameInfo.MARGIN, t.word("out").getLocation().x);
        assertEquals(FrameInfo.MARGIN + VisDocument.INDENT, t.word("quote").getLocation().x);
        // TYPE=A START=3 labels the first item C; TYPE=i on the next item gives iv, the following
        // item keeps that type as v, and a new list starts again at 1.
        t.show("<OL TYPE=A START=3><LI>c<LI TYPE=i>iv<LI>v</OL><OL><LI>1</OL>");
        StringBuilder labels = new StringBuilder();
        for (BoxListItem item : t.boxes(BoxListItem.class))
            labels.append(item.getLabel());
        assertEquals("C.iv.v.1.", labels.toString());
    }

    @Test
    public void floatsPushTextAside() throws Exception {
        t.show("<IMG SRC=none.png WIDTH=40 HEIGHT=60 ALIGN=LEFT>beside<BR CLEAR=LEFT>below");
        BoxWord beside = t.word("beside"), below = t.word("below");
        assertEquals(FrameInfo.MARGIN + 40, beside.getLocation().x);
        assertEquals(FrameInfo.MARGIN, below.getLocation().x);
        // CLEAR=LEFT moves "below" back to the margin and down past the float's 60-pixel height.
        assertTrue(below.getLocation().y >= beside.getLocation().y + 60 - beside.height);
    }
}
