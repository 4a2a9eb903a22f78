package ice.iblite;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

/**
 * Transient cookie support.
 * The application has to call readCookies() to load cookies
 * from previous sessions.
 */

class CookieSupport
{
	/**
	 * Switch to turn off cookies.
	 */
	static boolean enabled = true;

	/**
	 * The list of cookies.
	 */
	private Vector cookies;

	CookieSupport() {
		cookies = new Vector();
	}

	/**
	 * Saves cookies from a URLConnection.
	 * @returns true if cookies have been saved, else false.
	 */
	boolean saveCookies(URL url, URLConnection connection) {
		if (!enabled) return false;

		boolean isChanged = false;
		String headerKey = "";

		// Index 0 is skipped, and the loop ends once the header key is null, which is taken as
		// past the last header. The key starts as "" so the loop is entered.
		for(int i = 1; headerKey != null; i++)
		{
		    headerKey = connection.getHeaderFieldKey(i);
		    String headerFieldValue = connection.getHeaderField(i);
		    if(headerKey != null && 
		    		headerFieldValue != null && 
		    		"set-cookie".equalsIgnoreCase(headerKey)) 
		    {
		    	Cookie cookie = Cookie.parse(url, headerFieldValue);
		    	if(cookie != null) {
		    		addCookie(cookie);
		    		isChanged = true;
		    	}
		    }
		}
		return isChanged;
	}

	/**
	 * Adds a cookie, or replaces it if a matching cookie
	 * exists.
	 */
	private void addCookie(Cookie cookie) {
		/*
		 * Do not add if already expired.
		 */
		if(cookie.expires != null && cookie.expires.before(new Date())) {
			return;
		}

		int size = cookies.size();
		for(int i = 0; i < size; i++) {
			Cookie c = (Cookie)cookies.elementAt(i);
			if(cookie.domain.equals(c.domain) &&
				cookie.path.equals(c.path) &&
				cookie.name.equals(c.name)) 
			{
				// Same domain, path and name replaces in place and keeps the list position.
				cookies.setElementAt(cookie, i);	
				return;
			}
		}
		cookies.addElement(cookie);
	}

	/**
	 * Sets the cookie header for the connection.
	 */
	void setCookieHeader(URL url, URLConnection connection) {
		if (!enabled) return;

		String host = url.getHost();
		// Only the plain "http" protocol gets cookies, so "https" requests send none.
		if(host == null || !"http".equals(url.getProtocol())) {
			return;
		}

		Vector cookies = new Vector();
		/*
		 * get all cookies matching the host.
		 */
		int size = this.cookies.size();
		for(int i = 0; i < size; i++) {
			Cookie cookie = (Cookie)this.cookies.elementAt(i);
			if(cookie.expires == null || 
				!cookie.expires.before(new Date())) 
			{
				/*
				 * the non-expired ones
				 */
				if(domainMatches(host, cookie.domain)) {
					cookies.addElement(cookie);
				}
			}
		}
		if(cookies.size() < 1) {
			return;
		}

		String value = "";
		size = cookies.size();
		for(int i = 0; i < size; i++)
		{
			Cookie cookie = (Cookie)cookies.elementAt(i);
		    if(i != 0) {
		   		value += "; ";
		    }
		    // Pairs are joined as "a=1; b=2".
		    value += cookie.name + "=" + cookie.value;
		}
		connection.setRequestProperty("Cookie", value);
	}

	/**
	 * Checks whether the host lies in the cookie domain, either
	 * equal to it or ending with it on a label boundary.
	 */
	private static boolean domainMatches(String host, String domain) {
		if(domain == null || !host.endsWith(domain)) {
			return false;
		}
		// A leading-dot domain matches any host ending with it.
		if(host.length() == domain.length() || domain.startsWith(".")) {
			return true;
		}
		return host.charAt(host.length() - domain.length() - 1) == '.';
	}

	/**
	 * Write the cookies to an output stream.
	 */
	void writeCookies(ObjectOutput output) {
		if (!enabled) return;
		try {
			Vector transientCookies = new Vector();
			for(int i = 0; i < cookies.size(); i++) {
				Cookie cookie = (Cookie)cookies.elementAt(i);
				// Only cookies with a future expiry are written, so cookies without an expiry are
				// dropped.
				if(cookie.expires != null && cookie.expires.after(new Date())) {
					/*
					 * not expired
					 */
		    		transientCookies.addElement(cookie);
				}
			}
			output.writeObject(transientCookies);
		}
		catch(Exception e) {}
	}

	/**
	 * Read the cookies from an input stream.
	 */
	void readCookies(ObjectInput input) {
		if (!enabled) return;
		try {
			Vector v = (Vector)input.readObject();
		    for(int i = 0; i < v.size(); i++) {
		    	Cookie cookie = (Cookie)v.elementAt(i);
	    		// Going through addCookie drops expired cookies and merges duplicates. On failure,
	    		// cookies added earlier stay.
	    		addCookie(cookie);
		    }
		}
		catch(Exception e) {}
	}

}
