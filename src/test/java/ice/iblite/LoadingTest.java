/*
 * Tests loading: cookies set and sent back, cookies written and read across bean instances, the
 * document cache and reload, pages too large to cache, and charsets from headers and META tags.
 * The served pages and recorded requests come from the TestSupport rule.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * Cookies, the document cache and declared charsets.
 */
public class LoadingTest {

    @Rule
    public TestSupport t = new TestSupport();

    private String lastCookies() {
        return t.cookies.get(t.cookies.size() - 1);
    }

    @Test
    public void cookiesAreSentBackAndKeptAcrossBeans() throws Exception {
        // The extra strings are cookies for /set.html: one session cookie, one already expired,
        // one expiring in the far future, and one malformed.
        t.page("/set.html", "text/html", "set", "session=1; path=/", "old=x; expires=Thu, 01-Jan-1970 00:00:00 GMT",
            "kept=2; expires=Fri, 31-Dec-2100 23:59:59 GMT; path=/", "malformed");
        t.page("/check.html", "text/html", "check");
        t.open("/set.html");
        // The first request goes out with no cookies.
        assertNull(lastCookies());
        t.open("/check.html");
        // The expired and malformed cookies are dropped; the other two come back in the order they
        // were set.
        assertEquals("session=1; kept=2", lastCookies());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        t.bean.writeCookies(out);
        out.flush();
        ICEBrowser fresh = new ICEBrowser();
        fresh.readCookies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        fresh.setCurrentLocation(t.url("/check.html?again"));
        fresh.htmlWait();
        // The fresh bean sends only kept=2, since the session cookie has no expiry and is not
        // written.
        assertEquals("only cookies with an expiry are written", "kept=2", lastCookies());
    }

    @Test
    public void visitedPagesComeFromTheCacheUntilReload() throws Exception {
        t.page("/a.html", "text/html", "page a");
        t.page("/b.html", "text/html", "page b");
        t.open("/a.html");
        t.open("/b.html");
        // Opening a.html again, then going back to b.html, is served from the cache, so each page
        // is fetched once.
        t.top().openDocument(1, "a.html", null, null, null);
        t.waitFor();
        t.bean.goBack();
        t.waitFor();
        assertNotNull(t.word("b"));
        assertEquals(1, t.count("GET /a.html"));
        assertEquals(1, t.count("GET /b.html"));
        t.bean.reload();
        t.waitFor();
        // reload skips the cache and fetches b.html a second time.
        assertEquals(2, t.count("GET /b.html"));
        assertNotNull(t.word("b"));
    }

    @Test(timeout = 30000)
    public void pageLargerThanTheCacheIsShownAndFetchedAgain() throws Exception {
        // read again from the start in the charset its META names
        StringBuilder html = new StringBuilder("<HEAD><META HTTP-EQUIV=\"Content-Type\""
            + " CONTENT=\"text/html; charset=UTF-8\"></HEAD><!--");
        // About 1.1 million characters of comment are too large for the document cache.
        for (int i = 0; i < 1100000; i++)
            html.append('x');
        t.page("/big.html", "text/html", html.append("-->end").toString());
        t.page("/small.html", "text/html", "small");
        t.open("/big.html");
        assertNotNull(t.word("end"));
        t.open("/small.html");
        t.open("/big.html");
        assertNotNull(t.word("end"));
        // The big page was not cached, so opening it again fetched it a second time.
        assertEquals("a page the cache can't hold is not kept", 2, t.count("GET /big.html"));
    }

    @Test(timeout = 30000)
    public void declaredCharsetsDecodeLetters() throws Exception {
        // The charset comes from the Content-Type header here, and from the META tag in the next
        // page.
        t.page("/latin.html", "text/html; charset=ISO-8859-1", "caf\u00e9".getBytes("ISO-8859-1"));
        t.page("/meta.html", "text/html", ("<HEAD><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">"
            + "</HEAD>na\u00efve caf\u00e9").getBytes("UTF-8"));
        t.open("/latin.html");
        assertNotNull(t.word("caf\u00e9"));
        t.open("/meta.html");
        assertNotNull(t.word("caf\u00e9"));
        assertNotNull(t.word("na\u00efve"));
        // "UTF8" is accepted as a charset name, and Cyrillic letters decode from it.
        t.page("/utf8.html", "text/html; charset=UTF8", "\u043c\u0438\u0440 \u4e16".getBytes("UTF-8"));
        t.open("/utf8.html");
        assertNotNull(t.word("\u043c\u0438\u0440"));
    }
}
