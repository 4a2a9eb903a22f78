package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Lays out a document's chain of boxes into lines, paints it and takes its mouse events. Layout
 * runs on a thread of its own that waits on this object; DocContainer notifies it as boxes arrive
 * and when loading ends, so a page shows while it loads. Lines, Selection and the static chain
 * methods serve table cells too.
 */
class VisDocument implements Runnable {

    // indent of one list or quote level
    static final int INDENT = 40;
    // a width no line reaches, for measuring the widest line
    private static final int UNBOUNDED = 1 << 20;

    private DocumentFrame frame;
    private int marginX, marginY;
    private Box first;
    // the last box handed to lines
    private Box last;
    private Lines lines;
    private int width, maxWidth;
    // requested: asked for since the running pass began; pending: asked for and not yet reported
    private boolean full = true, requested, pending, finished, cleared;
    private Dimension size = new Dimension();
    private Selection selection = new Selection();
    // held while a pass reports to the frame, so that clear() waits for it
    private Object reportLock = new Object();

    /**
     * marginX and marginY are the space kept free left and right, and above and below the
     * document.
     */
    VisDocument(DocumentFrame frame, int marginX, int marginY) {
        this.frame = frame;
        this.marginX = marginX;
        this.marginY = marginY;
        Thread thread = new Thread(this, "layout");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks for the chain from first to be laid out at the given width; count is the number of
     * boxes so far (the chain is followed to its end anyway).
     */
    synchronized void doLayout(Box first, int count, int width, int maxWidth) {
        if (first != this.first || width != this.width || maxWidth != this.maxWidth)
            full = true;
        this.first = first;
        this.width = width;
        this.maxWidth = maxWidth;
        requested = pending = true;
        notifyAll();
    }

    synchronized void relayout() {
        full = true;
        requested = pending = true;
        notifyAll();
    }

    synchronized boolean isPending() {
        return pending;
    }

    /**
     * Stops the layout thread; once this returns, it reports nothing more to the frame.
     */
    void clear() {
        synchronized (reportLock) {
            synchronized (this) {
                cleared = true;
                first = null;
                last = null;
                notifyAll();
            }
        }
    }

    Dimension getSize() {
        return new Dimension(size);
    }

    public void run() {
        for (;;) {
            boolean ready, report;
            synchronized (this) {
                try {
                    if (!requested)
                        wait(100);
                } catch (InterruptedException e) {
                }
                if (cleared)
                    return;
                // The frame is built, and may report, once its FrameInfo holds it.
                if (frame.getFrameInfo().getDocumentFrame() != frame)
                    continue;
                ready = frame.isReady();
                if (full) {
                    lines = new Lines(marginX, marginY, width - 2 * marginX, maxWidth - 2 * marginX, 0);
                    last = null;
                    finished = false;
                    full = false;
                }
                report = requested || !frame.isLayoutValid();
                requested = false;
            }
            Box box = last == null ? first : last.next();
            boolean added = box != null;
            for (; box != null && !cleared; box = box.next()) {
                lines.add(box);
                last = box;
                if (!ready)
                    frame.syncScrollBars(lines.usedWidth + 2 * marginX, lines.height() + 2 * marginY);
            }
            if (ready && !finished) {
                lines.finish();
                finished = true;
                // an empty document (the one a new frame starts with) reports only when asked to
                report |= first != null;
            }
            size = new Dimension(lines.usedWidth + 2 * marginX, lines.height() + 2 * marginY);
            // A document still loading is repainted as it grows; a loaded one reports its layout,
            // which releases htmlWait, unless more layout was asked for meanwhile.
            synchronized (reportLock) {
                synchronized (this) {
                    if (cleared)
                        return;
                    report &= ready && !requested;
                    pending &= !report;
                }
                if (report)
                    frame.updateScrollBars(true);
                else if (added && first != null)
                    first.doc.repaint();
            }
        }
    }

    /**
     * Paints the boxes that meet the clip; shownX and shownY is the document point at the
     * Graphics' origin.
     */
    void paint(Graphics g, int shownX, int shownY) {
        paintChain(g, first, shownX, shownY);
    }

    Box mouseClicked(int x, int y) {
        selection.reset();
        return mouseChain(first, x, y, true);
    }

    Box mouseMoved(int x, int y) {
        selection.reset();
        return mouseChain(first, x, y, false);
    }

    /**
     * Dragging selects from where the drag started to the document point.
     */
    void mouseDragged(int x, int y) {
        selection.drag(first, x, y);
    }

    /**
     * Paints a chain whose boxes lie in coordinates where (originX, originY) is the Graphics'
     * origin.
     */
    static void paintChain(Graphics g, Box first, int originX, int originY) {
        Rectangle clip = g.getClipBounds();
        for (Box box = first; box != null; box = box.next()) {
            Point p = box.getLocation();
            int x = p.x - originX;
            int y = p.y - originY;
            // list items paint their marker left of themselves
            if (clip != null && !(box instanceof BoxListItem) && (x > clip.x + clip.width
                    || y > clip.y + clip.height || x + box.width < clip.x || y + box.height < clip.y))
                continue;
            g.translate(x, y);
            box.paint(g);
            g.translate(-x, -y);
        }
    }

    /**
     * Hands a click or move at a point to the box there, in that box's coordinates.
     */
    static Box mouseChain(Box first, int x, int y, boolean click) {
        for (Box box = first; box != null; box = box.next()) {
            Point p = box.getLocation();
            if (contains(box, p, x, y))
                return click ? box.mouseClicked(x - p.x, y - p.y) : box.mouseMoved(x - p.x, y - p.y);
        }
        return null;
    }

    /**
     * True if the point lies in the box, placed at p.
     */
    private static boolean contains(Box box, Point p, int x, int y) {
        return x >= p.x && y >= p.y && x < p.x + box.width && y < p.y + box.height;
    }

    /**
     * A drag selection in a chain: every box from the anchor to the box at the drag point is
     * selected. A table at either end takes the drag into its cells.
     */
    static final class Selection {

        private Box anchor, end;

        void reset() {
            anchor = null;
            end = null;
        }

        /**
         * Starts the selection at the first box of the chain, or at its last box.
         */
        void startAtEdge(Box first, boolean atStart) {
            anchor = first;
            while (!atStart && anchor != null && anchor.next() != null)
                anchor = anchor.next();
            end = null;
        }

        void drag(Box first, int x, int y) {
            Box box = null;
            // the box at the point, or else the last one before it in reading order
            for (Box b = first; b != null; b = b.next()) {
                Point p = b.getLocation();
                if (p.y + b.height <= y || p.y <= y && p.x <= x)
                    box = b;
                if (contains(b, p, x, y)) {
                    box = b;
                    break;
                }
            }
            if (box == null)
                box = first;
            if (box == null)
                return;
            if (anchor == null)
                anchor = box;
            boolean in = false, anchorFirst = false;
            for (Box b = first; b != null; b = b.next()) {
                boolean edge = b == anchor || b == box;
                if (edge && !in) {
                    in = true;
                    anchorFirst = b == anchor;
                } else if (edge) {
                    in = false;
                }
                if (b == box && b instanceof BoxTable) {
                    BoxTable table = (BoxTable)b;
                    if (b != end && b != anchor) {
                        // entering the table: its cells are selected from the edge it was entered by
                        table.setSelected(false);
                        table.focusEdge(!anchorFirst);
                    }
                    Point p = b.getLocation();
                    table.mouseDragged(x - p.x, y - p.y);
                } else {
                    b.setSelected(in || edge);
                }
                if (edge && anchor == box)
                    in = false;
            }
            end = box;
        }
    }

    /**
     * Breaks a chain of boxes into lines of a given width, placing each box at the origin plus its
     * place in the lines. Lines wrap where a box has breakBefore, align per the break before them,
     * indent per BoxLineBreak 9 and 10, and float boxes aligned 4 or 5 to the margins.
     */
    static final class Lines {

        private int originX, originY, width, maxWidth;
        // 0 lays out; 1 and 2 measure the narrowest and the widest width
        private int measure;
        private int y, indent, align = 1, lineAlign = 1;
        private Vector line = new Vector();
        private int lineWidth;
        // index in line of the last box that may start a new line
        private int lastBreak;
        // true at the top and after a blank line, so breaks don't add another one
        private boolean blank = true;
        private Vector floats = new Vector(), pendingFloats = new Vector();
        // the widest extent of the lines so far
        int usedWidth;

        Lines(int originX, int originY, int width, int maxWidth, int measure) {
            this.originX = originX;
            this.originY = originY;
            this.width = measure == 1 ? 0 : measure == 2 ? UNBOUNDED : Math.max(width, 0);
            this.maxWidth = maxWidth;
            this.measure = measure;
        }

        /**
         * Lays out a whole chain; returns the width used.
         */
        static int layoutChain(Box first, int originX, int originY, int width, int maxWidth, int measure,
                Dimension size) {
            Lines lines = new Lines(originX, originY, width, maxWidth, measure);
            for (Box box = first; box != null; box = box.next())
                lines.add(box);
            lines.finish();
            size.setSize(Math.max(lines.usedWidth, width), lines.height());
            return lines.usedWidth;
        }

        void add(Box box) {
            if (box instanceof BoxLineBreak) {
                lineBreak((BoxLineBreak)box);
                // a list item also stands on its line, as the place of its marker
                if (!(box instanceof BoxListItem))
                    return;
            }
            int avail = right() - left();
            if (measure == 0)
                box.layout(Math.max(0, Math.min(avail, maxWidth)), false);
            else
                box.layout(measure == 2 && box instanceof BoxTable ? ((BoxTable)box).computeSize().height : 0,
                    false);
            if (box.alignment == 4 || box.alignment == 5) {
                if (line.isEmpty())
                    placeFloat(box);
                else
                    pendingFloats.addElement(box);
                return;
            }
            startWord(box);
            if (lineWidth > 0 && lineWidth + box.width > avail) {
                if (box.breakBefore) {
                    endLine();
                } else if (lastBreak > 0) {
                    // the boxes joined to this one move with it to the next line
                    Vector carried = new Vector();
                    while (line.size() > lastBreak) {
                        Box moved = (Box)line.lastElement();
                        line.removeElementAt(line.size() - 1);
                        lineWidth -= moved.width;
                        carried.insertElementAt(moved, 0);
                    }
                    endLine();
                    for (int i = 0; i < carried.size(); i++) {
                        startWord((Box)carried.elementAt(i));
                        addToLine((Box)carried.elementAt(i));
                    }
                }
                startWord(box);
            }
            addToLine(box);
        }

        private void startWord(Box box) {
            if (box instanceof BoxWord)
                ((BoxWord)box).setLineStart(lineWidth == 0);
        }

        private void addToLine(Box box) {
            if (box.breakBefore || line.isEmpty())
                lastBreak = line.size();
            if (box.alignment >= 1 && box.alignment <= 3)
                lineAlign = box.alignment;
            line.addElement(box);
            lineWidth += box.width;
        }

        /**
         * Break 0 ends the line only if it holds something, 1 ends it, 2 ends it and leaves a blank
         * line, 3 changes the indent only. An empty line that a break 1 ends becomes a blank line.
         */
        private void lineBreak(BoxLineBreak br) {
            int type = br.getBreakType();
            int a = br.alignment;
            br.setLocation(originX + left() + lineWidth, originY + y);
            if (type != 3) {
                boolean empty = line.isEmpty();
                endLine();
                if (!blank && (type == 2 || type == 1 && empty)) {
                    y += br.lineHeight;
                    blank = true;
                }
            }
            if (a >= 1 && a <= 3) {
                align = a;
                if (line.isEmpty())
                    lineAlign = a;
            } else if (a >= 6 && a <= 8) {
                y = Math.max(y, Math.max(a != 7 ? floatBottom(4) : 0, a != 6 ? floatBottom(5) : 0));
            } else if (a == 9) {
                indent += INDENT;
            } else if (a == 10) {
                indent = Math.max(0, indent - INDENT);
            }
        }

        private void endLine() {
            if (line.isEmpty())
                return;
            int ascent = 0, descent = 0;
            for (int i = 0; i < line.size(); i++) {
                Box box = (Box)line.elementAt(i);
                int a = box.getAlignHeight();
                ascent = Math.max(ascent, a);
                descent = Math.max(descent, box.height - a);
            }
            int left = left();
            int free = right() - left - lineWidth;
            int x = left;
            if (measure == 0 && free > 0)
                x += lineAlign == 3 ? free : lineAlign == 2 ? free / 2 : 0;
            for (int i = 0; i < line.size(); i++) {
                Box box = (Box)line.elementAt(i);
                box.setLocation(originX + x, originY + y + ascent - box.getAlignHeight());
                x += box.width;
            }
            usedWidth = Math.max(usedWidth, left + lineWidth + width - right());
            y += ascent + descent;
            line.removeAllElements();
            lineWidth = 0;
            lastBreak = 0;
            blank = false;
            lineAlign = align;
            for (int i = 0; i < pendingFloats.size(); i++)
                placeFloat((Box)pendingFloats.elementAt(i));
            pendingFloats.removeAllElements();
        }

        private void placeFloat(Box box) {
            usedWidth = Math.max(usedWidth, left() + width - right() + box.width);
            int x = box.alignment == 4 ? left() : right() - box.width;
            box.setLocation(originX + Math.max(x, 0), originY + y);
            floats.addElement(box);
        }

        /**
         * The left edge of the current line: the indent, or past the floats beside it.
         */
        private int left() {
            int x = indent;
            for (int i = 0; i < floats.size(); i++) {
                Box box = (Box)floats.elementAt(i);
                Point p = box.getLocation();
                if (box.alignment == 4 && p.y - originY <= y && p.y - originY + box.height > y)
                    x = Math.max(x, p.x - originX + box.width);
            }
            return x;
        }

        private int right() {
            int x = width;
            for (int i = 0; i < floats.size(); i++) {
                Box box = (Box)floats.elementAt(i);
                Point p = box.getLocation();
                if (box.alignment == 5 && p.y - originY <= y && p.y - originY + box.height > y)
                    x = Math.min(x, p.x - originX);
            }
            return x;
        }

        private int floatBottom(int side) {
            int bottom = 0;
            for (int i = 0; i < floats.size(); i++) {
                Box box = (Box)floats.elementAt(i);
                if (box.alignment == side)
                    bottom = Math.max(bottom, box.getLocation().y - originY + box.height);
            }
            return bottom;
        }

        /**
         * Ends the last line.
         */
        void finish() {
            endLine();
        }

        /**
         * The height of the lines so far, floats included.
         */
        int height() {
            return Math.max(y, Math.max(floatBottom(4), floatBottom(5)));
        }
    }
}
