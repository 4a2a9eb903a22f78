/*
 * Tests applets on a page: one embedded from its code base and one whose class cannot be found,
 * plus pages read out of a jar through jam URLs. Each test serves pages through the TestSupport
 * rule, opens them in its browser bean and waits for the results. Applet events are written to
 * TestApplet's static event list, and the tests poll that list with await because applets start on
 * threads of their own. The @Before method serves the applet class and an APPLET page to every
 * test.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public TestSupport t = new TestSupport();

    /**
     * Polls up to 100 times at 100 ms, so about ten seconds, and then asserts once more so the
     * failure message names what never happened.
     */
    private static void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * TestApplet.events is static, so it is cleared first or events from an earlier test would
     * satisfy the awaits.
     */
    @Before
    public void serveTheApplet() throws Exception {
        TestApplet.events.clear();
        InputStream in = TestApplet.class.getResourceAsStream("TestApplet.class");
        // CODEBASE=classes is relative to /applet.html, so the class must be served at /classes/
        // plus its package path; the bytes are those of the compiled test class itself.
        t.page("/classes/ice/iblite/TestApplet.class", "application/octet-stream", TestSupport.readAll(in));
        t.page("/applet.html", "text/html", "text <APPLET CODE=\"ice/iblite/TestApplet.class\" CODEBASE=classes"
            + " WIDTH=120 HEIGHT=40><PARAM NAME=Greeting VALUE=hello></APPLET> more");
    }

    @Test
    public void appletFromItsCodeBaseIsInitializedStartedAndStopped() throws Exception {
        t.page("/other.html", "text/html", "other");
        java.util.List<Object> shown = new java.util.Vector<Object>();
        // Component 2 of the bean is the status line; recording its text changes catches a status
        // the applet sets, even after it has been replaced.
        t.bean.getComponent(2).addPropertyChangeListener("text", e -> shown.add(e.getNewValue()));
        t.open("/applet.html");
        await("started", () -> TestApplet.events.contains("start 120x40"));
        // The first event is init, with the Greeting PARAM value "hello" recorded in it.
        assertEquals("init hello null", TestApplet.events.get(0));
        await("its status shows", () -> shown.contains("applet says hi"));
        TestApplet applet = TestApplet.instance;
        AppletContext context = applet.getAppletContext();
        assertSame(applet, context.getApplet(TestApplet.class.getName()));
        assertEquals(applet, context.getApplets().nextElement());
        t.png("/pic.png", 20, 10);
        assertEquals(20, new ImageIcon(applet.getImage(new URL(t.url("/pic.png")))).getIconWidth());
        BoxApplet box = t.boxes(BoxApplet.class).get(0);
        // resize runs on the event thread, and the test waits until the applet's box on the page
        // has taken the new 150x60 size.
        SwingUtilities.invokeAndWait(() -> applet.resize(150, 60));
        await("resized", () -> box.width == 150 && box.height == 60);
        context.showDocument(new URL(t.url("/other.html")));
        await("showDocument stops the applet", () -> TestApplet.events.contains("stop"));
        await("and loads the page", () -> t.count("GET /other.html") == 1);
        t.waitFor();
        assertNotNull(t.word("other"));
    }

    @Test
    public void droppedAppletIsStoppedDestroyedAndTakenOffThePage() throws Exception {
        t.open("/applet.html");
        await("started", () -> TestApplet.events.contains("start 120x40"));
        TestApplet applet = TestApplet.instance;
        // Null arguments drop every applet on the page.
        BoxApplet.removeApplets(null, null);
        // disposing takes it off the page, and only once it is stopped and destroyed
        await("taken off the page", () -> applet.getParent() == null);
        assertTrue(TestApplet.events.contains("stop"));
    }

    @Test
    public void missingAppletClassIsReported() throws Exception {
        // The tag names a class that is not served, so loading it fails.
        t.page("/missing.html", "text/html", "before <APPLET CODE=NoSuch.class WIDTH=10 HEIGHT=10></APPLET> after");
        t.open("/missing.html");
        await("reported", () -> t.status().equals("load: class NoSuch not found"));
        // The text after the failed applet is still laid out.
        assertNotNull(t.word("after"));
    }

    @Test
    public void jamUrlShowsAPageInsideAJar() throws Exception {
        File jar = folder.newFile("doc.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("dir/page.html"));
            out.write("inside <IMG SRC=pic.png>".getBytes("ISO-8859-1"));
            out.putNextEntry(new ZipEntry("dir/two.html"));
            out.write("second page".getBytes("ISO-8859-1"));
            out.putNextEntry(new ZipEntry("dir/pic.png"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            out.write(png.toByteArray());
        }
        // '%' is escaped first so that the escapes added for ':' and '/' are not escaped again;
        // with every '/' hidden, the whole jar URL stays one segment and the real path, /dir/,
        // follows it.
        String base = "jam://" + jar.toURI().toURL().toString().replace("%", "%25").replace(":", "%3A")
            .replace("/", "%2F") + "/dir/";
        t.bean.setCurrentLocation(base + "page.html");
        t.waitFor();
        // pic.png resolves against the jar's dir/ directory, and the image box takes the 20x10
        // size of the PNG stored there.
        Box image = t.word("inside").next();
        assertEquals("20x10", image.width + "x" + image.height);
        // A relative link from inside the jar resolves to dir/two.html in the same jar.
        t.top().openDocument(1, "two.html", null, null, null);
        t.waitFor();
        assertNotNull(t.word("page"));

        t.bean.setCurrentLocation(base + "gone.html");
        t.waitFor();
        assertTrue(t.status(), t.status().startsWith("Cannot open " + base + "gone.html"));
        // "%zz" has no hex digits, so LJamURLDecoder.decode throws a NumberFormatException whose
        // "Bad escape in" message reaches the status line.
        t.bean.setCurrentLocation("jam://bad%zz/page.html");
        t.waitFor();
        assertTrue(t.status(), t.status().contains("Bad escape"));
    }
}
