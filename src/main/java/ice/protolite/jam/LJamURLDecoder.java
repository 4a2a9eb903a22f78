package ice.protolite.jam;

/**
 * Decodes the escaped jar URL embedded in a jam URL
 * (jam://&lt;escaped jar URL&gt;/&lt;path in jar&gt;).
 */
public class LJamURLDecoder
{
    /**
     * Replace each %XX hex escape by the character with that code; all
     * other characters, '+' included, are kept.
     *
     * @throws NumberFormatException if a '%' is not followed by two hex digits
     */
    public static String decode( String s )
    {
        StringBuffer sb = new StringBuffer( s.length() );
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if ( c == '%' )
            {
                if ( i + 2 >= s.length() )
                    throw new NumberFormatException( "Bad escape in " + s );
                int hi = hexValue( s.charAt( i + 1 ) );
                int lo = hexValue( s.charAt( i + 2 ) );
                if ( hi < 0 || lo < 0 )
                    throw new NumberFormatException( "Bad escape in " + s );
                sb.append( (char) ( hi * 16 + lo ) );
                i += 2;
            }
            else
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    private static int hexValue( char c )
    {
        return "0123456789abcdef".indexOf( Character.toLowerCase( c ) );
    }
}
