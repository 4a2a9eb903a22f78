package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One frame: the top one, and each FRAME of a frameset. It shows its document, or the frameset
 * that document declares, and loads documents into itself or into other frames by name. The top
 * frame keeps the history, of FrameHistory entries, for all of them.
 */
class FrameInfo extends JPanel {

    static final int MARGIN = 8;

    private ICEBrowser bean;
    private FrameInfo parent, top;
    // volatile: a layout thread that sees it set also sees the DocumentFrame built
    private volatile DocumentFrame documentFrame;
    private FontInfo fontInfo;
    private CookieSupport cookies;
    private int marginX, marginY;
    // the document shown, the base its links resolve against, and a frame's SRC
    private URL currentUrl, documentBase, initialUrl;
    // the framesets being declared, and the frames declared, by this frame's document
    private Stack framesets = new Stack();
    private Vector frames = new Vector();
    private Frameset frameset;
    // whether the status line shows loading progress
    private boolean progressShown;

    // the top frame's history; topEntry is the entry of the document the top frame shows
    private Vector history = new Vector();
    private int historyIndex = -1, topEntry = -1;
    // frame name -> entry, for the frames of a frameset that going back or forward rebuilds
    private Hashtable restoring;

    FrameInfo(ICEBrowser bean, FrameInfo parent, String name, int marginX, int marginY, int scrolling) {
        super(new BorderLayout());
        this.bean = bean;
        this.parent = parent;
        top = parent == null ? this : parent.top;
        setName(name);
        this.marginX = marginX;
        this.marginY = marginY;
        if (parent == null) {
            fontInfo = new FontInfo();
            cookies = new CookieSupport();
            try {
                documentBase = new File("").getAbsoluteFile().toURI().toURL();
            } catch (MalformedURLException e) {
            }
        } else {
            fontInfo = parent.fontInfo;
            documentBase = parent.documentBase;
        }
        documentFrame = new DocumentFrame(this, scrolling);
        add(documentFrame, BorderLayout.CENTER);
    }

    DocumentFrame getDocumentFrame() {
        return documentFrame;
    }

    URL getDocumentBase() {
        return documentBase;
    }

    /**
     * Sets the base that links resolve against (BASE HREF), relative to the current one.
     */
    void setDocumentBaseString(String base) throws MalformedURLException {
        documentBase = new URL(documentBase, base);
    }

    /**
     * The encoding of a document whose type names none; a META charset may replace it.
     */
    String getEncoding() {
        return "ISO-8859-1";
    }

    void setDocumentTitle(String title) {
        if (this == top)
            bean.setDocumentTitle(title.trim());
    }

    FontInfo getFontInfo() {
        return fontInfo;
    }

    CookieSupport getCookieSupport() {
        return top.cookies;
    }

    /**
     * The page's margin left and right (MARGINWIDTH), which the layout keeps free.
     */
    int getMarginX() {
        return marginX;
    }

    /**
     * The page's margin above and below (MARGINHEIGHT).
     */
    int getMarginY() {
        return marginY;
    }

    Dimension getViewportSize() {
        return documentFrame.getViewportSize();
    }

    void showStatus(String status) {
        progressShown = false;
        top.bean.showStatus(status);
    }

    /**
     * Brings the scroll bars to the document's position once it is loaded.
     */
    void updateScrollBars() {
        if (documentFrame.isReady())
            documentFrame.updateScrollBars(false);
    }

    /**
     * Hands a mouse event over the document on to the bean's listeners.
     */
    void processEvent(MouseEvent event) {
        top.bean.dispatchEvent(SwingUtilities.convertMouseEvent(event.getComponent(), event, top.bean));
    }

    /**
     * A link event: 3 entered and 2 moved in a map show the URL in the status line, 4 left clears
     * it, 1 activated opens it.
     */
    void fireEvent(int type, String url, String target, String postData, MouseEvent event) {
        if (type == 1) {
            openDocument(type, url, target, postData, event);
        } else if (type == 2 || type == 3) {
            try {
                showStatus(new URL(documentBase, url).toString());
            } catch (MalformedURLException e) {
                showStatus(url);
            }
        } else if (type == 4) {
            showStatus("");
        }
    }

    /**
     * Opens a URL, relative to the document base, in the target frame: _self, _parent, _top,
     * _blank (the top frame: a bean opens no windows) or a frame by name.
     */
    void openDocument(int type, String url, String target, String postData, MouseEvent event) {
        URL resolved;
        try {
            resolved = new URL(documentBase, url);
        } catch (MalformedURLException e) {
            showStatus("Cannot open " + url + ": " + e.getMessage());
            return;
        }
        FrameInfo frame = this;
        if ("_parent".equals(target) && parent != null)
            frame = parent;
        else if ("_top".equals(target) || "_blank".equals(target))
            frame = top;
        else if (target != null && target.length() > 0 && !target.startsWith("_"))
            frame = top.findFrame(target);
        if (frame == null)
            frame = top;
        top.addHistory(resolved, frame);
        frame.show(resolved, postData, null);
    }

    private FrameInfo findFrame(String name) {
        if (name.equals(getName()))
            return this;
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo found = ((FrameInfo)frames.elementAt(i)).findFrame(name);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Shows a URL: the document shown is only scrolled, to its #ref or to a position; any other is
     * loaded.
     */
    private void show(URL url, String postData, Point position) {
        if (postData == null && frameset == null && currentUrl != null && BrowserTools.sameOrigin(url, currentUrl)
                && (url.getRef() != null || position != null)) {
            currentUrl = url;
            if (this == top)
                bean.locationChanged(url);
            if (position != null) {
                documentFrame.setScrollPosition(position.x, position.y);
            } else {
                // the layout thread scrolls to the anchor when it reports the layout again
                documentFrame.setAnchor(url);
                documentFrame.doLayout();
            }
            return;
        }
        loadDocument(url, postData, position);
    }

    /**
     * Loads a document, scrolled to position once it is long enough when position is not null.
     */
    void loadDocument(URL url, String postData, Point position) {
        clearFrames();
        currentUrl = url;
        documentBase = url;
        if (this == top) {
            bean.locationChanged(url);
            bean.setDocumentTitle("");
        }
        documentFrame.clearDocument();
        showStatus("Opening " + url);
        progressShown = true;
        documentFrame.htmlAppend(url, postData);
        documentFrame.setPendingScroll(position);
        // a new document makes the last layout invalid, so htmlWait waits for the new one
        documentFrame.doLayout();
    }

    /**
     * Shows HTML given as text, as a document without a URL.
     */
    void showText(String html) {
        documentFrame.htmlAppend(new StringReader(html), "text/html", html.length());
        documentFrame.htmlEnd();
        documentFrame.doLayout();
    }

    void clearDocument() {
        clearFrames();
        documentFrame.clearDocument();
    }

    /**
     * Waits until this frame's document, and those of its frames, are loaded and laid out.
     */
    void htmlWait() {
        documentFrame.htmlWait(true);
        for (int i = 0; i < frames.size(); i++)
            ((FrameInfo)frames.elementAt(i)).htmlWait();
    }

    void htmlInterrupt() {
        documentFrame.htmlInterrupt();
        for (int i = 0; i < frames.size(); i++)
            ((FrameInfo)frames.elementAt(i)).htmlInterrupt();
    }

    /**
     * Drops the frameset of the document shown, stopping its frames' documents.
     */
    private void clearFrames() {
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = (FrameInfo)frames.elementAt(i);
            frame.clearFrames();
            frame.documentFrame.clearDocument();
        }
        frames.removeAllElements();
        framesets.removeAllElements();
        if (frameset != null) {
            remove(frameset);
            add(documentFrame, BorderLayout.CENTER);
            frameset = null;
            revalidate();
            repaint();
        }
    }

    /**
     * Starts a frameset: kinds of sizes are 0 pixels, 1 percent, 2 relative (*).
     */
    void startFrameset(int[] colSizes, int[] colTypes, int[] rowSizes, int[] rowTypes) {
        Frameset set = new Frameset(colSizes, colTypes, rowSizes, rowTypes);
        if (framesets.empty()) {
            remove(documentFrame);
            add(set, BorderLayout.CENTER);
            frameset = set;
        } else {
            ((Frameset)framesets.peek()).add(set);
        }
        framesets.push(set);
        revalidate();
    }

    /**
     * Adds a frame to the frameset being declared, and loads its document. Scrolling is 0 auto, 1
     * yes, 2 no; a negative margin takes the default.
     */
    void addFrame(String src, String name, int marginWidth, int marginHeight, int scrolling) {
        if (framesets.empty())
            return;
        if (name == null)
            name = getName() + "/" + frames.size();
        FrameInfo frame = new FrameInfo(null, this, name, marginWidth >= 0 ? marginWidth : MARGIN,
            marginHeight >= 0 ? marginHeight : MARGIN, scrolling);
        ((Frameset)framesets.peek()).add(frame);
        frames.addElement(frame);
        revalidate();
        FrameHistory restored = top.restoring == null ? null : (FrameHistory)top.restoring.get(name);
        try {
            frame.initialUrl = new URL(documentBase, src);
            if (restored != null)
                frame.loadDocument(new URL(restored.url), null, restored.position);
            else
                frame.loadDocument(frame.initialUrl, null, null);
        } catch (MalformedURLException e) {
            showStatus("Cannot open " + src + ": " + e.getMessage());
        }
    }

    /**
     * Ends the frameset being declared.
     */
    void endFrameset() {
        if (!framesets.empty())
            framesets.pop();
    }

    /**
     * Loading progress; -1, -1 when loading stopped.
     */
    void showProgress(int position, int total) {
        boolean loading = position >= 0 && (total < 0 || position < total);
        if (!loading && !progressShown)
            return;
        String progress = position < 0 ? "" : !loading ? "Document done"
            : total > 0 ? "Loading " + position * 100 / total + "%" : "Loading " + position + " characters";
        showStatus(progress);
        progressShown = loading;
    }

    /**
     * Records a document opened in a frame, dropping the entries ahead.
     */
    private void addHistory(URL url, FrameInfo frame) {
        savePosition();
        history.setSize(historyIndex + 1);
        history.addElement(new FrameHistory(url.toString(), frame.getName(), null));
        historyIndex = history.size() - 1;
        if (frame == this)
            topEntry = historyIndex;
        restoring = null;
    }

    /**
     * Keeps the scroll position of the current entry's frame in that entry.
     */
    private void savePosition() {
        if (historyIndex < 0)
            return;
        FrameHistory entry = (FrameHistory)history.elementAt(historyIndex);
        FrameInfo frame = findFrame(entry.name);
        if (frame != null)
            entry.position = frame.documentFrame.getScrollPosition();
    }

    void goBack() {
        goTo(historyIndex - 1, false);
    }

    void goForward() {
        goTo(historyIndex + 1, false);
    }

    /**
     * Loads the documents shown again from their servers.
     */
    void reload() {
        discardAll();
        goTo(historyIndex, true);
    }

    private void discardAll() {
        if (currentUrl != null)
            ProcessURL.cache.discard(currentUrl.toString());
        for (int i = 0; i < frames.size(); i++)
            ((FrameInfo)frames.elementAt(i)).discardAll();
    }

    /**
     * Brings back the state after history entry k: the top document of the last top entry up to
     * k, and in its frames the last document each was given after it.
     */
    private void goTo(int k, boolean reload) {
        if (k < 0 || k >= history.size())
            return;
        savePosition();
        historyIndex = k;
        int t = k;
        while (t > 0 && !getName().equals(((FrameHistory)history.elementAt(t)).name))
            t--;
        Hashtable state = new Hashtable();
        for (int i = t + 1; i <= k; i++) {
            FrameHistory entry = (FrameHistory)history.elementAt(i);
            state.put(entry.name, entry);
        }
        FrameHistory topRecord = (FrameHistory)history.elementAt(t);
        try {
            if (reload || t != topEntry) {
                topEntry = t;
                restoring = state;
                if (reload)
                    loadDocument(new URL(topRecord.url), null, topRecord.position);
                else
                    show(new URL(topRecord.url), null, topRecord.position);
            } else {
                restoreFrames(state);
            }
        } catch (MalformedURLException e) {
            showStatus("Cannot open " + topRecord.url);
        }
    }

    private void restoreFrames(Hashtable state) throws MalformedURLException {
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = (FrameInfo)frames.elementAt(i);
            FrameHistory entry = (FrameHistory)state.get(frame.getName());
            URL url = entry != null ? new URL(entry.url) : frame.initialUrl;
            if (!url.equals(frame.currentUrl))
                frame.show(url, null, entry != null ? entry.position : null);
            else
                frame.restoreFrames(state);
        }
    }

    /**
     * A FRAMESET: its frames and nested framesets in a grid, row by row.
     */
    private static final class Frameset extends JPanel implements LayoutManager {

        private int[] colSizes, colTypes, rowSizes, rowTypes;

        Frameset(int[] colSizes, int[] colTypes, int[] rowSizes, int[] rowTypes) {
            this.colSizes = colSizes;
            this.colTypes = colTypes;
            this.rowSizes = rowSizes;
            this.rowTypes = rowTypes;
            setLayout(this);
        }

        public void layoutContainer(Container container) {
            int[] x = divide(getWidth(), colSizes, colTypes);
            int[] y = divide(getHeight(), rowSizes, rowTypes);
            Component[] components = getComponents();
            for (int i = 0; i < components.length; i++) {
                int col = i % colSizes.length;
                int row = i / colSizes.length;
                if (row < rowSizes.length)
                    components[i].setBounds(x[col], y[row], x[col + 1] - x[col], y[row + 1] - y[row]);
                else
                    components[i].setBounds(0, 0, 0, 0);
            }
        }

        /**
         * The edges of the tracks: pixels and percents first, then the relative ones share what
         * is left; the last track ends at the total.
         */
        static int[] divide(int total, int[] sizes, int[] kinds) {
            int[] edges = new int[sizes.length + 1];
            int fixed = 0, shares = 0;
            for (int i = 0; i < sizes.length; i++) {
                if (kinds[i] == 2)
                    shares += sizes[i];
                else
                    fixed += kinds[i] == 1 ? total * sizes[i] / 100 : sizes[i];
            }
            for (int i = 0; i < sizes.length; i++) {
                int size = kinds[i] == 2 ? Math.max(total - fixed, 0) * sizes[i] / shares
                    : kinds[i] == 1 ? total * sizes[i] / 100 : sizes[i];
                edges[i + 1] = Math.min(edges[i] + size, total);
            }
            edges[sizes.length] = total;
            return edges;
        }

        public void addLayoutComponent(String name, Component component) {
        }

        public void removeLayoutComponent(Component component) {
        }

        public Dimension preferredLayoutSize(Container container) {
            return new Dimension(0, 0);
        }

        public Dimension minimumLayoutSize(Container container) {
            return new Dimension(0, 0);
        }
    }
}
