/*
 * Holds one parsed document as a singly linked chain of boxes, lays it out through a VisDocument,
 * and paints it with scrolling, a tiled background and embedded child components. Loading runs
 * through loadUrl or parse, which clear the loaded flag while the Parser feeds boxes back through
 * addBox and setBoxTable. setLoaded(true, ...) then wakes threads blocked in htmlWait or on the
 * VisDocument monitor. The scroll offset (shownX/shownY) turns document coordinates into viewport
 * coordinates for painting, component placement and mouse hit-testing. initialize and release must
 * alternate; their guard flags make any repeated call return without doing anything.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

/**
 * The panel registers itself as its own mouse and mouse-motion listener, and its layout manager is
 * null so embedded components keep the positions set by addComponent and updateComponents.
 */
class DocContainer extends JPanel implements MouseListener, MouseMotionListener {
    //
    // Document States
    //
    private boolean initialized = false;
    /**
     * Starts true so the first initialize call proceeds; together with initialized it lets
     * initialize run only after release (or at start) and release only after initialize.
     */
    private boolean stopped = true;

    //
    // Layout and Drawing variables
    //
    private Box scanBox;
    /**
     * Box of the last search match; its hashCode is handed to the caller as the token that lets
     * the next search continue after it.
     */
    private Box searchBox;
    /**
     * Set by loadUrl and started right away only if the panel is visible, otherwise from
     * addNotify; release and htmlInterrupt stop it and clear it.
     */
    private ProcessURL urlLoader;
    
    private Parser parser;
    private FontInfo fi;
    private Image backgroundImage;
    /**
     * Becomes true only after imageUpdate sees ALLBITS and tileImage returns an image; until then
     * paintBackground fills with the background colour.
     */
    private boolean backgroundReady = false;

    /**
     * Both colours are recomputed by setBackground from the brightness of the new background.
     */
    private Color invertedColor = Color.white;
    private Color normalColor = Color.black;

    /**
     * Top-level chain, walked with next(); boxes added while a table is open go into that table
     * and are not counted in boxCount.
     */
    private Box firstBox;
    private Box lastBox;
    private int boxCount;
    
    /**
     * Searched in order by findImageMap, which compares resolved URLs.
     */
    private Vector imageMaps;
    
    private MediaTracker mediaTracker;
    /**
     * Images kept so release can remove them from the tracker and flush them.
     */
    private Vector loadedImages;
    /**
     * positionedBoxes and embeddedComponents are parallel: the component at index i is placed from
     * the box at index i, and addComponent always appends to both.
     */
    private Vector positionedBoxes;
    private Vector embeddedComponents;
    
    /**
     * Link box under the pointer that was last announced, so the enter and leave events fire once
     * per change rather than on every move.
     */
    private Box linkBox;
    private VisDocument visDocument;

    //
    // Other References
    //
    private DocumentFrame documentFrame;
    private FrameInfo frameInfo;

    //
    // Drawing variables
    //
    private int targetX;
    /**
     * targetX/targetY is the requested scroll offset and shownX/shownY the one the screen shows;
     * paintComponent scrolls the pixels whenever the two differ.
     */
    private int targetY;
    private int shownX;
    private int shownY;
    // -10000 marks that no scroll-drag is in progress
    private int dragX = -10000;
    private int dragY;
    /**
     * Set by repaintBox so the next paintComponent can redraw just that box when the clip matches
     * it exactly.
     */
    private Box repaintBox;
    private boolean optimizedDrawing = true;
    
    /**
     * Holds the tables that enclose the current one, so closing a nested table returns to its
     * parent.
     */
    private Stack boxTableStack;
    private BoxTable currentTable;
    private Box lastAdded;

    //
    // Cursors
    //
    private Cursor linkCursor;
    private Cursor defaultCursor;
    private Cursor waitCursor;
    private Cursor currentCursor;
    
    //
    // Loading state
    //
    private boolean loaded = false;
    /**
     * Monitor that htmlWait waits on and setLoaded notifies.
     */
    private Object loadLock = new Object();

    /**
     * Font info comes from frameInfo once here; initialize then builds the per-document state,
     * which it does because stopped starts true.
     */
    DocContainer(FrameInfo frameInfo, DocumentFrame docFrame) {
	setOpaque(true);
        setLayout(null);

        this.frameInfo = frameInfo;
        this.documentFrame = docFrame;

        this.fi = frameInfo.getFontInfo();

        this.linkCursor = new Cursor(Cursor.HAND_CURSOR);
        this.defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        this.currentCursor = defaultCursor;
        
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        
        initialize();
    }
    
    /**
     * Resets the box chain and every per-document collection, then builds a fresh Parser and
     * VisDocument with the frame's margins.
     */
    void initialize() {
        if (initialized || !stopped) return;
        initialized = true;
        stopped = false;
        
        firstBox = null;
        lastBox = null;
        boxCount = 0;
        lastAdded = null;
        linkBox = null;
        backgroundImage = null;
        backgroundReady = false;
        
        imageMaps = new Vector();
        boxTableStack = new Stack();
        currentTable = null;
        positionedBoxes = new Vector();
        embeddedComponents = new Vector();
        mediaTracker = new MediaTracker(this);
        loadedImages = new Vector();

        targetX = shownX = targetY = shownY = 0;

        parser = new Parser(frameInfo, this);
        visDocument = new VisDocument(documentFrame, 
                                        frameInfo.getMarginX(), 
                                        frameInfo.getMarginY());
	urlLoader = null;

	// An empty document counts as loaded, so htmlWait does not block before any load starts;
	// active boxes are not shown.
	setLoaded(true, false);
    }
    
    /**
     * Undoes initialize: flushes the background and tracked images, stops any loader, clears the
     * layout, wakes waiters, halts the parser, hides active boxes and removes every child
     * component.
     */
    void release() {
        if (!initialized || stopped) return;
        initialized = false;
        stopped = true;
        
        if (backgroundImage != null && backgroundReady) {
            backgroundReady = false;
	    backgroundImage.flush();
        }
	
	Image image;
	for (int i = 0; i < loadedImages.size(); i++) {
	    image = (Image)loadedImages.elementAt(i);
	    mediaTracker.removeImage(image);
	    image.flush();
	}
	loadedImages.removeAllElements();
	
	if (urlLoader != null) {
	    urlLoader.stop();
	    urlLoader = null;
        }

        visDocument.clear();
	
	// Wakes any thread blocked in htmlWait or on visDocument, since no load will finish for this
	// document.
	setLoaded(true, false);
	
	parser.halt();
	Box nextBox = firstBox;
	while (nextBox != null) {
	    // Only the top-level chain is walked here and in the other ActiveBox loops.
	    if (nextBox instanceof ActiveBox) ((ActiveBox)nextBox).activeHide();
	    nextBox = nextBox.next();
	}
        removeAll();
    }
    
    /**
     * Returns once the loaded flag is set; with all true it then also waits on the MediaTracker
     * for every image added by trackImage, including the background. Interrupts are ignored.
     */
    void htmlWait(boolean all) {
	// Loops to recheck after every wake-up. setLoaded(true, ...) notifies loadLock; the check is
	// made holding it, so the notify can't fall between the check and the wait.
	synchronized (loadLock) {
	    while (!isLoaded()) {
	        try {
	    	    loadLock.wait();
	        } catch (InterruptedException e) {
	        }
	    }
	}
	if (all) {
	    try {
		mediaTracker.waitForAll();
	    } catch (InterruptedException e){}
	}
    }

    /**
     * Clears the loaded flag, reads the charset from the content type and hands the stream to the
     * parser, then lays out the result; contentType must not be null.
     */
    void parse(Reader reader, String contentType, int expectedLength) {
        try {
	    setLoaded(false, false);
		
	    // The ';' is turned into a space so a type such as "text/html; charset=UTF-8" can be read
	    // like a tag with a charset parameter.
	    Tag tag = new Tag(contentType.replace(';', ' '));
	    String encoding = tag.getParam("charset");
	    parser.parseStream(reader, contentType, null, expectedLength, encoding);
        } catch (IOException e) {
	    // Only an IOException sets the loaded flag back here; otherwise it stays false until a
	    // later setLoaded(true, ...) call.
	    setLoaded(true, false);
	}
        
	visDocument.relayout();
	doLayout();
    }
    
    /**
     * Clears the loaded flag and shows the wait cursor until setLoaded(true, ...) restores the
     * default; post_data is passed on to the loader unchanged.
     */
    void loadUrl(URL url, String post_data) {
	setLoaded(false, false);
	
	currentCursor = waitCursor;
	if (getCursor() != currentCursor)
            setCursor(currentCursor);
        
	urlLoader = new ProcessURL(frameInfo, this, parser, url, post_data);
        
	if (isVisible())
	    urlLoader.start();
    }

    /**
     * Stops any loader, drops the parser's pending input, marks the document loaded (waking
     * waiters) and asks every top-level active box to interrupt.
     */
    void htmlInterrupt() {
	if (urlLoader != null) {
	    urlLoader.stop();
	    urlLoader = null;
	}
	parser.clearInputReady();
    
	setLoaded(true, false);
        
	Box nextBox = firstBox;
	while(nextBox != null) {
	    if (nextBox instanceof ActiveBox) ((ActiveBox)nextBox).activeInterrupt();
	    nextBox = nextBox.next();
	}
    }
    
    boolean isLoaded() {
	return loaded;
    }
    
    /**
     * With status false only the flag changes. With true it restores the default cursor and
     * notifies both visDocument's monitor and loadLock; startActive also calls activeShow on each
     * top-level active box.
     */
    void setLoaded(boolean status, boolean startActive) {
        loaded = status;
	if (loaded) {
	    Box nextBox;
	    currentCursor = defaultCursor;
	    if (this.getCursor() != currentCursor) 
                this.setCursor(currentCursor);
	    synchronized(visDocument) {
		visDocument.notifyAll();
	    }
	    synchronized(loadLock) {
		loadLock.notifyAll();
	    }
	    if (startActive) {
	        nextBox = firstBox;
	        while (nextBox != null) {
	            if (nextBox instanceof ActiveBox) ((ActiveBox)nextBox).activeShow();
	            nextBox = nextBox.next();
	        }
            }
        }
    }

    public void addNotify() {
	super.addNotify();

	// Drawing counts as optimized only if this panel and every layered pane above it report
	// optimized drawing; bit 1 of Document.DISABLE_FLAGS turns it off.
	if ((Document.DISABLE_FLAGS & 1) == 0) {
	    optimizedDrawing = true; 
	    JComponent awtChain = this;
	    while (awtChain != null) {
	        optimizedDrawing = optimizedDrawing & awtChain.isOptimizedDrawingEnabled();
    		awtChain = JLayeredPane.getLayeredPaneAbove(awtChain);
	    }
        } else {
    	    optimizedDrawing = false;
        }

	// Starts a loader that loadUrl created while the panel was not yet visible.
	if (urlLoader != null)
	    urlLoader.start();
    }

    /**
     * A non-null table pushes the current one (possibly null) and becomes current; null pops back
     * to the enclosing table. Opening A then B leaves [null, A] on the stack with B current; two
     * closes return to A and then to null. An unmatched close with an empty stack also gives null.
     */
    void setBoxTable(BoxTable newBoxTable) {
	if (newBoxTable == null) {
	    if (!boxTableStack.empty()) {
		currentTable = (BoxTable)boxTableStack.pop();
	    } else {
		currentTable = null;
	    }
	} else {
	    boxTableStack.push(currentTable);
	    currentTable = newBoxTable;
	}
    }
    
    BoxTable getBoxTable() {
	return currentTable;
    }

    /**
     * Goes into the open table if there is one, otherwise onto the top-level chain. The first
     * top-level box triggers layout at once when visible; later adds notify visDocument's waiters
     * whenever bit 0x100 of the count is set, so on every add with counts 256 to 511, 768 to 1023
     * and so on.
     */
    void addBox(Box newBox) {
	if (currentTable != null) {
	    currentTable.addContent(newBox);
        } else {
	    if (firstBox == null) {
		lastBox = newBox;
		firstBox = newBox;
		boxCount = 1;
		
		if (isVisible()) {
		    visDocument.relayout();
		    doLayout();
		}
	    } else {
		lastBox.setNext(newBox);
		lastBox = newBox;
		boxCount++;
		
		if ((boxCount & 0x0100) == 0x0100) {
		    synchronized (visDocument) {
			visDocument.notifyAll();
		    }
		}
	    }
	}
	// Recorded in both cases, so callers can reach a box that went into a table.
	lastAdded = newBox;
    }
    
    Box getLastAdded() {
	return lastAdded;
    }
    
    /**
     * Null components are ignored. The position is the box's document position minus the scroll
     * offset, so a box at y 500 viewed at scroll y 300 puts its component at y 200.
     */
    void addComponent(Box componentBox, Component component) {
        if (component != null) {
	    this.add(component);
	    positionedBoxes.addElement(componentBox);
	    embeddedComponents.addElement(component);
	    component.setLocation(componentBox.getLocation().x - shownX,
			      componentBox.getLocation().y - shownY);
	}
    }
    
    /**
     * The map name becomes the fragment of the document base URL; a malformed URL yields null and
     * no map is registered.
     */
    ImageMap createImageMap(String mapName) {
	try {
	    URL mapUrl = new URL(getDocumentBase(), "#" + mapName);
	    ImageMap imageMap = new ImageMap(mapUrl);
	    imageMaps.addElement(imageMap);
	    return imageMap;
        } catch (MalformedURLException e){}
	return null;
    }
    
    /**
     * The name is resolved against the document base as given, so a "#m" reference finds a map
     * created with the name "m". The first map with an equal URL wins; none or a malformed URL
     * gives null.
     */
    ImageMap findImageMap(String mapName) {
	URL mapUrl;
	try {
	    mapUrl = new URL(getDocumentBase(), mapName);	
        } catch (MalformedURLException e) {
	    return null;
	}
	
	int imCount = imageMaps.size();
	ImageMap imageMap = null;
	for (int i = 0; i < imCount; i++) {
	    imageMap = (ImageMap)imageMaps.elementAt(i);
	    if (mapUrl.equals(imageMap.getUrl())) {
		break;
	    }
	    // Cleared on each miss so a loop that finds nothing returns null.
	    imageMap = null;
	}
	return imageMap;
    }
    
    /**
     * The image is tracked, so htmlWait(true) waits for it and release flushes it, and prepared
     * with this panel as observer so imageUpdate sees its progress; any exception leaves no
     * background.
     */
    void loadBackgroundImage(String backgroundUrl) {
	try {
	    URL bgUrl = new URL(getDocumentBase(), backgroundUrl);
	    backgroundImage = new BrowserURLLoader(bgUrl).getImage();
	    backgroundReady = false;
	    trackImage(backgroundImage);
	    this.prepareImage(backgroundImage, this);
        } catch (Exception e) {
	    backgroundImage = null;}
    }
    
    Image getBackgroundImage() {
	return backgroundImage;
    }

    /**
     * Every image uses MediaTracker ID 0, so waitForAll covers them together.
     */
    void trackImage(Image anImage) {
	loadedImages.addElement(anImage);
	mediaTracker.addImage(anImage, 0);
    }

    void relayout() {
	visDocument.relayout();
	doLayout();
    }
    
    // Synchronized: a caller that read firstBox before the parser set it asks for layout before the
    // parser does, not after.
    public synchronized void doLayout() {
	super.doLayout();
	int clientWidth = documentFrame.getViewportSize().width;
	visDocument.doLayout(firstBox, boxCount, clientWidth, clientWidth);
    }
    
    boolean isLayoutPending() {
	return visDocument.isPending();
    }

    Dimension getContentSize() {
	return new Dimension(visDocument.getSize());
    }
    
    URL getDocumentBase() {
	return frameInfo.getDocumentBase();
    }
    
    Font getFont(int fontStyle) {
	return fi.getFontAt(fontStyle);
    }
    
    public FontMetrics getFontMetrics(int fontStyle) {
	return fi.getFontMetrics(fontStyle);
    }
    
    Color getInvertedColor() {
	return invertedColor;
    }
    
    Color getNormalColor() {
	return normalColor;
    }

    /**
     * Null if the URL names another file or has no fragment; (0,0) if no box has the anchor;
     * otherwise the document position of the first top-level box whose findAnchor returns a match.
     */
    Point getAnchorPosition(URL jumpUrl) {
	if (!jumpUrl.sameFile(this.getDocumentBase()))
	    return null;

	String reference = jumpUrl.getRef();
	if (reference == null)
	    return null;

	Box anchorBox = null;
	Box nextAnchor = firstBox;
	while (nextAnchor != null && anchorBox == null) {
	    anchorBox = nextAnchor.findAnchor(reference);
	    nextAnchor = nextAnchor.next();
	}
	
	if (anchorBox == null) {
	    return new Point(0,0);
        }
	
	return anchorBox.getLocation();
    }
    
    /**
     * Moves each embedded component to its box position minus the scroll offset, then marks the
     * components and this panel completely clean in the RepaintManager; it returns if no
     * RepaintManager is available.
     */
    void updateComponents() {
	RepaintManager repaintManager = RepaintManager.currentManager(this); 
	if (repaintManager == null || positionedBoxes == null)
	    return;
	
	int componentCount = positionedBoxes.size();
	Component component;
	Box componentBox;
	for (int i = 0; i < componentCount; i++) {
	    componentBox = (Box)positionedBoxes.elementAt(i);
	    component = (Component)embeddedComponents.elementAt(i);
	
	    component.setLocation(componentBox.getLocation().x - shownX,
	                         componentBox.getLocation().y - shownY);
            if (component instanceof JComponent) 
                repaintManager.markCompletelyClean((JComponent)component);
	}
	if (componentCount > 0) 
            repaintManager.markCompletelyClean(this);
    }

    Point getScrollPosition() {
	return new Point(shownX, shownY);
    }
    
    /**
     * Components are repositioned before every full repaint so they follow the current scroll
     * offset.
     */
    public void repaint() {
	updateComponents();
	super.repaint();
    }

    /**
     * Does nothing while the frame is frozen, apart from dropping a pending single-box repaint.
     * Otherwise it sets both shown and target to the new offset, moves components and repaints the
     * whole viewport.
     */
    void scrollTo(int newX, int newY) {
	// The next paint must not take the single-box path, since the whole view is about to change.
	repaintBox = null;
	
	if (documentFrame.isFrozen()) {
	    return;
        }
	
	if (shownX != newX || shownY != newY) {
	    targetX = newX;
	    targetY = newY;

	    int clientWidth = documentFrame.getViewportSize().width;
	    int clientHeight = documentFrame.getViewportSize().height;
            
	    Rectangle scrollArea = new Rectangle(0, 0, clientWidth, clientHeight);
	    Rectangle totalArea = new Rectangle(scrollArea);
            
	    if (targetY != shownY) {
	        if (targetY > shownY) { // Scroll Down
		    int scrollY = targetY - shownY;
		    if (scrollY < clientHeight) {
		        scrollArea = new Rectangle(0, clientHeight - scrollY, clientWidth, scrollY);
                    }
                } else { // Scroll Up
		    int scrollY = shownY - targetY;
		    if (scrollY < clientHeight) {
		        scrollArea = new Rectangle(0, 0, clientWidth, scrollY);
		    }
	        }
	    } else if (targetX != shownX) {
	        if (targetX > shownX) { // Scroll Right
		    int scrollX = targetX - shownX;
		    if (scrollX < clientWidth){
		        scrollArea = new Rectangle(clientWidth - scrollX, 0, scrollX, clientHeight);
		    }
                } else { // Scroll Left
		    int scrollX = shownX - targetX;
		    if (scrollX < clientWidth) {
		        scrollArea = new Rectangle(0, 0, scrollX, clientHeight);
		    }
                }
	    }

	    shownX = targetX;
	    shownY = targetY;
            
	    updateComponents();
            
	    repaint(totalArea);
	}
    }
  
    /**
     * Sets shown and target together, so paintComponent copies no pixels and redraws the view; the
     * scroll bars are then brought in line.
     */
    void jumpTo(int newX, int newY) { 
	if (documentFrame.isFrozen()) 
	    return;

	shownX = newX;
	targetX = newX;
	shownY = newY;
	targetY = newY;

	updateComponents();
	repaint();
	frameInfo.updateScrollBars();
    }

    /**
     * The single-box path runs only when the clip equals the pending box's viewport rectangle; a
     * frozen frame paints everything. Otherwise, if target differs from shown, vertical scrolling
     * is handled first and horizontal only when y already matches.
     */
    public void paintComponent(Graphics g) {
	if (repaintBox != null) {
	    Box box = repaintBox;
	    Point point = box.getLocation();
	    Dimension boxSize = box.getSize();
	    int boxX = point.x - shownX;
	    int boxY = point.y - shownY;

	    Rectangle clipRect = g.getClipBounds();
	    // Any other clip means the request was merged with other damage or came from elsewhere, so
	    // the pending box is dropped and the full paint runs.
	    if (clipRect.x == boxX && clipRect.y == boxY && clipRect.width == boxSize.width && clipRect.height == boxSize.height) {
		Graphics box_g = g.create();
		box_g.clipRect(boxX, boxY, boxSize.width, boxSize.height);
		paintBackground(box_g);
		box_g.translate(boxX, boxY);
		box.paint(box_g);
		box_g.dispose();
		repaintBox = null;
		return;
	    } else {
		repaintBox = null;
            }
	}

	boolean scrolling = false;
	if (documentFrame.isFrozen()) {
	    paintBackground(g);
	    visDocument.paint(g, shownX, shownY);
	    return;
	}

	int clientWidth = documentFrame.getViewportSize().width;
	int clientHeight = documentFrame.getViewportSize().height;
	
	// Example: viewport height 400, shown 100, target 130, so scrollY is 30: rows 30 to 399 are
	// copied up by 30 and painting is clipped to the strip from 370 to 399. A jump of 400 or more
	// copies nothing and repaints the whole clip.
	if (targetY != shownY) {
	    if (targetY > shownY) { // Scroll Down
		int scrollY = targetY - shownY;
		if (scrollY < clientHeight) {
		    g.copyArea(0, scrollY, clientWidth, clientHeight - scrollY, 0, -scrollY);
		    g.setClip(new Rectangle(0, clientHeight - scrollY, clientWidth, scrollY));
		}
	    } else { // Scroll Up
		int scrollY = shownY - targetY;
		if (scrollY < clientHeight) {
		    g.copyArea(0, 0, clientWidth, clientHeight - scrollY, 0, scrollY);
		    g.setClip(new Rectangle(0, 0, clientWidth, scrollY));
		}
	    }
	    shownY = targetY;
	    scrolling = true;
	} else if (targetX != shownX) {
	    if (targetX > shownX) { // Scroll Right
		int scrollX = targetX - shownX;
		if (scrollX < clientWidth) {
		    g.copyArea(scrollX, 0, clientWidth - scrollX, clientHeight, -scrollX, 0);
		    g.setClip(new Rectangle(clientWidth - scrollX, 0, scrollX, clientHeight));
		}
	    } else { // Scroll Left
		int scrollX = shownX - targetX;
		if (scrollX < clientWidth) {
		    g.copyArea(0, 0, clientWidth - scrollX, clientHeight, scrollX, 0);
		    g.setClip(new Rectangle(0, 0, scrollX, clientHeight));
		}
	    }
	    shownX = targetX;
	    scrolling = true;
	}
	paintBackground(g);
	visDocument.paint(g, shownX, shownY);
	// Scroll bars are updated only after a pixel scroll, so they follow the new offset.
	if (scrolling) {
	    frameInfo.updateScrollBars();
        }
    }

    /**
     * With a ready image, tiling starts at a point aligned to the document origin so tiles stay
     * fixed to the content while scrolling. With iw 64, shownX 100 and clip x 10, (110 % 64) is
     * 46, so startX is -36, document x 64. Without a ready image it fills the clip with the
     * background colour.
     */
    private void paintBackground(Graphics g) {
	Rectangle clipRect = g.getClipBounds();
	if (backgroundImage != null && backgroundReady) {
	    int iw = backgroundImage.getWidth(this);
	    int ih = backgroundImage.getHeight(this);
            
	    int startX = clipRect.x - (shownX + clipRect.x) % iw;
	    int startY = clipRect.y - (shownY + clipRect.y) % ih;
            
	    int endX = clipRect.x + clipRect.width;
	    int endY = clipRect.y + clipRect.height;
            
	    for (int y = startY; y < endY; y += ih) {
	        for (int x = startX; x < endX; x += iw)
		    g.drawImage(backgroundImage, x, y, this.getBackground(), this);
             }
        } else {
	    if (clipRect != null) {
		g.setColor(getBackground());
		g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            }
        }
    }

    /**
     * When the background image completes, it is replaced by its tiled version and the panel
     * repaints. Returning false on error, abort or completion tells AWT this observer needs no
     * more updates for that image.
     */
    public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height) {
	if (image == backgroundImage && (infoFlags & ImageObserver.ALLBITS) != 0) {
	    backgroundImage = tileImage(image);
	    if (backgroundImage != null) {
		backgroundReady = true;
            }
	    repaint();
	}
	if ((infoFlags & (ImageObserver.ERROR | ImageObserver.ABORT | ImageObserver.ALLBITS)) != 0) {
	    return false;
        }
	return true;
    }

    /**
     * Images with both sides over 64 are returned unchanged and unknown sizes give null, which
     * leaves backgroundReady false. Otherwise any side under 64 is repeated until it reaches at
     * least 64: a 10x100 image gives 1 + 63/10 = 7 tiles across, so 70x100; a 64x20 image gives 4
     * rows, 64x80. The original is flushed after copying.
     */
    private Image tileImage(Image image) {
	int horiz_tiles = 1;
	int vert_tiles = 1;

	int img_width = image.getWidth(null);
	int img_height = image.getHeight(null);

	if (img_width > 0 && img_height > 0) {
	    if (img_width <= 64 || img_height <= 64) {
		if (img_width < 64) 
                    horiz_tiles += (64 - 1) / img_width;
		if (img_height < 64) 
                    vert_tiles += (64 - 1) / img_height;
	    } else {
		return image;
            }
	} else {
	    return null;
        }

	Image new_bg = this.createImage(img_width * horiz_tiles, img_height * vert_tiles);
	Graphics new_bg_g = new_bg.getGraphics();
	for (int i = 0; i < vert_tiles; i++) {
	    for (int j = 0; j < horiz_tiles; j++) {
		new_bg_g.drawImage(image, j * img_width, i * img_height, null);
	    }
	}
	new_bg_g.dispose();
	image.flush();

	return new_bg;
    }

    /**
     * Asks for a repaint of the box's viewport rectangle only when it overlaps the viewport, and
     * remembers the box for the single-box path in paintComponent; a NullPointerException is
     * swallowed, so the call then does nothing.
     */
    void repaintBox(Box box) {
        try {
	    if (!isVisible()) return;
	
	    Point point = box.getLocation();
	    Dimension size = box.getSize();
	    int x_pos = point.x - shownX;
	    int y_pos = point.y - shownY;
	
	    if (x_pos < documentFrame.getViewportSize().width &&
	        y_pos < documentFrame.getViewportSize().height &&
	        x_pos + size.width > 0 && y_pos + size.height > 0) {
	    
	        repaintBox = box;
	        if (optimizedDrawing) {
	            repaint(x_pos, y_pos, size.width, size.height);
                } else {
	    	    repaint(x_pos, y_pos, size.width, size.height);
                }
	    }
        } catch (NullPointerException e) {
        } 
    }
    
    /**
     * The background counts as light when its brightest channel is above 0x80 (128): (200, 50, 50)
     * gives black normal text, while (128, 128, 128) counts as dark and gives white.
     */
    public void setBackground(Color background) {
	super.setBackground(background);
	int red = background.getRed();
	int green = background.getGreen();
	int blue = background.getBlue();
	
	if (Math.max(Math.max(red, green), blue) > 0x80) {
	    invertedColor = Color.white;
	    normalColor = Color.black;
        } else {	
	    invertedColor = Color.black;
	    normalColor = Color.white;
        }
    }
    
    /**
     * Returns a y position between minBreak and minBreak + breakRange that falls on a line bottom.
     * Boxes are walked from scanBox; a line ends when x moves left, and that line's lowest bottom
     * becomes the best break so far. The walk stops at a table row boundary inside the range or
     * once the best break is past the middle of the range. scanBox keeps the stopping point for
     * the next call; minBreak 0 restarts from firstBox.
     */
    int findBreak(int minBreak, int breakRange) {
	if (minBreak == 0 || scanBox == null) 
            scanBox = firstBox;

	int targetBreak = minBreak + breakRange;
	int currentBreak = minBreak;
	int candidateBreak = -1;
	int lastX = -1;
	
	Box nextBox = scanBox;
	Point nextPosition;
	Dimension nextSize;
	while (nextBox != null) {
	    nextPosition = nextBox.getLocation();
	    nextSize = nextBox.getSize();
	    
	    // x moving left means a new line began, so the finished line's bottom becomes the break if
	    // it is lower than the current one.
	    if (lastX > nextPosition.x) {
	        if (candidateBreak > currentBreak) 
	            currentBreak = candidateBreak;
	        candidateBreak = -1;
	    }
	    if (nextPosition.y + nextSize.height > candidateBreak || candidateBreak < 0) {
	        candidateBreak = nextPosition.y + nextSize.height;
	        // The first box seeds currentBreak so there is always a candidate.
	        if (currentBreak == minBreak) currentBreak = candidateBreak;
	    }
	    if (candidateBreak > targetBreak) {
	        if (nextBox instanceof BoxTable) {
	    	    int tableBreak = ((BoxTable)nextBox).rowAt(targetBreak);
	    	    if (tableBreak > minBreak && tableBreak < targetBreak) {
		        currentBreak = tableBreak;
		        break;
	    	    }
	        }
	        // With minBreak 0 and range 100, a break at 60 is taken once a line passes 100, while
	        // one at 40 is not, so scanning continues.
	        if (currentBreak > minBreak + breakRange / 2) 
	            break;
	    }
	    lastX = nextPosition.x;
	    nextBox = nextBox.next();
	}
	scanBox = nextBox;

	// If the chain ran out or no break fits, the full range is used: minBreak 0 and range 100
	// return 100.
	if (nextBox == null || currentBreak < 0 || currentBreak > targetBreak) {
	    currentBreak = targetBreak;
        }
	return currentBreak;
    }

    String getSelectedText() {
	return DocContainer.extractText(firstBox);
    }
    
    /**
     * Gathers text from the chain starting at currentBox: tables give their own selected text and
     * words give theirs. An inline box adds a newline when x moves left or at a BoxLineBreak, and
     * break type 2 adds a second one. linePending keeps extra newlines out until a word follows.
     * The walk stops at the first non-inline box met once data has been gathered.
     */
    static String extractText(Box currentBox) {
	StringBuffer selectedText = new StringBuffer();
	boolean linePending = false;
	boolean hasData = false;
	int lastX = -1;
	
	Box nextBox = currentBox;
	while (nextBox != null) {
	    if (nextBox instanceof BoxTable) {
		selectedText.append(((BoxTable)nextBox).getSelectedText());
		if (selectedText.length() > 1) hasData = true;
		linePending = false;
	    }
	    if (nextBox.isInline()) {
	        hasData = true;
	        if (!linePending) {
		    if (lastX > nextBox.getLocation().x || nextBox instanceof BoxLineBreak) {
			selectedText.append("\n");
		        if (nextBox instanceof BoxLineBreak && ((BoxLineBreak)nextBox).getBreakType() == 2) {
			    selectedText.append("\n");
                        }
			linePending = true;
		    }
                }
		if (nextBox instanceof BoxWord) {
		    BoxWord wordBox = (BoxWord)nextBox;
		    selectedText.append(wordBox.getSelectedText());
		    linePending = false;
	        }
	    } else if (hasData) {
	        break;
            }
	    lastX = nextBox.getLocation().x;
	    nextBox = nextBox.next();
	}
	return selectedText.toString();
    }
    
    /**
     * Returns the first box from startBox on where a multi-word match starts or whose table search
     * reports a match, or null if none.
     */
    static Box findMatch(Box startBox, String[] tokens) {
	Box nextBox = startBox;
	
	while (nextBox != null) {
	if (nextBox instanceof BoxWord ? matchesWords((BoxWord)nextBox, tokens) :
		nextBox instanceof BoxTable && ((BoxTable)nextBox).search(tokens)) 
	    break;
	    nextBox = nextBox.next();
	}
	return nextBox;
    }
    
    /**
     * Tokens arrive lower-cased from search. One token matches as a substring of one word. With
     * more tokens, consecutive word boxes must match: the first word ends with the first token,
     * middle words equal their tokens, and the last word starts with the last token, so "ick brown
     * fo" matches "quick brown fox". Any non-word box in between ends the match.
     */
    private static boolean matchesWords(BoxWord anchor, String[] tokens) {
	String currentWord;
		
	if (tokens.length == 1 && anchor.getSelectedText().trim().toLowerCase().indexOf(tokens[0]) >= 0)
	    return true;

	for (int i = 0; i < tokens.length; i++) {
	    currentWord = anchor.getSelectedText().trim().toLowerCase();
	    if (i == 0) {
	        if (!currentWord.endsWith(tokens[i])) return false;
            } else if (i == tokens.length - 1) {
		if (!currentWord.startsWith(tokens[i])) return false;
            } else {
	        if (!currentWord.equals(tokens[i])) return false;
            }
	    if (i == tokens.length - 1) break;
	    if (anchor.next() == null) return false;
	    if (anchor.next() instanceof BoxWord) {
		anchor = (BoxWord)anchor.next();
            } else {
		return false;
            }
        }
	return true;
    }
    
    /**
     * Splits the text on whitespace into lower-cased tokens, clears all selection and searches;
     * returns -1 when there are no tokens or no match.
     */
    int search(int anchorToken, String searchText) {
	markAll(false);
                
        StringTokenizer st = new StringTokenizer(searchText);
        String[] tokens = new String[st.countTokens()];
        int count = 0;
        
        while (st.hasMoreTokens() && count < tokens.length)
            tokens[count++] = st.nextToken().trim().toLowerCase();
	
	if (count < 1)
	    return -1;

	// A token that is not the last match's hashCode, or is not positive, restarts the search from
	// the first box.
	if (anchorToken <= 0 || searchBox == null || searchBox.hashCode() != anchorToken)
	    searchBox = null;
	
	Box startBox = null;
	if (searchBox != null) {
	    startBox = searchBox;
	    // A word match is stepped past so the same words are not found again; a table is handed
	    // back to findMatch as is.
	    if (startBox instanceof BoxWord) 
	        startBox = startBox.next();
	    
	    startBox = findMatch(startBox, tokens);
        }
	// Wraps around to the start when nothing follows the previous match.
	if (startBox == null) {
	    startBox = findMatch(firstBox, tokens);
	}
	
	if (startBox != null) {
	    searchBox = startBox;
	    Point position = searchBox.getLocation();
	    
	    if (searchBox instanceof BoxWord) {
		// Selects one box per token from the match on, the same run of words matchesWords checked.
		for (int i = 0; i < tokens.length; i++) {
		    if (startBox == null)break;
		    startBox.setSelected(true);
		    startBox = startBox.next();
	        }
	    } else if (searchBox instanceof BoxTable) {
		// For a table the scroll target is the point the table reports for its match, not the
		// table's own corner.
		position = ((BoxTable)searchBox).getSearchPoint();
            }
	    
	    documentFrame.setScrollPosition(position.x, position.y);
	    return searchBox.hashCode();
	}
	return -1;
    }
    
    private void markAll(boolean selected) {
	Box nextBox = firstBox;
	while (nextBox != null) {
	    nextBox.setSelected(selected);
	    nextBox = nextBox.next();
	}
    }
    
    /**
     * Normal listener dispatch, which reaches this panel's own handlers, runs before frameInfo
     * sees the event.
     */
    public void processMouseEvent(MouseEvent event) {
	super.processMouseEvent(event);
	frameInfo.processEvent(event);
    }
    
    public void processMouseMotionEvent(MouseEvent event) {
	super.processMouseMotionEvent(event);
	frameInfo.processEvent(event);
    }
      
    /**
     * A release that ends a Meta drag-scroll only clears the drag marker, so no link fires.
     * Otherwise the pointer is turned into document coordinates, and a clicked box with a link
     * fires event code 4 and then code 1.
     */
    public void mouseReleased(MouseEvent event) {
        if (dragX != -10000) { 
    	    dragX = -10000;
	    return;
        }

        int mouseX = event.getX() + shownX;
        int mouseY = event.getY() + shownY;
        
        Box currentActiveBox = visDocument.mouseClicked(mouseX, mouseY);
        if (currentActiveBox == null || currentActiveBox.getLink() == null) 
            return;
        
        frameInfo.fireEvent(4, currentActiveBox.getLink(), currentActiveBox.getTarget(), currentActiveBox.getOutputString(), event);
        frameInfo.fireEvent(1, currentActiveBox.getLink(), currentActiveBox.getTarget(), currentActiveBox.getOutputString(), event);
    }

    /**
     * Holding Meta or Alt keeps the current selection; the drag marker is always cleared so a new
     * drag-scroll starts fresh.
     */
    public void mousePressed(MouseEvent event) {
        int eventModifiers = event.getModifiers();
	if ((eventModifiers & (InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0) 
            markAll(false);

	dragX = -10000;
    }

    public void mouseClicked(MouseEvent event) { }

    public void mouseEntered(MouseEvent event) { }

    public void mouseExited(MouseEvent event) { }

    /**
     * Entering a new link box shows the hand cursor and fires code 3 once; moving within the same
     * mapped image fires code 2 on every move. Leaving restores currentCursor, which is the wait
     * cursor while loading, and fires code 4 for the old box.
     */
    public void mouseMoved(MouseEvent event) {
        int mouseX = event.getX() + shownX;
        int mouseY = event.getY() + shownY;
        
	Box currentActiveBox = visDocument.mouseMoved(mouseX, mouseY);
	if (currentActiveBox != null && currentActiveBox.getLink() != null) {
	    if (currentActiveBox != linkBox) {
	        linkBox = currentActiveBox;
	        if (this.getCursor() != linkCursor)
		    this.setCursor(linkCursor);
		frameInfo.fireEvent(3, currentActiveBox.getLink(), currentActiveBox.getTarget(), currentActiveBox.getOutputString(), event);
	    } else {
		if (currentActiveBox instanceof BoxImage && ((BoxImage)currentActiveBox).isMapped()) {
		    frameInfo.fireEvent(2, currentActiveBox.getLink(), currentActiveBox.getTarget(), currentActiveBox.getOutputString(), event);
                }
            }
	} else if (linkBox != null) {
	    Box oldLinkBox = linkBox;
	    
	    if (this.getCursor() != currentCursor)
		this.setCursor(currentCursor);
		
	    frameInfo.fireEvent(4, oldLinkBox.getLink(), oldLinkBox.getTarget(), oldLinkBox.getOutputString(), event);
	    
	    linkBox = null;
        }
    }

    /**
     * With Meta held, the first event records the anchor and later ones scroll against the
     * pointer's motion: dragging up by 20 raises the scroll y by 20. Alt alone does nothing.
     * Otherwise the selection is extended, and a pointer outside the viewport scrolls by how far
     * it lies outside.
     */
    public void mouseDragged(MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        
        Point lastScrollPosition = documentFrame.getScrollPosition();
        Dimension currentClientSize = documentFrame.getViewportSize();
        
        int modifiers = event.getModifiers();
        if ((modifiers & InputEvent.META_MASK) != 0) {
            if (dragX == -10000) {
    		dragX = mouseX;
	        dragY = mouseY;
		return;
	    }
	    documentFrame.setScrollPosition(lastScrollPosition.x - (mouseX - dragX),
		    lastScrollPosition.y - (mouseY - dragY));
	    dragX = mouseX;
	    dragY = mouseY;
	    return;
	} else {
            if ((modifiers & InputEvent.ALT_MASK) != 0) 
                return;
        }
        
        visDocument.mouseDragged(mouseX + shownX, mouseY + shownY);
        if (mouseX < 0 || mouseY < 0 ||
            mouseX > currentClientSize.width || mouseY > currentClientSize.height) {
	    // With a width of 500, x 530 scrolls right by 30, x -15 stays negative and scrolls left by
	    // 15, and an x inside the view gives 0, so only y scrolls.
	    if (mouseX > currentClientSize.width)
	        mouseX -= currentClientSize.width;
	    else if (mouseX > 0)
	        mouseX = 0;
	    if (mouseY > currentClientSize.height)
	        mouseY -= currentClientSize.height;
	    else if (mouseY > 0)
	        mouseY = 0;
	    documentFrame.setScrollPosition(lastScrollPosition.x + mouseX,
	        lastScrollPosition.y + mouseY);
        }
    }
}
