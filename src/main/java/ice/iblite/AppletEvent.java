package ice.iblite;

import java.awt.Dimension;
import java.net.URL;

/**
 * An event for the applet handler thread. The id selects the action; the
 * other fields are only set by the events that need them.
 */
class AppletEvent {
    int id;			// event id
    Dimension size;		// new size, for resize
    URL url;			// document to show
    String target;		// target frame of the document

    /**
     * Create an event without arguments.
     */
    AppletEvent(int id) {
	this.id = id;
    }

    /**
     * Create a resize event.
     */
    AppletEvent(int id, Dimension size) {
	this.id = id;
	this.size = size;
    }

    /**
     * Create a show document event.
     */
    AppletEvent(int id, URL url, String target) {
	this.id = id;
	this.url = url;
	this.target = target;
    }
}
