package ice.iblite;

/**
 * The lifecycle state of an applet, as tracked by its box.
 */
class AppletStatus {
    boolean initialized = false;	// init() has been called
    boolean loaded = false;		// the instance has been created
    boolean started = false;		// start() has been called and not stop()
    boolean destroyed = false;		// destroy() has been called
    boolean finished = false;		// the event loop is to end
}
