package ice.iblite;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class loader for applets and for the jam protocol. It loads classes and
 * resources from jars read into memory and, for a directory code base,
 * from URLs relative to the code base. One loader exists per key.
 */
public class BrowserClassLoader extends ClassLoader {
    /**
     * The loaders by key.
     */
    private static Hashtable loaders = new Hashtable();

    private URL codeBase;			// the code base
    private boolean jarBase;			// the code base is a jar, not a directory
    private Hashtable entries = new Hashtable();	// jar entry name -> byte[]
    private Hashtable jars = new Hashtable();	// URL strings of the loaded jars
    private ThreadGroup threadGroup;		// thread group of the applets

    /**
     * Create a loader for a code base.
     */
    private BrowserClassLoader(URL codeBase) {
	super(BrowserClassLoader.class.getClassLoader());
	this.codeBase = codeBase;
	// A directory code base always ends with '/'; anything else is a jar.
	this.jarBase = !codeBase.toString().endsWith("/");
	this.threadGroup = new ThreadGroup("applet-" + codeBase);
    }

    /**
     * Return the loader for a key, creating it for the code base if there
     * is none yet.
     */
    public static synchronized BrowserClassLoader getBrowserClassLoader(
	    String key, String codeBase) throws IOException {
	BrowserClassLoader loader = (BrowserClassLoader)loaders.get(key);
	if (loader == null) {
	    loader = new BrowserClassLoader(new URL(codeBase));
	    loaders.put(key, loader);
	}
	return loader;
    }

    /**
     * Read all entries of a jar into memory, unless it is already loaded.
     */
    public synchronized void loadJar(URL jarUrl) throws IOException {
	String key = jarUrl.toString();
	if (jars.containsKey(key)) {
	    return;
	}
	ZipInputStream in = new ZipInputStream(jarUrl.openStream());
	try {
	    ZipEntry entry;
	    while ((entry = in.getNextEntry()) != null) {
		if (!entry.isDirectory()) {
		    entries.put(entry.getName(), readAll(in));
		}
	    }
	} finally {
	    in.close();
	}
	jars.put(key, key);
    }

    /**
     * Load the archive jars named relative to the code base; jars that
     * cannot be read are skipped.
     */
    public void setArgs(String[] args) {
	for (int i = 0; i < args.length; i++) {
	    try {
		loadJar(new URL(codeBase, args[i]));
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * Return the thread group for the threads of this loader's applets.
     */
    public ThreadGroup getThreadGroup() {
	return threadGroup;
    }

    /**
     * Return the image at a URL, taken from a loaded jar when the URL lies
     * under the code base and the jar holds that path.
     */
    public Image getImage(URL url) {
	String base = codeBase.toString();
	String name = url.toString();
	if (!jarBase && name.startsWith(base)) {
	    byte[] data = (byte[])entries.get(name.substring(base.length()));
	    if (data != null) {
		return Toolkit.getDefaultToolkit().createImage(data);
	    }
	}
	return Toolkit.getDefaultToolkit().createImage(url);
    }

    /**
     * Find a class the parent does not have, first in the loaded jars, then
     * under a directory code base.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
	String path = name.replace('.', '/') + ".class";
	byte[] data = (byte[])entries.get(path);
	if (data == null && !jarBase) {
	    try {
		InputStream in = new URL(codeBase, path).openStream();
		try {
		    data = readAll(in);
		} finally {
		    in.close();
		}
	    } catch (IOException e) {
	    }
	}
	if (data == null) {
	    throw new ClassNotFoundException(name);
	}
	return defineClass(name, data, 0, data.length);
    }

    /**
     * Open a resource: from the parent, else from a loaded jar, else under
     * a directory code base. Returns null if none has it.
     */
    public InputStream getResourceAsStream(String name) {
	ClassLoader parent = getParent();
	InputStream in = (parent != null) ? parent.getResourceAsStream(name) : null;
	if (in != null) {
	    return in;
	}
	byte[] data = (byte[])entries.get(name);
	if (data != null) {
	    return new ByteArrayInputStream(data);
	}
	if (jarBase) {
	    // A missing entry of a jar code base must stay missing.
	    return null;
	}
	try {
	    return new URL(codeBase, name).openStream();
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Return the URL of a resource under a directory code base, if it can
     * be opened.
     */
    protected URL findResource(String name) {
	if (jarBase) {
	    return null;
	}
	try {
	    URL url = new URL(codeBase, name);
	    url.openStream().close();
	    return url;
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Read a stream to its end.
     */
    private static byte[] readAll(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buf = new byte[4096];
	int n;
	while ((n = in.read(buf)) > 0) {
	    out.write(buf, 0, n);
	}
	return out.toByteArray();
    }
}
