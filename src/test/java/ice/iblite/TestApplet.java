/*
 * Records each lifecycle call of the applet into a shared list for AppletTest to read, and keeps
 * the last initialised instance.
 */
package ice.iblite;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An applet for AppletTest: it records its life and its PARAM.
 */
public class TestApplet extends Applet {

    /**
     * Synchronized so entries can be added and read from different threads.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    static TestApplet instance;

    public void init() {
        instance = this;
        // Also records the value for the name 'none', showing what getParameter gives for it.
        events.add("init " + getParameter("GREETING") + " " + getParameter("none"));
    }

    public void start() {
        events.add("start " + getWidth() + "x" + getHeight());
        showStatus("applet says hi");
    }

    public void stop() {
        events.add("stop");
    }
}
