/*
 * Turns the value of one Set-Cookie header into a cookie. The first pair gives the name and value.
 * The domain defaults to the URL's host and the path to the URL's directory. Later domain, path
 * and expires attributes replace those defaults, and every other attribute is ignored.
 */
package ice.iblite;

import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One cookie, as a Set-Cookie header gave it.
 */
class Cookie implements Serializable {

    /**
     * Tried in this order by parseDate; the first pattern that parses wins.
     */
    private static final String[] DATE_FORMATS = { "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd-MMM-yy HH:mm:ss zzz" };

    String name, value, domain, path;
    // null for a cookie that lasts the session
    Date expires;

    /**
     * Parses a Set-Cookie value sent with the given URL. Returns null if it is malformed.
     */
    static Cookie parse(URL url, String header) {
        StringTokenizer st = new StringTokenizer(header, ";");
        if (!st.hasMoreTokens())
            return null;
        Cookie cookie = new Cookie();
        String pair = st.nextToken();
        int eq = pair.indexOf('=');
        // Rejects a first pair with no '=' (eq is -1), a leading '=' (eq is 0), or a name that is
        // blank once trimmed, as in " =x".
        if (eq < 1 || pair.substring(0, eq).trim().length() == 0)
            return null;
        cookie.name = pair.substring(0, eq).trim();
        cookie.value = pair.substring(eq + 1).trim();
        cookie.domain = url.getHost().toLowerCase();
        String file = url.getPath();
        // Keeps the URL path up to its last slash: "/a/b/c.html" gives "/a/b". Both "/c.html"
        // (slash at index 0) and "" give "/".
        cookie.path = file.lastIndexOf('/') > 0 ? file.substring(0, file.lastIndexOf('/')) : "/";
        while (st.hasMoreTokens()) {
            String attribute = st.nextToken();
            eq = attribute.indexOf('=');
            // A flag such as "secure" gets an empty value and matches no key. An empty domain or
            // path keeps its default, and a later attribute overrides an earlier one.
            String key = (eq < 0 ? attribute : attribute.substring(0, eq)).trim().toLowerCase();
            String val = eq < 0 ? "" : attribute.substring(eq + 1).trim();
            if (key.equals("domain") && val.length() > 0)
                cookie.domain = val.toLowerCase();
            else if (key.equals("path") && val.length() > 0)
                cookie.path = val;
            else if (key.equals("expires"))
                cookie.expires = parseDate(val);
        }
        return cookie;
    }

    /**
     * Builds a new format per pattern, in GMT with a US locale for English day and month names.
     * Returns null if no pattern parses, so the cookie lasts only the session.
     */
    private static Date parseDate(String date) {
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(date);
            } catch (ParseException e) {
            }
        }
        return null;
    }
}
