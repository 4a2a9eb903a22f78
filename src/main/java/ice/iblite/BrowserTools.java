package ice.iblite;

import java.net.URL;

/**
 * Helpers on URLs.
 */
class BrowserTools {

    /**
     * True if both URLs name the same document, the #ref aside.
     */
    static boolean sameOrigin(URL a, URL b) {
        return a.getProtocol().equals(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
            && port(a) == port(b) && a.getFile().equals(b.getFile());
    }

    private static int port(URL url) {
        return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    }
}
