/*
 * A JUnit rule that, for each test, starts an HTTP server on a free loopback port and a 600 by 400
 * window holding a new ICEBrowser, and tears both down afterwards. Tests register pages with page
 * or png, load them with open or show, and rely on waitFor before reading results. Each request is
 * logged into the request lists so tests can check what the browser sent. The remaining helpers
 * read private fields by reflection to walk the top document's chain of boxes, including those
 * inside table cells, and to find word boxes by text.
 */
package ice.iblite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves pages from 127.0.0.1 and shows the bean in a window, for each test.
 */
class TestSupport extends ExternalResource {

    /**
     * Bound to port 0 in before, so url() reads the chosen port from it.
     */
    HttpServer server;
    /**
     * Path to {content type, body as String or byte[], Set-Cookie values...}, read by the server
     * thread while tests add to it.
     */
    final Map<String, Object[]> pages = Collections.synchronizedMap(new HashMap<String, Object[]>());
    // "METHOD /path?query", a request body and the Cookie header of each request
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each request's Content-Type header, or null where it has none.
     */
    final List<String> contentTypes = Collections.synchronizedList(new ArrayList<String>());
    JFrame frame;
    ICEBrowser bean;

    protected void before() throws Exception {
        frame = new JFrame();
        bean = new ICEBrowser();
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path, answering from pages.
        server.createContext("/", this::handle);
        server.start();
        frame.getContentPane().add(bean);
        frame.setSize(600, 400);
        frame.setVisible(true);
        // Lets the empty bean settle before the test starts.
        waitFor();
    }

    /**
     * Logs each request, then answers 200 with the stored page, or 404 with no body for an unknown
     * path; the exchange is closed in both cases.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        // Bodies are decoded as ISO-8859-1 so each byte maps to one character.
        bodies.add(new String(readAll(exchange.getRequestBody()), "ISO-8859-1"));
        cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
        contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
        Object[] page = pages.get(path);
        if (page == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            // String bodies become ISO-8859-1 bytes, so the length given to sendResponseHeaders
            // matches what is written.
            byte[] body = page[1] instanceof byte[] ? (byte[])page[1] : ((String)page[1]).getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", (String)page[0]);
            for (int i = 2; i < page.length; i++)
                exchange.getResponseHeaders().add("Set-Cookie", (String)page[i]);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Serves a page; any further strings are Set-Cookie headers.
     */
    void page(String path, String type, Object body, String... setCookies) {
        // Slots 0 and 1 hold type and body, and cookies follow from slot 2, as handle reads them.
        Object[] page = new Object[2 + setCookies.length];
        page[0] = type;
        page[1] = body;
        System.arraycopy(setCookies, 0, page, 2, setCookies.length);
        pages.put(path, page);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int count(String request) {
        // Counts exact matches of 'METHOD /path?query' in a copy, so the server thread may keep
        // adding meanwhile.
        return Collections.frequency(new ArrayList<String>(requests), request);
    }

    void open(String path) throws Exception {
        // Setting the location starts loading; waitFor blocks until it is laid out.
        bean.setCurrentLocation(url(path));
        waitFor();
    }

    /**
     * Waits until the documents are loaded and laid out, and Swing has done what that asked.
     */
    void waitFor() throws Exception {
        bean.htmlWait();
        // An empty task returns only after everything already queued on the Swing thread has run;
        // the second htmlWait then waits for any loading or layout those tasks started.
        SwingUtilities.invokeAndWait(() -> { });
        bean.htmlWait();
    }

    void resize(int width, int height) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Resized and validated on the Swing thread so the bean lays out at the new size
            // before the wait.
            frame.setSize(width, height);
            frame.validate();
        });
        waitFor();
    }

    protected void after() {
        frame.dispose();
        // Stops the server with no delay for open exchanges.
        server.stop(0);
    }

    /**
     * Serves a blank PNG image.
     */
    void png(String path, int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black, so the PNG is a plain image of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        page(path, "image/png", png.toByteArray());
    }

    /**
     * Shows HTML given as text.
     */
    void show(String html) throws Exception {
        bean.htmlClear();
        bean.htmlAppend(html);
        bean.htmlEnd();
        waitFor();
    }

    String status() {
        // The status text is taken from the bean's child at index 2, cast to JLabel.
        return ((JLabel)bean.getComponent(2)).getText();
    }

    /**
     * The boxes of a type in the top document.
     */
    <T extends Box> List<T> boxes(Class<T> type) throws Exception {
        List<T> boxes = new ArrayList<T>();
        // Follows only the top-level chain through next(), so boxes inside table cells are not
        // included.
        for (Box box = first(doc()); box != null; box = box.next())
            if (type.isInstance(box))
                boxes.add(type.cast(box));
        return boxes;
    }

    FrameInfo top() throws Exception {
        // Private fields are read by name, so renaming them in the bean makes these helpers throw
        // NoSuchFieldException.
        return (FrameInfo)field(bean, "top");
    }

    static DocContainer doc(FrameInfo frame) throws Exception {
        return (DocContainer)field(frame.getDocumentFrame(), "doc");
    }

    DocContainer doc() throws Exception {
        return doc(top());
    }

    static Box first(DocContainer doc) throws Exception {
        return (Box)field(doc, "firstBox");
    }

    /**
     * The words of a chain in order, those in tables too.
     */
    static List<BoxWord> words(Box first) throws Exception {
        List<BoxWord> words = new ArrayList<BoxWord>();
        for (Box box = first; box != null; box = box.next()) {
            if (box instanceof BoxWord)
                words.add((BoxWord)box);
            // Each cell's chain is walked recursively right after its table box, so words inside
            // tables come in with the rest in order.
            if (box instanceof BoxTable)
                for (Object cell : (List<?>)field(box, "cells"))
                    words.addAll(words(((CellInfo)cell).cell.getFirst()));
        }
        return words;
    }

    /**
     * The first word with this text in a chain, looking into tables too.
     */
    static BoxWord word(Box first, String text) throws Exception {
        for (BoxWord word : words(first))
            if (word.getSelectedText().trim().equals(text))
                return word;
        return null;
    }

    BoxWord word(String text) throws Exception {
        return word(first(doc()), text);
    }

    static Object field(Object object, String name) throws Exception {
        // Tries the class and then each superclass, since getDeclaredField sees only fields
        // declared by that one class; the first field of that name found is used.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
