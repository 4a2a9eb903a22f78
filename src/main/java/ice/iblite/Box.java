package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Base of every box in a document. Boxes form a chain through next(); their location is in
 * DocContainer coordinates, and a box paints itself at 0,0 of a translated Graphics.
 */
abstract class Box {

    DocContainer doc;
    int width, height;
    Color color = Color.black;
    Color backColor;
    String link, linkTargetFrame;
    // whether a line may end before this box
    boolean breakBefore = true;
    String anchor;
    // 1 left, 2 center, 3 right, 4 float left, 5 float right; on a BoxLineBreak also 6, 7, 8
    // clear left, right or both, and 9, 10 indent in or out
    int alignment;
    boolean selected;

    private int x, y;
    private volatile Box next;

    Box(DocContainer doc) {
        this.doc = doc;
    }

    void setColor(Color color) {
        this.color = color;
    }

    /**
     * Sets the back colour.
     */
    void setBackColor(Color color) {
        backColor = color;
    }

    /**
     * Sets whether a line may end before this box.
     */
    void setBreakBefore(boolean breakBefore) {
        this.breakBefore = breakBefore;
    }

    /**
     * Sets the alignment.
     */
    void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Sets the anchor name.
     */
    void setAnchor(String name) {
        anchor = name;
    }

    /**
     * Places the box.
     */
    void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setLink(String link, String targetFrame) {
        this.link = link;
        linkTargetFrame = targetFrame;
    }

    Box next() {
        return next;
    }

    void setNext(Box box) {
        next = box;
    }

    Point getLocation() {
        return new Point(x, y);
    }

    Dimension getSize() {
        return new Dimension(width, height);
    }

    Box findAnchor(String name) {
        return name.equals(anchor) ? this : null;
    }

    void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            // an applet box loses its document once stopped
            if (doc != null)
                doc.repaintBox(this);
        }
    }

    /**
     * True while the box is inside the selection.
     */
    boolean isInline() {
        return selected;
    }

    String getLink() {
        return link;
    }

    String getTarget() {
        return linkTargetFrame;
    }

    /**
     * Data sent with the link, or null.
     */
    String getOutputString() {
        return null;
    }

    /**
     * Takes a point relative to the box and returns the box that is active there, or null.
     */
    Box mouseClicked(int x, int y) {
        return link != null ? this : null;
    }

    Box mouseMoved(int x, int y) {
        return mouseClicked(x, y);
    }

    void mouseDragged(int x, int y) {
    }

    void paint(Graphics g) {
    }

    /**
     * The height above the text baseline of the box's line: a box stands on the baseline.
     */
    int getAlignHeight() {
        return height;
    }

    /**
     * Sizes the box for the given width.
     */
    void layout(int width, boolean recurse) {
    }
}
