/*
 * Serves a resource from inside a JAR named by an escaped URL carried in a jam URL's host. The
 * constructor decodes the host, loads that JAR through the BrowserClassLoader it obtains, and
 * keeps the URL's file path as the resource name. connect() opens that resource as a stream, and
 * getContent and getInputStream connect first if needed. The content type is guessed from the
 * name's extension.
 */
package ice.protolite.jam;

import ice.iblite.BrowserClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LJamConnection extends URLConnection
{
    private Object content;
    private ClassLoader classLoader;
    private String name;
    private URL embeddedUrl;
    /**
     * Extension-to-type pairs that getContentTypeFor searches in order, ignoring case.
     */
    static String[][] contentTypes = {
        { "html", "text/html" }, 
        { "htm", "text/html" }, 
        { "zip", "application/zip" }, 
        { "txt", "text/plain" } 
        };

    protected LJamConnection( URL url )
        throws MalformedURLException, IOException
    {
        super( url );
        String embeddedURLString;
        try
        {
            // A bad escape in the host comes out of the decoder as NumberFormatException and is
            // reported as MalformedURLException.
            embeddedURLString = LJamURLDecoder.decode( url.getHost() );
        }
        catch ( NumberFormatException e )
        {
            throw new MalformedURLException(
                    "jam Protocol : Bad escape in embedded URL " + url.getHost() );
                        }
        try
        {
            embeddedUrl = new URL( embeddedURLString );
        }
        catch ( MalformedURLException e )
        {
            throw new MalformedURLException(
                    "jam Protocol : Bad embedded URL " + embeddedURLString );
        }
        BrowserClassLoader browserClassLoader = 
	    BrowserClassLoader.getBrowserClassLoader( 
			embeddedUrl.toString(), embeddedUrl.toString() );
        browserClassLoader.loadJar( embeddedUrl ); 
        classLoader = browserClassLoader;
        name = url.getFile();
        // Class loader resource names have no leading slash, so "/docs/a.html" becomes
        // "docs/a.html".
        if ( name.length() > 0 && name.charAt( 0 ) == '/' )
            name = name.substring( 1 );
    }

    public void connect()
        throws IOException
    {
        // A null stream means the JAR lacks the entry, and content is cleared so no stale stream
        // remains.
        InputStream resourceStream = classLoader.getResourceAsStream( name );
        if ( resourceStream == null )
        {
            content = null;
            throw new IOException( name + " not in JAR file" );
        }
        else
        {
            content = resourceStream;
            connected = true;
        }
    }

    public Object getContent()
        throws IOException
    {
        if ( !connected )
            connect();
        return content;
    }

    public String getContentType()
    {
        String type = URLConnection.guessContentTypeFromName( name );
        // Falls back to the table when the platform guess fails.
        if ( type == null || type.equals( "unknown" ) )
            type = getContentTypeFor( name );
        return type;
    }

    public InputStream getInputStream()
        throws IOException
    {
        if ( !connected )
            connect();
        // Each call returns the same stream that connect opened, so callers share its read
        // position.
        if ( content instanceof InputStream )
            return (InputStream) content;
        else
            return classLoader.getResourceAsStream( name );
    }

    public String getContentTypeFor( String name )
    {
        String extension;
        // "a.HTM" gives extension "HTM" and thus "text/html"; "README" has no dot and gives
        // "unknown".
        int extensionPos = name.lastIndexOf( '.' );
        if ( extensionPos < 0 )
            return "unknown";
        try
        {
            extension = name.substring( extensionPos + 1 );
        }
        catch ( StringIndexOutOfBoundsException e )
        {
            extension = "";
        }
        for ( int i = 0; i < contentTypes.length; i++ )
            if ( extension.equalsIgnoreCase( contentTypes[i][0] ) )
                return contentTypes[i][1];

        return "unknown";
    }
}
