package ice.iblite;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Box for an <APPLET> displayed element
 */
class BoxApplet extends Box implements ActiveBox, AppletStub, 
					AppletContext, Runnable {
    /**
     * Cache of boxes shared by all documents; a later getOrCreate with the same key returns the
     * same box with its already loaded applet instance.
     */
    private static Hashtable applets = new Hashtable();

    /**
     * Streams shared by the applets through their AppletContext.
     */
    private static Hashtable streams = new Hashtable();

    private Thread handlerThread;		// the handler thread
    private Thread loaderThread;		// the loader thread
    private ThreadGroup threadGroup;		// applet thread group
    private Queue eventQueue = new Queue();	// Applet event queue
    private boolean loadPending = false;	// load request

    private AppletStatus status = new AppletStatus();	// current status
    private URL codeBase;			// the code base
    private Hashtable params = new Hashtable();	// applet params
    private FrameInfo frameInfo;		// frame info
    private int marginX;			// horizontal margin
    private int marginY;			// vertical margin
    private int font_idx;			// font index

    private Applet instance;			// Applet instance
    private String args[];			// argument
    private int widthSpec = 10;			// applet width
    private int heightSpec = 10;		// applet height
    private String className;			// the class name
    private BrowserClassLoader classLoader;	// the class loader
    private String targetFrame = "_self";	// the target frame

    private boolean needsSizing = true;		// Needs sizing
    private boolean sizing = false;		// already sizing

    /**
     * Create and return an applet, reusing a cached one if present.
     */
    static BoxApplet getOrCreate(DocContainer doc, FrameInfo fi, String className, 
				 String codeBase, int width, int height, int id) {
	String appName = fi.getName() + doc.getDocumentBase().toString() + className + id;
	BoxApplet inst = (BoxApplet)applets.get(appName);
	if (inst != null) {
	    inst.doc = doc;
	    inst.frameInfo = fi;
	    // A reused box keeps its loaded instance; it is only added to the new document container,
	    // not loaded again.
	    doc.addComponent(inst, inst.instance);
	} else {
	    inst = new BoxApplet(doc, fi, className, codeBase, width, height);
	    applets.put(appName, inst);
	}
	return inst;
    }

    /**
     * Remove the cached applets whose key starts with frameName + appName,
     * or all of them if either is null. Each removed applet is stopped, destroyed and disposed,
     * which ends its handler thread.
     */
    static void removeApplets(String frameName, String appName) {
	if (frameName == null || appName == null) {
	    for (Enumeration e = applets.elements(); e.hasMoreElements(); ) {
		((BoxApplet)e.nextElement()).release();
	    }
	    applets.clear();
	    return;
	}

	// Keys are collected first and removed in a second pass, so the Hashtable is not changed while
	// its key enumeration is running.
	frameName += appName;
	Vector v = new Vector();
	for (Enumeration e = applets.keys(); e.hasMoreElements(); ) {
	    String key = (String)e.nextElement();
	    if (key.startsWith(frameName)) {
		v.addElement(key);
	    }
	}
	for (int i = 0; i < v.size(); i++) {
	    String key = (String)v.elementAt(i);
	    ((BoxApplet)applets.remove(key)).release();
	}
    }

    /**
     * Post stop, destroy and dispose for a box dropped from the cache.
     */
    private void release() {
	postEvent(4);
	postEvent(5);
	postEvent(0);
    }

    /**
     * Create a new Applet box in a panel.
     */
    private BoxApplet(DocContainer doc, FrameInfo fi, String className, 
		      String codeBase, int width, int height) {
	super(doc);

	this.frameInfo = fi;

	//
	// Compute relativities
	//
	if (className.endsWith(".class") || className.endsWith(".CLASS")) {
	    // remove .class
	    className = className.substring(0, className.lastIndexOf('.'));
	}
	// Only the exact suffixes ".class" and ".CLASS" are cut here, e.g. "a/Clock.class" becomes
	// "a/Clock"; slashes become dots later in loadApplet.
	this.className = className;
	this.codeBase = null;
	if (codeBase != null) {
	    // Make codeBase a URL
	    if (!codeBase.endsWith("/")) {
		// The trailing slash makes the code base resolve as a directory, so class names resolved
		// against it are appended rather than replacing the last path segment.
		codeBase += "/";
	    }
	    // A malformed code base is dropped and the document's directory is used instead.
	    try {
		this.codeBase = new URL(doc.getDocumentBase(), codeBase);
	    } catch (MalformedURLException e) {
	    }
	}
	if (this.codeBase == null) {
	    // Take document base as code base
	    String docName = doc.getDocumentBase().toString();
	    if (!docName.endsWith("/")) {
		// Remove the file name
		docName = docName.substring(0, docName.lastIndexOf("/") + 1);
	    }
	    try {
		this.codeBase = new URL(docName);
	    } catch (MalformedURLException e) {
		// If this also fails, codeBase stays null and updateSize is never called, so the box keeps
		// its initial size.
		return;
	    }
	}

	// Handle size spec
	this.widthSpec = width;
	this.heightSpec = height;
	// No instance exists yet, so the size comes from the spec alone, without the applet's minimum
	// size.
	updateSize();
    }
    
    /**
     * Set the font idx.
     */
    void setFontIdx(int idx) {
	font_idx = idx;
    }

    /**
     * Initialize the applet.
     */
    void init() { 
	// See if already initialized
	if (status.initialized) {
	    return;
	}

	// Create BrowserClassLoader
	try {
	    classLoader = createClassLoader(getCodeBase());
	    // Thread.interrupted also clears the flag. An interrupt here ends loading with event 9,
	    // and no handler thread is started.
	    if (Thread.interrupted()) {
		// Killed
		status.finished = true;
		postEvent(9);	// load completed
		return;
	    }
	} catch (IOException excp) {
	    status.finished = true;
	    postEvent(9);	// load completed
	    return;
	}
	// The handler runs in the loader's thread group, so quit (6) stops it together with the
	// applet's own threads.
	threadGroup = classLoader.getThreadGroup();

	// Create the handler thread
	handlerThread = new Thread(threadGroup, this, className + "-handler");

	// Start all the required threads
	handlerThread.start();

	// Post the initial events: load, then init
	postEvent(1);
	// Load must come before init. Case 1 joins the loader thread before the loop takes the next
	// event, so init always sees the finished load.
	postEvent(2);
    }

    /**
     * Post an event to the queue.
     */
    private synchronized void postEvent(int id) {
	postEvent(new AppletEvent(id));
    }

    /**
     * Post an event to the queue
     */
    private synchronized void postEvent(AppletEvent event) {
	eventQueue.push(event);
	notify();
    }

    /**
     * Return the next event from the queue.
     * Returns null if the event queue is killed.
     */
    private synchronized AppletEvent nextEvent() throws InterruptedException {
	// Polls every 100 ms, so a status.finished set without notify still ends the wait. Once
	// finished, pending events are dropped and null is returned.
	do {
	    // Wait for an event
	    while (!eventQueue.isEmpty()) {
		// Grab the next event
		AppletEvent event = (AppletEvent)eventQueue.pop();
		if (status.finished) {
		    return null;
		}
		return event;
	    }
	    wait(100);
	} while (!status.finished);
	return null;
    }

    /**
     * The main run routine for applet lifecycle management thread.
     */
    public void run() {
	// One run method serves both threads; the loader thread is recognised by identity.
	if (Thread.currentThread() == loaderThread) {
	    loadApplet();
	    return;
	}

	// The event loop
	for (;;) {
	    AppletEvent event;
	    try {
		event = nextEvent();

		// Are we being asked to exit?
		if (status.finished) {
		    return;
		}
	    } catch (InterruptedException excp) {
		return;
	    }
	    
	    // Process the event
	    try {
		// Exceptions from applet code are caught below, so one failing event does not end the
		// loop; ThreadDeath does end it.
		switch (event.id) {
		    case 0:	// dispose
			// Dispose requires a prior destroy (5).
			if (!status.destroyed) {
			    showStatus("Dispose: applet not destroyed.");
			    break;
			}

			// Remove from display; stop has cleared doc, so the applet's own container is asked
			if (instance.getParent() != null) {
			    instance.getParent().remove(instance);
			}
			status.loaded = false;
			status.started = false;
			status.finished = true;
			showStatus("Applet disposed.");
			break;

		    case 1:	// load
			// Start the loader thread
			if (!loadPending && !status.loaded && loaderThread == null) {
			    // The loader runs on its own thread but is joined here, so events stay serialized.
			    // Event 9, posted by loadApplet, is handled after this one.
			    setLoaderThread(new Thread(this, "applet-loader"));
			    loaderThread.start();
			    loaderThread.join();
			    setLoaderThread(null);
			}
			break;

		    case 2:	// init
			if (!status.initialized) {
			    if (!status.loaded) {
				showStatus("Init: applet not loaded.");
				break;
			    }

			    // Initialize the applet
			    instance.setFont(doc.getFont(font_idx));
                            // Zeroing the current size makes updateSize resize again unless the
                            // spec is 0. With instance now set, it also applies the applet's
                            // minimum size.
                            height = 0; width = 0;
                            updateSize();
                            // The font is set before init, so the applet sees it during init.
                            instance.init();
			    status.initialized = true;
			    showStatus("Applet initialized");
			}
			break;

		    case 3:	// start
			if (!status.initialized) {
			    showStatus("Start: applet <" + className + 
				       "> not initialized.");
			    break;
			}
			if (!status.started) {
			    instance.setVisible(true);
			    updateSize();
			    instance.start();
			    instance.validate();
			    status.started = true;
			    showStatus("Applet started.");
			}
			break;

		    case 4:	// stop
			stopApplet();
			break;

		    case 5:	// destroy
			if (!status.initialized) {
			    showStatus("Destroy: applet not stopped.");
			    break;
			}
			instance.setVisible(false);
			instance.destroy();
			status.started = false;
			status.destroyed = true;
			showStatus("Applet destroyed.");
			break;

		    case 6:	// quit
			// Kill the thread group
			classLoader.getThreadGroup().stop();
			return;

		    case 9:	// load completed
			showStatus("Applet Loading Completed");
			break;

		    case 10:	// show document
			if (status.started) {
			    // Stopping also clears doc, so the applet is detached before the frame opens the
			    // new document.
			    stopApplet();
			}
			frameInfo.openDocument(1,
					       event.url.toString(),
					       event.target, null, null);
			break;

		    case 8:	// resize
			// Skipped once stopApplet has cleared doc, until getOrCreate assigns a document again.
			if (doc != null && instance != null) {
			    instance.invalidate();
			    doc.relayout();
			}
			break;
		}
	    } catch (Exception e) {
		showStatus("Applet error: " + e);
	    } catch (ThreadDeath e) {
		// Stopped by thread itself
		return;
	    } catch (Error e) { /* Any other errors are trouble */ } 
            loadPending = false;
	}
    }

    /**
     * Stop the applet
     */
    private void stopApplet() {	
        // Also called directly from activeHide on the caller's thread, outside the event queue.
        if (!status.started) {
	    showStatus("Stop: applet not running.");
	    return;
	}

	instance.setVisible(false);
	instance.stop();
	status.started = false;
	showStatus("Applet stopped.");
	// After this, resize skips display work, and getDocumentBase, getApplet and getApplets return
	// null.
	doc = null;
    }

    /**
     * Load the applet instance.
     */
    private void loadApplet() {
	if (status.loaded) {
	    return;
	}
	// A reload resets these flags so the event loop keeps running and dispose again needs a
	// destroy.
	status.finished = false;
	status.destroyed = false;

	// Create BrowserClassLoader
	try {
	    classLoader = createClassLoader(getCodeBase());
	    if (Thread.interrupted()) {
		// Killed
		status.finished = true;
		postEvent(9);	// load completed
		return;
	    }
	} catch (IOException excp) {
	    status.finished = true;
	    showStatus("Error: IO Error creating ClassLoader");
	    postEvent(9);	// load completed
	    return;
	}
	// Arguments are handed to the class loader, not to the applet.
	if (args != null) {
	    classLoader.setArgs(args);
	}

	// Create the applet instance
	if (className == null) {
	    status.finished = true;
	} else if (className.endsWith(".class")) {
	    // remove .class and replace / with .
	    className = 
		className.substring(0, className.length() - 6).replace('/','.');
	} else if (className.endsWith(".java")) {
	    // remove .java and replace / with .
	    className = 
		className.substring(0, className.length() - 5).replace('/','.');
	} else {
	    // Just replace / with .
	    className = className.substring(0, className.length()).
		replace('/','.');
	}

        // By now e.g. "pkg/Clock.java" has become "pkg.Clock". The class must load through the
        // code-base loader and have a public no-argument constructor.
        try {
	    instance = (Applet)classLoader.loadClass(className).newInstance();
	    if (Thread.interrupted()) {
		// Killed
		status.finished = true;
		instance = null;
		showStatus("killed");
		return;
	    }
	} catch (ClassNotFoundException e) {
	    status.finished = true;
	    showStatus("load: class " + className + " not found");
            return;
	} catch (InstantiationException e) {
	    status.finished = true;
	    showStatus("load: " +className+ " cannot be instantiated");
            return;
	} catch (IllegalAccessException e) {
	    status.finished = true;
	    showStatus("load: " +className+
			       " is not public or has no public constructor.");
            return;
	} catch (Exception e) {
	    e.printStackTrace();
	    status.finished = true;
	    showStatus("load: error loading " + className);
            return;
	} catch (ThreadDeath e) {
	    status.finished = true;
	    showStatus("load: killed");
            return;
	} catch (Error e) {
	    status.finished = true;
	    showStatus("load: error: " + e.getMessage());
            return;
	} finally {
	    // Event 9 is posted on every exit path, success or failure.
	    postEvent(9);	// load completed
	}

	// Set the stub instance
	instance.setStub(this);
        instance.setVisible(false);
	doc.addComponent(this, instance);
	status.loaded = true;
    }

    /**
     * Return the appropriate class loader
     */
    private synchronized static BrowserClassLoader createClassLoader(URL codeBase)
	    throws IOException {
	String key;
	if (codeBase == null) {
	    key = "mailto";
	} else {
	    key = codeBase.toString();
	}
	// Without a code base the key is no URL, so the loader can't be made and an IOException
	// reports it.
	return BrowserClassLoader.getBrowserClassLoader(key, key);
    }
    
    /**
     * Is the applet running?
     */
    public boolean isActive() {
	return status.started;
    }

    /**
     * Returns the applet's document base.
     */
    public URL getDocumentBase() {
	if (doc != null) {
	    return doc.getDocumentBase();
	} else {
	    return null;
	}
    }

    /**
     * Returns the applet's code base.
     */
    public URL getCodeBase() {
	return codeBase;
    }

    /**
     * Return an applet parameter.
     */
    public String getParameter(String name) {
        // Names are upper-cased here and in setParam, so lookup ignores case: "Width" finds
        // "WIDTH".
        name = name.toUpperCase();
	Object value = params.get(name);
	if (value instanceof String) {
	    return (String)value;
	}
	return null;
    }

    /**
     * Ask to be resized to the specified width and height.
     */
    public void appletResize(int width, int height) {
	// Ignored while updateSize runs, because instance.setSize there can call back into this
	// method.
	if (sizing) {
	    // Already laying out
	    return;
	}

        // A negative spec means percent of the viewport. It is replaced by the pixel size unless
        // both specs are negative; e.g. -50 and 200 both become the new values.
        if (widthSpec >= 0 || heightSpec >= 0) {
            widthSpec = width;
            heightSpec = height;
        }
	Dimension d = new Dimension(width, height);
	// Only a relayout is queued; the new spec takes effect when layout calls updateSize.
	postEvent(new AppletEvent(8, d));	// resize
    }

    /**
     * Returns the applet's context.
     */
    public AppletContext getAppletContext() {
	return this;
    }

    /**
     * Returns an AudioClip object; audio is not supported.
     */
    public AudioClip getAudioClip(URL url) {
	return null;
    }

    /**
     * Returns an Image object that can then be painted.
     */
    public Image getImage(URL url) {
        Image image = null;
	if (classLoader != null) {
            image = classLoader.getImage(url);
            if (doc != null) {
                doc.trackImage(image);
            }
        }
	return image;
    }

    /**
     * Returns the applet specified by the name argument.
     */
    public Applet getApplet(String name) {
        DocContainer cont = doc;
	if (cont == null) {
	    return null;
	}
        int count = cont.getComponentCount();
        // Searches from the last component down, comparing the full class name, e.g. "pkg.Clock".
        // Only applets in this document container are found.
        while (count > 0) {
	    Component comp = cont.getComponent(--count);
	    if (comp instanceof Applet) {
                Applet applet = (Applet)comp;
                String className = applet.getClass().getName();
                if (name.equals(className)) {
                    return applet;
                }
            }
        }
	return null;
    }

    /**
     * Returns an enumery of all the applets.
     */
    public Enumeration getApplets() {
        DocContainer cont = doc;
	if (cont == null) {
	    return null;
	}
        Vector v = new Vector();
        int count = cont.getComponentCount();
        while (count > 0) {
	    Component comp = cont.getComponent(--count);
	    if (comp instanceof Applet) {
                v.addElement(comp);
            }
        }
	return v.elements();
    }

    /**
     * Show the specified URL.
     */
    public void showDocument(URL url) {
	// The target is "_self" unless setTargetFrame changed it.
	showDocument(url, targetFrame);
    }

    /**
     * Show the specified URL.
     */
    public void showDocument(URL url, String target) {
	// Queued; the handler stops a running applet before opening the document.
	postEvent(new AppletEvent(10, url, target));	// show document
    }

    /**
     * Associate a stream with a key; a null stream removes the key.
     */
    public void setStream(String key, InputStream stream) throws IOException {
	if (stream == null) {
	    streams.remove(key);
	} else {
	    streams.put(key, stream);
	}
    }

    /**
     * Returns the stream associated with the key, or null.
     */
    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    /**
     * Returns all the stream keys.
     */
    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }

    /**
     * Show the specified status.
     */
    public void showStatus(String status) {
	if (frameInfo != null) {
	    frameInfo.showStatus(status);
	}
    }

    /**
     * Start the applet when it becomes visible.
     */
    public void activeShow() {
	// Start is queued, so it runs after any pending load and init.
	postEvent(3);	// start
    }

    public void activeHide() {
	// Runs at once on the calling thread rather than through the queue.
	stopApplet();
    }

    public void activeInterrupt() {
    }

    /**
     * Lay out the box into a new width
     */
    void layout(int width, boolean recurse) {
	updateSize();
    }

    private void updateSize() {
	// Do the sizing
	if (sizing) {
	    // Already laying out
	    return;
	}
	// Reentry guard, since resize and instance.setSize below can call back into layout or
	// appletResize.
	sizing = true;

        // Get old values
        int oldWidth = this.width;
        int oldHeight = this.height;

	// If full screen, size properly
	Dimension d = frameInfo.getViewportSize();
	// Percent sizes use the viewport minus the margins on both sides, at least 1.
	int maxWidth = d.width - frameInfo.getMarginX() * 2;
	int maxHeight = d.height - frameInfo.getMarginY() * 2;
	if (maxWidth < 1) maxWidth = 1;
	if (maxHeight < 1) maxHeight = 1;
        int newWidth = widthSpec;
        int newHeight = heightSpec;
        if (newWidth < 0) {
            // Example: widthSpec -50, viewport 800, margin 10 gives maxWidth 780, so newWidth is
            // 390.
            newWidth = (-widthSpec * maxWidth) / 100;
        }
        if (newHeight < 0) {
            newHeight = (-heightSpec * maxHeight) / 100;
        }

        // needsSizing forces the first pass even when the size already matches.
        if (oldWidth != newWidth || oldHeight != newHeight || needsSizing) {
            // Need to change the size
	    int width = newWidth;
	    int height = newHeight;
            needsSizing = false;
            if (instance != null) {
                // The applet's minimum size overrides a smaller spec.
                Dimension dim = instance.getMinimumSize();
                if (width < dim.width) {
                    width = dim.width;
                }
                if (height < dim.height) {
                    height = dim.height;
                }
            }
   	    resize(width, height);
            if (instance != null) {
                instance.setSize(width, height);
                instance.validate();
            }
        }

	// Done sizing
	sizing = false;
    }

    /**
     * Set the margin of the applet.
     */
    void setMarginX(int x) {
	marginX = x;
    }

    /**
     * Set the margin of the applet.
     */
    void setMarginY(int y) {
	marginY = y;
    }

    /**
     * Set the arguments for the applet.
     */
    void setArgs(String args[]) {
	this.args = args;
    }

    /**
     * Set the target frame
     */
    void setTargetFrame(String frame) {
	this.targetFrame = frame;
    }

    /**
     * Set a parameter value.
     */
    void setParam(String name, String value) {
	// Parameters are frozen once the applet is initialized.
	if (status.initialized)	{
	    return;
	}
	name = name.toUpperCase();
	params.put(name, value);
    }

    /**
     * Set the loader thread.
     */
    private synchronized void setLoaderThread(Thread t) {
	loaderThread = t;
    }
}
