package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Box for an Image or Icon.
 */
class BoxImage extends Box implements ActiveBox, ImageObserver {
    /**
     * Guards imgWidth/imgHeight between imageUpdate on the image thread and layout waiting for the
     * size.
     */
    private Object lock = new Object();
    private int lastY;                          // Y value of last repaint

    private Image image;			// The image.
    private volatile boolean done = false;	// Image loaded
    private volatile boolean active = false;	// Display now

    private int imgWidth = -1;			// Image width
    private int imgHeight= -1;			// Image height

    private int offsetY;			// the Y offset
    private int offsetX;			// the X offset

    private int align = 0;			// Alignment
    private String linkUrl;			// local URL if any
    private String linkTarget;			// target frame if any

    private boolean serverMap = false;		// Server side map
    private boolean clientMap = false;		// Client side map

    /**
     * Create a new Image Box.
     * Note- imgWidth and imgHeight values of -1 mean that no height or width
     * was specified (i.e. use default size, and ignore partial size info).
     */
    BoxImage(DocContainer doc, String url, int imgWidth, int imgHeight) {
        super(doc);

        // Set actual size of image.
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
	image = null;
        URL u;
        try {
            u = new URL(doc.getDocumentBase(), url);
        } catch (MalformedURLException e) {
            // With a malformed URL the image stays null and paint draws only the empty frame.
            return;
        }
        // The size may only become known later, through imageUpdate.
        image = new BrowserURLLoader(u).getImage();
        if (image != null) {
	    doc.trackImage(image);
        }
    }

    /**
     * Show an active image
     */
    public void activeShow() {
	active = true;
        if (image != null) {
            doc.prepareImage(image, this);	// make Java start requesting ImageUpdates
        }
    }

    /**
     * Hide an active image
     */
    public void activeHide() {
	active = false;
	// done makes imageUpdate return false, and paint then draws the frame instead of the image.
	done = true;		// stop requesting Image data
    }

    /**
     * Interrupt an image
     */
    public void activeInterrupt() {
	// done stays false, so paint still draws the image received so far.
	active = false;		// leave it up, but stop animating
    }

    /**
     * Implement the ImageObserver interface.
     */
    public boolean imageUpdate(Image img, int flags, 
			       int x, int y, int width, int height) {
        if (done) {
	    return false;		// stop requesting Image data
	}

        // Abort or error also wakes a layout waiting on lock.
        if ((flags & (ABORT | ERROR)) != 0) {	// no more if Aborted or Error
	    done = true;
	    synchronized(lock) {
		lock.notify();
	    }
	}
        // Only sizes not given in the tag are taken from the image.
        if ((flags & (WIDTH | HEIGHT)) != 0 && 
	    (imgWidth < 0 || imgHeight < 0) ) {
	    synchronized(lock) {
		if ((flags & WIDTH) != 0 && imgWidth < 0) {
		    imgWidth = width;
		}
		if ((flags & HEIGHT) != 0 && imgHeight < 0) {
		    imgHeight = height;
		}
		// Once both sizes are known, the box is resized and a waiting layout is woken.
		if (imgWidth > 0 && imgHeight > 0) {
		    // Image size is known
		    updateSize();
		    lock.notify();
		}
	    }
	}
        if (active && (flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0) {
            if ((flags & SOMEBITS) == SOMEBITS) {
		// Partial rows repaint at most every 20 rows; frame or complete loads always repaint.
		if ((y - lastY) >= 20) {        // don't repaint too often 
		    lastY = y;
		    doc.repaintBox(this);
		}
            } else {
                doc.repaintBox(this);
            }
        }
        // Returning false ends further updates for this image.
        return ((flags & (ALLBITS | ABORT | ERROR)) != 0) ? false : true;
    }

    /**
     * Lay out the image into a new width
     */
    void layout(int width, boolean recurse) {
        if (image != null && !done && (imgWidth < 0 || imgHeight < 0)) {
            // These return -1 while the size is unknown, and register this box as the observer.
            int curWidth = image.getWidth(this);
            int curHeight= image.getHeight(this);
	    synchronized(lock) {
		if (imgWidth < 0) {
		    imgWidth = curWidth;
		}
		if (imgHeight < 0) {
		    imgHeight = curHeight;
		}

		// Waits up to 2 seconds for imageUpdate. On timeout the 32x32 default box is used.
		if (imgWidth < 0 || imgHeight < 0) {
		    try {
			lock.wait(2000);
		    } catch (InterruptedException e) {}
		}
	    }
        }
	updateSize();
    }

    /**
     * Paint the image, or an empty frame if it is not available.
     */
    void paint(Graphics gr) {
        if (!done && image != null) {	// paint the Image
            if (backColor != null){      // Use this color as Image background
		gr.setColor(backColor);
		gr.fillRect(0, 0, width, height);
		gr.drawImage(image, offsetX, offsetY, imgWidth, imgHeight, this);
	    } else if (doc.getBackgroundImage() != null) {
		gr.drawImage(image, offsetX, offsetY, imgWidth, imgHeight, this);
	    } else {
		// Set background to the document background
		gr.drawImage(image, offsetX, offsetY, imgWidth, imgHeight, 
			     doc.getBackground(), this);
	    }
	} else {				// paint the Icon
	    gr.setColor(color);
            // Without a size, a 31x31 frame is drawn inside the default box.
            if (imgWidth >= 0 && imgHeight >= 0) {
                gr.draw3DRect(offsetX, offsetY, 
                              imgWidth - 1, imgHeight - 1, false);
            } else {
                gr.draw3DRect(offsetX + 1, offsetY + 1, 30, 30, false);
            }
	}
    }

    /**
     * Set the color of the image; its default color if not currently done.
     * Images need to be done specially because they surround their
     * element loosely not tightly.
     */
    void setColor(Color color) {
	if (color.equals(Color.white)) color = color.darker().darker();
	if (color.equals(Color.black)) color = Color.white;
	super.setColor(color);
    }

    /**
     * Updated the image size
     */
    private void updateSize() {
	// Keep boundary inside box
	if (imgWidth >= 0 && imgHeight >= 0) {
	    // Offsets apply on both sides: a 100x50 image with offsets 2 gives a 104x54 box.
	    super.resize(imgWidth + offsetX * 2, imgHeight + offsetY * 2);
	} else {
	    // default box is 32x32 pixels
	    super.resize(32 + offsetX * 2, 32 + offsetY * 2);
	}
    }

    /**
     * Set the X offset of the image.
     */
    void setOffsetX(int offsetX) {
	this.offsetX = offsetX;
	if (link != null) {
	    // A link adds one pixel, so call setLink before this to get the extra offset.
	    this.offsetX++;
	}
    }

    /**
     * Set the Y offset of the image.
     */
    void setOffsetY(int offsetY) {
	this.offsetY = offsetY;
	if (link != null) {
	    this.offsetY++;
	}
    }

    /**
     * Set the alignment for the image
     */
    void setAlign(int align) {
	this.align = align;
    }

    /**
     * Return the characteristic height of the image for layout out text 
     * around it. This is not just the height if we are doing TOP alignment.
     */
    int getAlignHeight() {
	// Align 1 is middle and 2 is top; other values use the full height.
	if (align == 1) {			// middle
	    return (height / 2);
	} else if (align == 2 && height > 10) {	// top
	    // Take 10 as a nominal line height, and pass through if less!
	    return 10;
	} else {
	    return height;
	}
    }

    /**
     * Set link and target frame information
     */
    void setLink(String link, String targetFrame) {
	linkUrl = link;
	linkTarget = targetFrame;
	super.setLink(link, targetFrame);
    }

    /**
     * Set server side ismap type
     */
    void setServerMap(boolean serverMap) {
	this.serverMap = serverMap;
    }

    /**
     * Set client side usemap URL
     */
    void setClientMap(String usemap) {
	clientMap = true;
	// The map name is stored as the link and resolved through doc.findImageMap on click.
	setLink(usemap, linkTargetFrame);
    }

    /**
     * Return true if it is mapped.
     */
    boolean isMapped() {
	if (serverMap || clientMap) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The mouse was clicked at the specified coordinates.
     */
    Box mouseClicked(int x, int y) {
        if (link != null) {
	    if (clientMap) {
		ImageMap map = doc.findImageMap(link);
		// A click outside the map's areas returns null and leaves the previous link unchanged.
		if (map != null && map.findShape(x, y, width, height)) {
		    linkUrl = map.getLink();
		    linkTarget = map.getTarget();
		} else {
		    return null;
		}
	    } else if (serverMap) {
		// Add coordinates to the url
		linkUrl = new String(link + '?' + x + ',' + y);
		linkTarget = linkTargetFrame;
	    }
	    return this;
        } else {
            return null;
        }
    }

    /**
     * The mouse moved ...
     * Only used in Client-side image maps
     */
    Box mouseMoved(int x, int y) {
	// Uses the same hit test, so getLink reports the area under the pointer.
	return mouseClicked(x, y);
    }

    /**
     * Return the image link.
     */
    String getLink() {		// for onMouseOver
	return linkUrl;
    }

    /**
     * Return the link target frame.
     */
    String getTarget() {
	return linkTarget;
    }
}
