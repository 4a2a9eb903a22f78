package ice.iblite;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads one URL. The bytes read are kept, so that restart() can start the stream again from the
 * first byte without asking the server again (a POST is not sent twice).
 */
class BrowserURLLoader {

    private URL url;
    private URLConnection connection;
    private InputStream source;
    private byte[] data = new byte[4096];
    // bytes kept, and the position the stream reads next
    private int count, position;

    BrowserURLLoader(URL url) {
        this.url = url;
    }

    Image getImage() {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    /**
     * The connection, opened on first use.
     */
    synchronized URLConnection getConnection() throws IOException {
        if (connection == null)
            connection = url.openConnection();
        return connection;
    }

    /**
     * Starts again: the next stream read begins at the first byte.
     */
    synchronized void restart() {
        position = 0;
    }

    /**
     * The document's bytes, from the position reached.
     */
    synchronized InputStream getInputStream() throws IOException {
        if (source == null)
            source = getConnection().getInputStream();
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return BrowserURLLoader.this.read(b, off, len);
            }

            public void close() throws IOException {
                source.close();
            }
        };
    }

    private synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (position == count) {
            if (count + len > data.length) {
                byte[] grown = new byte[Math.max(data.length * 2, count + len)];
                System.arraycopy(data, 0, grown, 0, count);
                data = grown;
            }
            int n = source.read(data, count, len);
            if (n < 0)
                return -1;
            count += n;
        }
        int n = Math.min(len, count - position);
        System.arraycopy(data, position, b, off, n);
        position += n;
        return n;
    }
}
