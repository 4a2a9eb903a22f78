/*
 * Shows a DocContainer in the centre of the panel and keeps two JScrollBars in step with the
 * document's size and scroll position. Bar movement, arrow and page keys all become doc.scrollTo
 * calls through the bar values. syncScrollBars resizes the bars at most once per 101 calls.
 * updateScrollBars resizes them every time, shows or hides them, applies any pending scroll point
 * or anchor, and then marks the layout valid. htmlWait and printPages block until that flag is
 * set. While the printing flag is set, bar updates and bar-driven scrolling stop, and the viewport
 * becomes the page size so the document can be laid out and painted page by page.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Reader;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class DocumentFrame extends JPanel implements AdjustmentListener, KeyListener, MouseListener, FocusListener {

    private ScrollPane scrollPane;
    private JScrollBar horizontalBar, verticalBar;
    private DocContainer doc;
    /**
     * updatingScrollBars is held true around programmatic setValue and setValues calls so that
     * adjustmentValueChanged does not echo them back into doc.scrollTo. scrollPending records a
     * requested scroll that has not yet been applied.
     */
    private boolean updatingScrollBars = false, scrollPending = false, printing = false, printAborted = false,
                    layoutValid = false;
    /**
     * throttle counts the syncScrollBars calls still to skip. With scrollMode 0, updateScrollBars
     * shows and hides both bars as needed; mode 1 keeps both shown; mode 2 hides both.
     */
    private int throttle, scrollMode = 0;
    private FrameInfo info;
    /**
     * Applied and cleared by the next updateScrollBars; a pending scroll point there overrides and
     * discards a pending anchor.
     */
    private URL pendingAnchor;
    private Point pendingScroll;
    /**
     * Printable area of the current print job, returned as the viewport while printing.
     */
    private Dimension pageSize;

    DocumentFrame(FrameInfo info, int mode) {
        setOpaque(true);
        int flags = Document.DISABLE_FLAGS;

        // When the value-4 bit of Document.DISABLE_FLAGS is set, mode 2 is forced and both bars
        // stay hidden, whatever mode was passed in.
        if ((flags & 4) != 0) {
            mode = 2;
        }

        this.info = info;
        scrollMode = mode;
        setLayout(new BorderLayout());

        scrollPane = null;

        doc = new DocContainer(info, this);

        // Without a scroll pane the document fills the centre, and the setup methods place the
        // frame's own bars south and east.
        if (scrollPane == null) {
            add("Center", doc);
            setupHorizontalBar(new JScrollBar(JScrollBar.HORIZONTAL));
            setupVerticalBar(new JScrollBar(JScrollBar.VERTICAL));
        }
        else {
            scrollPane.add(doc);
            add("Center", scrollPane);
        }

        addKeyListener(this);
        addFocusListener(this);
        // The same listeners go on the document, so keys and focus reach this frame whichever of
        // the two holds focus.
        doc.addKeyListener(this);
        doc.addFocusListener(this);
        doc.addMouseListener(this);
    }

    public Insets getInsets() {
        return new Insets(1, 1, 1, 1);
    }

    FrameInfo getFrameInfo() {
        return info;
    }

    boolean hasScrollPane() {
        if (scrollPane == null) {
            return false;
        }
        return true;
    }

    /**
     * Resetting the bars to 0 fires adjustmentValueChanged when the value changes, which scrolls
     * the emptied document back to the origin.
     */
    void clearDocument() {
        doc.release();
        doc.initialize();

        if (scrollPane != null) {
            scrollPane.setScrollPosition(0, 0);
        }
        else {
            horizontalBar.setValue(0);
            verticalBar.setValue(0);
        }
    }

    void htmlEnd() {
        doc.relayout();
    }

    /**
     * Each pass waits up to 100 ms and is woken sooner by the notifyAll at the end of
     * updateScrollBars. Interrupts are ignored, and the loop ends only when isLayoutValid is true.
     */
    void htmlWait(boolean wait_flag) {
        doc.htmlWait(wait_flag);

        if (wait_flag) {
            while (!isLayoutValid()) {

                synchronized (this) {

                    try {
                        wait(100);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    void htmlInterrupt() {
        doc.htmlInterrupt();
    }

    void htmlAppend(Reader src, String contentType, int expectedLength) {
        doc.parse(src, contentType, expectedLength);
    }

    /**
     * The anchor is recorded after the load starts so the next updateScrollBars can scroll to the
     * URL's fragment.
     */
    void htmlAppend(URL url, String postData) {
        doc.loadUrl(url, postData);
        setAnchor(url);
    }

    void setAnchor(URL url) {

        // A URL without a fragment leaves any earlier pending anchor in place.
        if (url != null && url.getRef() != null) {
            pendingAnchor = url;
        }
    }

    void setPendingScroll(Point pt) {
        pendingScroll = pt;
    }

    /**
     * The bar starts with its visible amount equal to its maximum, so there is nothing to scroll
     * until updated. The floor of 1 keeps the range non-empty before the panel has a size.
     */
    private void setupHorizontalBar(JScrollBar bar) {
        int size = getSize().width;

        if (size < 1) {
            size = 1;
        }

        bar.setMaximum(size);
        bar.setVisibleAmount(size);
        bar.setMinimum(0);
        bar.setValue(0);
        bar.setUnitIncrement(20);
        bar.addAdjustmentListener(this);

        // When a bar is replaced, its old position goes to doc.scrollTo together with the other bar's
        // value, before the old bar is removed.
        if (horizontalBar != null) {

            int pos = horizontalBar.getValue();
            remove(horizontalBar);

            if (verticalBar != null) {
                doc.scrollTo(pos, verticalBar.getValue());
            }
        }

        horizontalBar = bar;
        add("South", horizontalBar);

        // Only scroll mode 1 shows the horizontal bar from the start; in mode 0 updateScrollBars
        // may show it later.
        if (scrollMode != 1) {
            horizontalBar.setVisible(false);
        }
    }

    private void setupVerticalBar(JScrollBar bar) {
        int size = getSize().height;

        if (size < 1) {
            size = 1;
        }

        bar.setMaximum(size);
        bar.setVisibleAmount(size);
        bar.setMinimum(0);
        bar.setValue(0);
        bar.setUnitIncrement(20);
        bar.addAdjustmentListener(this);

        if (verticalBar != null) {

            int pos = verticalBar.getValue();
            remove(verticalBar);

            if (horizontalBar != null) {
                doc.scrollTo(horizontalBar.getValue(), pos);
            }
        }

        verticalBar = bar;
        add("East", verticalBar);

        if (scrollMode == 2) {
            verticalBar.setVisible(false);
        }
    }

    void printDoc(PrintJob pg) {

        if (pg == null) {
            return;
        }

        // The job is ended once the dialog returns; a null job does nothing.
        new PrintDialog(this, pg).show();
        pg.end();
    }

    void abortPrint() {
        // Checked before each page in printPages, so the page being painted is finished first.
        printAborted = true;
    }

    /**
     * Lays the document out at page size, then paints it one page at a time. Each page starts
     * where the previous one broke, and the status label shows progress.
     */
    void printPages(PrintJob pg, Label status) {
        htmlWait(true);

        Point pos = doc.getScrollPosition();
        pageSize = pg.getPageDimension();
        // This leaves a margin: 40 pixels off the width and 20 off the height. The content is
        // shifted 10 pixels right when painted.
        pageSize.width -= 40;
        pageSize.height -= 20;

        int lineheight = 0;

        // On systems whose file separator is '/', findBreak gets 40 pixels less height. For
        // example, a reduced page height of 772 gives breaks at most 732 pixels apart.
        if (File.separatorChar == '/') {
            lineheight = -40;
        }

        printAborted = false;
        printing = true;
        // The flag is cleared before the page-width layout, so htmlWait blocks until it is
        // reported. While printing, updateScrollBars only sets layoutValid back to true.
        layoutValid = false;
        doc.doLayout();
        htmlWait(true);
        doc.getComponents();

        Dimension docsize = getDocumentSize();
        Rectangle bounds = new Rectangle(pageSize);
        int pagenum = 1;

        // For example, breaks at 700 and 1390 give page 1 clipped to rows 0 to 700 and page 2 to
        // rows 700 to 1390. The loop stops once y reaches the document height.
        for (int y = 0; y < docsize.height && !printAborted; pagenum++) {
            int breakPos = doc.findBreak(y, pageSize.height + lineheight);
            Graphics g = pg.getGraphics();
            bounds.height = breakPos - y;
            g.setClip(bounds);
            g.translate(10 + pos.x, -y + pos.y);
            status.setText("Printing page " + pagenum);
            doc.paintComponent(g);
            g.dispose();
            y = breakPos;
        }

        printing = false;
        // Lays the document out again at screen size once printing has ended or been aborted.
        doc.doLayout();
        status.setText("Printing completed");
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {

        // Only user-driven bar changes scroll the document; programmatic updates and printing are
        // ignored.
        if (!printing && !updatingScrollBars) {
            doc.scrollTo(horizontalBar.getValue(), verticalBar.getValue());
        }
    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {
        requestFocus();
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }

    public void keyReleased(KeyEvent e) {

    }

    /**
     * Arrow keys move by 20 pixels, and Page Up, Page Down and Space move by one viewport height.
     * Both go through setScrollPosition, which clamps to the bar range.
     */
    public void keyPressed(KeyEvent e) {

        int code = e.getKeyCode();
        Point pos = getScrollPosition();

        switch (code) {

        case KeyEvent.VK_PAGE_UP:

            setScrollPosition(pos.x, pos.y - getViewportSize().height);

            return;

        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_SPACE:
            setScrollPosition(pos.x, pos.y + getViewportSize().height);
            return;

        case KeyEvent.VK_UP:
            setScrollPosition(pos.x, pos.y - 20);
            return;

        case KeyEvent.VK_DOWN:
            setScrollPosition(pos.x, pos.y + 20);
            return;

        case KeyEvent.VK_LEFT:
            setScrollPosition(pos.x - 20, pos.y);
            return;

        case KeyEvent.VK_RIGHT:
            setScrollPosition(pos.x + 20, pos.y);
            return;

        // Both Ctrl+C and Ctrl+X copy the selected text to the system clipboard; neither changes
        // the document.
        case KeyEvent.VK_C:
        case KeyEvent.VK_X:
            if (e.isControlDown()) {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                String data = getSelectedText();
                StringSelection ss = new StringSelection(data);
                cb.setContents(ss, ss);
            }

            return;
        }
    }

    public void focusGained(FocusEvent e) {
        // Records this frame's info as the focused frame shared through Document.
        Document.focusFrame = info;
    }

    public void focusLost(FocusEvent e) {

    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void doLayout() {
        if (scrollPane != null) {
            doc.invalidate();
        }

        super.doLayout();

        // Any new layout invalidates the last one until updateScrollBars runs again. The document
        // is asked for its layout at the new size first, so no report between the two is taken
        // for that layout.
        doc.doLayout();
        layoutValid = false;
    }

    /**
     * True while printPages runs, so the document neither scrolls nor copies pixels.
     */
    boolean isFrozen() {
        return printing;
    }

    /**
     * True once updateScrollBars ran and the document has reported the last layout asked for.
     */
    boolean isLayoutValid() {
        return layoutValid && !doc.isLayoutPending();
    }

    int search(int start, String str) {
        return doc.search(start, str);
    }

    String getSelectedText() {
        return doc.getSelectedText();
    }

    Dimension getDocumentSize() {
        return doc.getContentSize();
    }

    /**
     * While printing, the page size stands in for the viewport, so paging and clamping work in
     * page units.
     */
    Dimension getViewportSize() {

        if (scrollPane != null) {
            return scrollPane.getViewportSize();
        }
        else if (printing) {
            return pageSize;
        }
        else {
            return doc.getSize();
        }
    }

    Point getScrollPosition() {

        if (scrollPane != null) {
            return scrollPane.getScrollPosition();
        }
        else {
            return doc.getScrollPosition();
        }
    }

    void setScrollPosition(int x, int y) {

        // Setting the bar values fires adjustmentValueChanged, which passes both values to
        // doc.scrollTo.
        if (scrollPane == null) {
            horizontalBar.setValue(x);
            verticalBar.setValue(y);
        }
        else {
            scrollPane.setScrollPosition(x, y);
            info.updateScrollBars();
        }
    }

    void markScrollPending() {

        // Scroll requests made during printing are dropped rather than kept for later.
        if (printing) {
            return;
        }

        scrollPending = true;
    }

    void syncScrollBars(int width, int height) {

        if (printing) {
            return;
        }

        if (scrollPane != null) {
            return;
        }

        // only refresh the scroll bars on every 101st call
        if (throttle > 0) {
            --throttle;

            return;
        }

        throttle = 100;
        updatingScrollBars = true;

        Dimension viewport = getViewportSize();
        Point pos = getScrollPosition();

        horizontalBar.setValues(pos.x, viewport.width, 0, width);
        horizontalBar.setBlockIncrement(viewport.width);

        // dY is the largest vertical scroll offset. For example, a height of 1000 in a viewport of
        // 400 gives dY 600, so a position of 800 is pulled back to 600. If dY is negative the
        // document fits and no clamp is applied.
        int dY = height - viewport.height;

        if (dY >= 0 && pos.y > dY) {
            pos.y = dY;
        }

        // A pending scroll point is honoured only once the document has grown tall enough to reach
        // it; until then it is kept for a later call.
        if (pendingScroll != null && dY >= pendingScroll.y) {
            pos.y = pendingScroll.y;
            doc.jumpTo(pos.x, pos.y);
            scrollPending = false;
            pendingScroll = null;
        }

        verticalBar.setValues(pos.y, viewport.height, 0, height);
        verticalBar.setBlockIncrement(viewport.height);
        updatingScrollBars = false;

        // A pending scroll is cleared only once the document is at least a viewport tall and the
        // position is within range. The repaint is skipped while a scroll point or anchor is still
        // waiting.
        if (dY >= 0 && dY >= pos.y && scrollPending) {
            scrollPending = false;

            if (pendingScroll == null && pendingAnchor == null) {
                doc.repaint();
            }
        }
    }

    /**
     * First toggles the bars in mode 0, then picks the target position (pending point, then
     * anchor, then current), clamps it, resizes both bars, and either jumps the document there or
     * repaints it.
     */
    void updateScrollBars(boolean atend) {

        if (printing) {
            layoutValid = true;

            return;
        }

        Dimension size = getDocumentSize();
        Dimension viewport = getViewportSize();
        boolean layoutChanged = false, scrollbarChanged = false;

        if (scrollMode == 0) {
            updatingScrollBars = true;

            // Hiding the horizontal bar gives its height back to the viewport before the vertical
            // test, and showing it takes that height away. So the vertical decision uses the space
            // that will actually remain.
            if (size.width <= viewport.width) {

                if (horizontalBar.isVisible()) {
                    horizontalBar.setValue(0);
                    horizontalBar.setVisible(false);
                    viewport.height += horizontalBar.getSize().height;
                    layoutChanged = true;
                }
            }
            else if (!horizontalBar.isVisible()) {
                horizontalBar.setVisible(true);
                viewport.height -= horizontalBar.getSize().height;
                layoutChanged = true;
            }

            if (size.height <= viewport.height) {

                if (verticalBar.isVisible()) {
                    verticalBar.setValue(0);
                    verticalBar.setVisible(false);
                    viewport.width += verticalBar.getSize().width;
                    scrollbarChanged = true;
                }
            }
            else if (!verticalBar.isVisible()) {
                verticalBar.setVisible(true);
                viewport.width -= verticalBar.getSize().width;
                scrollbarChanged = true;
            }

            updatingScrollBars = false;
        }

        // A change in bar visibility changes the document area, so the document is rescrolled to
        // the bar values and the panel is laid out again.
        if (layoutChanged || scrollbarChanged) {
            doc.scrollTo(horizontalBar.getValue(), verticalBar.getValue());
            revalidate();
        }

        Point pos = getScrollPosition();
        boolean scrollChanged = false;

        // A pending scroll point wins over a pending anchor, and both are cleared. An anchor whose
        // position cannot be found still counts as a scroll and is discarded.
        if (pendingScroll != null) {
            pos.y = pendingScroll.y;
            pendingScroll = null;
            pendingAnchor = null;
            scrollChanged = true;
        }

        if (pendingAnchor != null) {
            Point anchorpos = doc.getAnchorPosition(pendingAnchor);

            if (anchorpos != null) {
                pos.y = anchorpos.y;
            }

            pendingAnchor = null;
            scrollChanged = true;
        }

        updatingScrollBars = true;

        // Clamps so the last viewport ends at the document bottom. For example, a height of 1200
        // in a viewport of 500 caps y at 700.
        if (size.height >= viewport.height && pos.y > size.height - viewport.height) {
            pos.y = size.height - viewport.height;
        }

        horizontalBar.setValues(pos.x, viewport.width, 0, size.width);
        verticalBar.setValues(pos.y, viewport.height, 0, size.height);
        horizontalBar.setBlockIncrement(viewport.width);
        verticalBar.setBlockIncrement(viewport.height);
        horizontalBar.setUnitIncrement(20);
        verticalBar.setUnitIncrement(20);

        updatingScrollBars = false;

        // A jump repositions the document. Otherwise a repaint is enough, and either way the
        // pending scroll is consumed.
        if ((atend && scrollPending) || scrollbarChanged || layoutChanged || scrollChanged) {
            doc.jumpTo(pos.x, pos.y);
            scrollPending = false;
        }
        else {
            doc.repaint();
            scrollPending = false;
        }

        // The flag is set under the same lock htmlWait waits on, and notifyAll wakes it without
        // waiting out its 100 ms poll.
        synchronized (this) {
            layoutValid = true;
            notifyAll();
        }
    }

    boolean isReady() {
        return doc.isLoaded();
    }
}
