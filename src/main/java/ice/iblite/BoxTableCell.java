package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * The content of one table cell: a chain of boxes of its own, laid out, painted and searched like
 * the document. Its boxes lie in DocContainer coordinates, at the cell's origin plus their place.
 */
class BoxTableCell {

    private Box first, last;
    private int x, y;
    private Dimension size = new Dimension();
    private VisDocument.Selection selection = new VisDocument.Selection();
    // narrowest and widest one-line width of the content
    int minWidth, maxWidth;

    /**
     * Adds a box.
     */
    void addBox(Box box) {
        if (first == null)
            first = box;
        else
            last.setNext(box);
        last = box;
    }

    /**
     * Measures the narrowest and the widest width the content can be laid out in.
     */
    void measure() {
        Dimension measured = new Dimension();
        minWidth = VisDocument.Lines.layoutChain(first, x, y, 0, 0, 1, measured);
        maxWidth = VisDocument.Lines.layoutChain(first, x, y, 0, 0, 2, measured);
    }

    void layout(int width, int maxWidth) {
        VisDocument.Lines.layoutChain(first, x, y, width, maxWidth, 0, size);
    }

    /**
     * The size of the laid out content.
     */
    Dimension getSize() {
        return size;
    }

    /**
     * Places the cell, moving its boxes with it.
     */
    void setLocation(int newX, int newY) {
        for (Box box = first; box != null; box = box.next()) {
            Point p = box.getLocation();
            box.setLocation(p.x + newX - x, p.y + newY - y);
        }
        x = newX;
        y = newY;
    }

    /**
     * True if the cell holds nothing but line breaks.
     */
    boolean isEmpty() {
        for (Box box = first; box != null; box = box.next())
            if (!(box instanceof BoxLineBreak) || box instanceof BoxListItem)
                return false;
        return true;
    }

    /**
     * The first box.
     */
    Box getFirst() {
        return first;
    }

    /**
     * Selects or clears every box.
     */
    void setSelected(boolean selected) {
        for (Box box = first; box != null; box = box.next())
            box.setSelected(selected);
    }

    /**
     * Starts a drag selection at the first box (atStart) or at the last one.
     */
    void startAtEdge(boolean atStart) {
        selection.startAtEdge(first, atStart);
    }

    /**
     * Finds the box holding an anchor.
     */
    Box findAnchor(String name) {
        Box found = null;
        for (Box box = first; box != null && found == null; box = box.next())
            found = box.findAnchor(name);
        return found;
    }

    void paint(Graphics g) {
        VisDocument.paintChain(g, first, x, y);
    }

    Box mouseClicked(int px, int py) {
        selection.reset();
        return VisDocument.mouseChain(first, x + px, y + py, true);
    }

    Box mouseMoved(int px, int py) {
        selection.reset();
        return VisDocument.mouseChain(first, x + px, y + py, false);
    }

    void mouseDragged(int px, int py) {
        selection.drag(first, x + px, y + py);
    }

    void activeShow() {
        for (Box box = first; box != null; box = box.next())
            if (box instanceof ActiveBox)
                ((ActiveBox)box).activeShow();
    }

    void activeHide() {
        for (Box box = first; box != null; box = box.next())
            if (box instanceof ActiveBox)
                ((ActiveBox)box).activeHide();
    }

    void activeInterrupt() {
        for (Box box = first; box != null; box = box.next())
            if (box instanceof ActiveBox)
                ((ActiveBox)box).activeInterrupt();
    }
}
