package ice.iblite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads one document on a thread of its own and hands it to the parser: from the document cache
 * when it holds the URL, else from the connection, with cookies sent before the request and saved
 * after it.
 */
class ProcessURL implements Runnable {

    // one cache shared by every document; Reload discards its entry
    static LexCache cache = new LexCache(1000000);

    private FrameInfo frameInfo;
    private DocContainer doc;
    private Parser parser;
    private URL url;
    private String postData;
    private Thread thread;
    private URLConnection connection;
    private volatile boolean stopped;

    ProcessURL(FrameInfo frameInfo, DocContainer doc, Parser parser, URL url, String postData) {
        this.frameInfo = frameInfo;
        this.doc = doc;
        this.parser = parser;
        this.url = url;
        this.postData = postData;
    }

    synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "loader");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops loading; a connection still reading is closed.
     */
    void stop() {
        stopped = true;
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection)connection).disconnect();
    }

    public void run() {
        try {
            LexCacheCell cell = postData == null ? cache.find(url) : null;
            if (cell != null) {
                parser.parseStream(cell, "text/html", null, cell.getSize(), null);
                return;
            }
            BrowserURLLoader loader = new BrowserURLLoader(url);
            connection = loader.getConnection();
            frameInfo.getCookieSupport().setCookieHeader(url, connection);
            if (postData != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes("ISO-8859-1"));
                out.close();
            }
            loader.getInputStream();
            frameInfo.getCookieSupport().saveCookies(url, connection);
            if (stopped)
                return;
            // a redirected document takes its base from where it was found
            if (!BrowserTools.sameOrigin(connection.getURL(), url))
                frameInfo.setDocumentBaseString(connection.getURL().toString());
            String contentType = connection.getContentType();
            if (contentType == null)
                contentType = "text/html";
            if (postData == null && contentType.toLowerCase().startsWith("text/html"))
                cell = cache.create(url, url.toString());
            parser.load(loader, contentType, cell);
        } catch (IOException e) {
            if (!stopped) {
                frameInfo.showStatus("Cannot open " + url + ": " + e);
                doc.setLoaded(true, false);
            }
        }
    }
}
