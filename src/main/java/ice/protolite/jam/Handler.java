package ice.protolite.jam;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for the jam protocol, found by the JDK through the
 * ice.protolite package prefix in java.protocol.handler.pkgs.
 */
public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection( URL u )
        throws IOException
    {
        return new LJamConnection( u );
    }
}
