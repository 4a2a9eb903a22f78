package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Scans a stream of characters for tokens (tags or text chunks).
 * Can record all scanned input characters into a cache cell.
 */
final class Lex {


/**
 * Returns the current position of read pointer.
 */
int getPosition()
{
	return position;
}


/**
 * Sets mode to or from preformatted text.
 * Changes parsing behaviour. Preformatted text is comparable to the PRE tag.
 */
void setPre(boolean mode)
{
	pre = mode;
	atLineStart = true;		// the first line break after entering pre mode is dropped
}


/**
 * Returns whether parsing under preformatted mode.
 */
boolean isPre()
{
	return pre;
}


/**
 * Sets mode to or from ignoring all tags.
 * Changes parsing behaviour.
 */
void setIgnoreMarkup(boolean mode)
{
	ignoreMarkup = mode;
}


/**
 * Sets or clears character entity translation.
 */
void setDecodeRefs(boolean mode)
{
	decodeRefs = mode;
}



//////////////////////////////////////////////////////////////////////
//                                                                  //
//  START SCANNER PART                                              //
//                                                                  //
//////////////////////////////////////////////////////////////////////


/**
 * Initializes input, sets read pointer to the start.
 */
void init(Reader reader, LexCacheCell cache, String charset)
throws IOException
{
	try
	{
		this.reader = reader;
		cacheCell = cache;
		// Reads one character ahead. cur always holds the next unconsumed character, or -1 at the
		// end, and reaches the cache only when advance consumes it.
		cur = this.reader.read();
		position = 0;
		multiByte = false;
		// These names enable multiByte handling in readText. The match is case-sensitive, and some
		// names match by prefix only.
		if (charset != null)
		{
			if (charset.equals("Big5"))
				multiByte = true;
			else if (charset.equals("UTF8"))
				multiByte = true;
			else if (charset.equals("SJIS"))
				multiByte = true;
			else if (charset.startsWith("EUC_"))
				multiByte = true;
			else if (charset.startsWith("ISO2"))
				multiByte = true;
			else if (charset.startsWith("JIS"))
				multiByte = true;
		}
	}
	catch (IOException ex)
	{
		// Rethrows the IOException itself, unchecked and unwrapped.
		throw rethrow(ex);		// passes the I/O error on unchecked
	}
}


/**
 * Reads the next unit, buffers its character content.
 * Returns -1 at the end, 2 for text, 3 for a tag, 4 for a comment.
 */
int nextToken()
{
	// Before init or after closeReader, every call returns -1.
	if (reader == null)
		return -1;
	if (cur < 0)
	{
		// End of input closes the reader and releases the cache cell.
		closeReader();
		return -1;
	}

	try
	{
		leadingSpace = false;
		// The buffer is reused, so getText is valid only until the next call.
		bufLen = 0;

		if (skipWhitespace())		// skip whitespace, remember leadingSpace
		{
			// In pre mode skipWhitespace has already copied the spaces into buf, so they become
			// one text token.
			if (pre)                // preserve whitespace when in preformat mode
			{
				tokenType = 2;
				return tokenType;
			}
			else
				leadingSpace = true;
		}
		if (pre)                    // line breaks and tabs become text tokens
		{
			boolean isLineStart = atLineStart;
			atLineStart = false;
			// A CR LF or LF CR pair counts as one break. The first break after setPre yields no
			// token, and scanning continues with the next character.
			if ((cur == '\n') || (cur == '\r'))
			{
				tokenType = 2;
				int c = cur;
				advance();
				if ((c == '\n') && (cur == '\r')  ||
				    (c == '\r') && (cur == '\n'))
					advance();
				if (!isLineStart)
				{
					buf[0] = '\n';
					bufLen = 1;
					return tokenType;
				}
			}
			else
			if (cur == '\t')
			{
				tokenType = 2;
				advance();
				// A tab becomes one space and is not expanded to a column.
				buf[0] = ' ';
				bufLen = 1;
				return tokenType;
			}
		}

		if ((cur == '<') && !ignoreMarkup)		// handle comment + tag:
		{
			advance();
			// "< " is taken as a literal '<' text token; the space is left for the next token.
			if (cur == ' ')
			{
				buf[0] = '<';
				bufLen = 1;
				tokenType = 2;
			}
			else
			{
				// commentStage counts the characters "!", "-", "-" at offsets 0 to 2; only 3 means
				// "<!--".
				commentStage = 0;           // tag can be a comment <!---->
				skipComment();
				if (commentStage == 3)
					tokenType = 4;
				else
					tokenType = 3;
			}
		}
		else
		if ((cur == '&') && !ignoreMarkup && decodeRefs)    // handle character entity ref
		{
			readEntityName();
			decodeBuffer();
			tokenType = 2;
		}
		else										       // else read raw text content
		{
			readText();
			tokenType = 2;
		}
	}
	catch (IOException ex)
	{
		closeReader();
	}
	// closeReader sets tokenType to -1, so an I/O error ends the stream.
	return tokenType;
}


/**
 * Returns the characters for the current token.
 */
String getText()
{
	return new String(buf, 0, bufLen);
}


/**
 * Returns true if current token had a leading space.
 */
boolean hasLeadingSpace()
{
	// In pre mode spaces are tokens of their own, so no leading space is reported.
	if (leadingSpace && !pre)
		return true;
	return false;
}


/**
 * Returns the reader into an unused state. No effect on cached data.
 */
void closeReader()
{
	try
	{
		if (reader != null)
			reader.close();
	}
	catch (IOException ex)
	{}
	reader = null;
	tokenType = -1;
	if (cacheCell != null)
		cacheCell.release();
}


/**
 * Consumes all whitespace characters starting from current position.
 * Returns true if there was at least one whitespace character.
 */
private boolean skipWhitespace()
throws IOException
{
	int numSkipped = 0;
	if (pre)
	{
		// Only spaces are skipped here; line breaks and tabs are turned into tokens by nextToken.
		while ((cur >= 0) && (cur == ' '))		// skip spaces only
		{
			if (pre)
				appendChar();
			advance();
			numSkipped++;
		}
	}
	else
	{
		while ((cur >= 0) && ((cur == ' ') || (cur == '\n') || (cur == '\r') || (cur == '\t')))
		{
			advance();
			numSkipped++;
		}
	}
	if (numSkipped > 0)
		return true;
	return false;
}


/**
 * Assumes the '<' character has been read. Seeks a matching '>'
 * (skipping until met) or the end of stream.
 * A real comment is processed as a comment, skipping until its end.
 */
private void skipComment()
throws IOException
{
	// offset counts characters after '<'. The tag text in buf holds neither '<' nor '>'.
	int offset = 0;
	while ((cur >= 0) && (commentStage < 3))
	{
		if (cur == '>')         // end of tag
		{
			advance();
			break;
		}
		// A match counts only at its own offset, so stage 3 is reached only by exactly "!--". The
		// loop then stops, leaving "!--" in buf.
		if  (((offset == 0) && (cur == '!'))        ||
		     ((offset == 1) && (cur == '-'))        ||
		     ((offset == 2) && (cur == '-')))
		{
			commentStage++;
		}
		appendChar();
		advance();
		offset++;
	}

	// Now seek the comment end.
	if (commentStage == 3)
	{
		int c2 = 0;
		int c3 = 0;
		while (cur >= 0)
		{
			// The comment ends at "-->" or "-!>". The opening dashes are not counted, so "<!-->"
			// is not closed by its own '>'.
			if ((cur == '>') && ((c2 == '-') || (c2 == '!')) && (c3 == '-'))
			{
				advance();
				break;
			}
			c3 = c2;
			c2 = cur;
			advance();
		}
	}

	while ((cur >= 0) && (cur == '\r'))
		advance();              // skip over carriage returns
}


/**
 * Initiates writing bytes of the current text token into the buffer:
 * Parse until space characters, "<" or "&" issued or newline.
 */
private void readText()
throws IOException
{
	if (multiByte)
	{
		// A character above 4096 is returned alone and flagged with leadingSpace, even without
		// whitespace before it.
		if (cur > 4096)				// a wide char makes a token of its own
		{
			appendChar();
			advance();
			leadingSpace = true;
			return;
		}
		// A run stops at a space (except in pre mode), at '<', at '&' when decoding (neither
		// applies while markup is ignored), and at any line break.
		while ((cur >= 0) &&
		       ((cur != ' ') || pre) &&
		       ((cur != '<') && ((cur != '&') || !decodeRefs) || ignoreMarkup) &&
		       (cur != '\n') && (cur != '\r'))
		{
			if (cur == '\t')
				return;
			// A wide character ends the run without being consumed and stays in cur.
			if (cur > 4096)
				break;
			appendChar();
			advance();
		}
	}
	else
	{
		while ((cur >= 0) &&
		       ((cur != ' ') || pre) &&
		       ((cur != '<') && ((cur != '&') || !decodeRefs) || ignoreMarkup) &&
		       (cur != '\n') && (cur != '\r'))
		{
			if (cur == '\t')
				return;			// leave the tab for the next token
			appendChar();
			advance();
		}
	}
}


/**
 * Fills the output buffer with the remaining characters belonging to
 * the character entity, starting with the '&' character.
 */
private void readEntityName()
throws IOException
{
	while (cur >= 0)
	{
		if (cur == ';')
		{
			appendChar();
			advance();
			break;
		}
		// The name ends after ';', which is included, or before whitespace or '<', which are not.
		// A second '&' does not end it.
		if ((cur == ' ') || (cur == '<') || (cur == '\n') || (cur == '\r'))
			break;
		if (cur == '\t')		// leave other whitespace chars to the text token
			break;
		appendChar();
		advance();
	}
}


/**
 * Decodes the character entity in the character array buffer,
 * and replaces buffer content with the decoded single char.
 */
void decodeBuffer()
{
	// buf[0] is the '&'; a lone '&' stays as text.
	if (bufLen < 2)
		return;
	String entityName = new String(buf, 1, bufLen-1);
	char c = entityChar(entityName);
	// Unknown names keep their raw text, so "&foo;" passes through unchanged.
	if (c != '*')
	{
		buf[0] = c;
		bufLen = 1;
	}
}


private void appendChar()
{
	// Grows by 1024 chars at a time and never shrinks.
	if (bufLen >= buf.length)
	{
		char[] oldBuf = buf;
		buf = new char[oldBuf.length + 1024];
		System.arraycopy(oldBuf, 0, buf, 0, oldBuf.length);
	}
	buf[bufLen++] = (char)cur;
}


private void advance()
throws IOException
{
	// Each character is recorded when it is consumed, so the cache receives the input in order and
	// without gaps.
	if (cacheCell != null)
		cacheCell.write(cur);
	cur = reader.read();
	position++;
}


@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
throws T
{
	// The unchecked cast is erased, so the original exception escapes unwrapped. The return type
	// lets callers write "throw rethrow(ex)".
	throw (T)thrown;
}


private Reader reader;
private LexCacheCell cacheCell;
private int cur;
private int position;
private char[] buf = new char[1024];
private int bufLen;
private boolean pre = false;
private boolean ignoreMarkup = false;
private boolean decodeRefs = true;
private boolean multiByte = false;
private int tokenType = -1;
private boolean leadingSpace = false;
private int commentStage;
private boolean atLineStart = false;



//////////////////////////////////////////////////////////////////////
//                                                                  //
//  START SCANNER TABLE PART                                        //
//                                                                  //
//////////////////////////////////////////////////////////////////////


/**
 * @return the character corresponding to the given entity,
 * or '*' if the entity is unknown.
 */
private static final char entityChar(String entity)
{
	// Because '*' marks an unknown name, an entity that decodes to '*' is treated as unknown by
	// decodeBuffer.
	char c = '*';	// checked for by decodeBuffer
	if (entity.endsWith(";"))
		entity = entity.substring(0, entity.length()-1);
	Integer val = (Integer)entities.get(entity);
	// The table lookup is case-sensitive ("Auml" and "auml" differ), but these six names match in
	// any case. A '#' name is parsed by Tag.parseNumber and truncated to a char.
	if (entity.equalsIgnoreCase("LT"))
		c = '<';
	else
	if (entity.equalsIgnoreCase("GT"))
		c = '>';
	else
	if (entity.equalsIgnoreCase("AMP"))
		c = '&';
	else
	if (entity.equalsIgnoreCase("QUOT"))
		c = '\"';
	else
	if (entity.equalsIgnoreCase("COPY"))
		c = (char)169;	// 174 for Registered
	else
	if (entity.equalsIgnoreCase("REG"))
		c = (char)174;
	else
	if ((entity.length() >= 2) && (entity.charAt(0) == '#'))
		c = (char)Tag.parseNumber(entity.substring(1));
	else
	if (val != null)
		c = (char)val.intValue();
	return c;
}


/**
 * Replaces all character entities encountered in the given string by
 * the corresponding characters. Unknown entity names become '*'.
 */
static String decodeString(String string)
{
	// Returns the same string when it holds no '&' or no ';'.
	if ((string == null) || (string.indexOf('&') < 0) || (string.indexOf(';') < 0))
		return string;
	StringBuffer buffer = new StringBuffer(1200);
	int len = string.length();
	for (int i=0; i<len; )
	{
		int pos = string.indexOf("&", i);
		if (pos < 0)
		{
			buffer.append(string.substring(i));
			break;
		}
		int clsPos = string.indexOf(";", pos);
		if (clsPos < 0)	// leave remaining string as it is
		{
			buffer.append(string.substring(i));
			break;
		}
		buffer.append(string.substring(i, pos));
		// Everything between '&' and the next ';' is taken as a name, so "a & b;" becomes "a *".
		buffer.append(entityChar(string.substring(pos+1,clsPos)));
		i = clsPos+1;
	}
	return new String(buffer);
}


/**
 * Maps known character entity names to character codes.
 */
static Hashtable entities = new Hashtable();


static
{
	entities.put("nbsp",	new Integer(160));
	entities.put("iexcl",	new Integer(161));
	entities.put("cent",	new Integer(162));
	entities.put("pound",	new Integer(163));
	entities.put("curren",	new Integer(164));
	entities.put("yen",	new Integer(165));
	entities.put("brvbar",	new Integer(166));
	entities.put("sect",	new Integer(167));
	entities.put("uml",	new Integer(168));
	entities.put("copy",	new Integer(169));
	entities.put("ordf",	new Integer(170));
	entities.put("laquo",	new Integer(171));
	entities.put("not",	new Integer(172));
	entities.put("shy",	new Integer(173));
	entities.put("reg",	new Integer(174));
	entities.put("macr",	new Integer(175));
	entities.put("deg",	new Integer(176));
	entities.put("plusmn",	new Integer(177));
	entities.put("sup2",	new Integer(178));
	entities.put("sup3",	new Integer(179));
	entities.put("acute",	new Integer(180));
	entities.put("micro",	new Integer(181));
	entities.put("para",	new Integer(182));
	entities.put("middot",	new Integer(183));
	entities.put("cedil",	new Integer(184));
	entities.put("sup1",	new Integer(185));
	entities.put("ordm",	new Integer(186));
	entities.put("raquo",	new Integer(187));
	entities.put("frac14",	new Integer(188));
	entities.put("frac12",	new Integer(189));
	entities.put("frac34",	new Integer(190));
	entities.put("iquest",	new Integer(191));
	entities.put("Agrave",	new Integer(192));
	entities.put("Aacute",	new Integer(193));
	entities.put("Acirc",	new Integer(194));
	entities.put("Atilde",	new Integer(195));
	entities.put("Auml",	new Integer(196));
	entities.put("Aring",	new Integer(197));
	entities.put("AElig",	new Integer(198));
	entities.put("Ccedil",	new Integer(199));
	entities.put("Egrave",	new Integer(200));
	entities.put("Eacute",	new Integer(201));
	entities.put("Ecirc",	new Integer(202));
	entities.put("Euml",	new Integer(203));
	entities.put("Igrave",	new Integer(204));
	entities.put("Iacute",	new Integer(205));
	entities.put("Icirc",	new Integer(206));
	entities.put("Iuml",	new Integer(207));
	entities.put("ETH",	new Integer(208));
	entities.put("Ntilde",	new Integer(209));
	entities.put("Ograve",	new Integer(210));
	entities.put("Oacute",	new Integer(211));
	entities.put("Ocirc",	new Integer(212));
	entities.put("Otilde",	new Integer(213));
	entities.put("Ouml",	new Integer(214));
	entities.put("times",	new Integer(215));
	entities.put("Oslash",	new Integer(216));
	entities.put("Ugrave",	new Integer(217));
	entities.put("Uacute",	new Integer(218));
	entities.put("Ucirc",	new Integer(219));
	entities.put("Uuml",	new Integer(220));
	entities.put("Yacute",	new Integer(221));
	entities.put("THORN",	new Integer(222));
	entities.put("szlig",	new Integer(223));
	entities.put("agrave",	new Integer(224));
	entities.put("aacute",	new Integer(225));
	entities.put("acirc",	new Integer(226));
	entities.put("atilde",	new Integer(227));
	entities.put("auml",	new Integer(228));
	entities.put("aring",	new Integer(229));
	entities.put("aelig",	new Integer(230));
	entities.put("ccedil",	new Integer(231));
	entities.put("egrave",	new Integer(232));
	entities.put("eacute",	new Integer(233));
	entities.put("ecirc",	new Integer(234));
	entities.put("euml",	new Integer(235));
	entities.put("igrave",	new Integer(236));
	entities.put("iacute",	new Integer(237));
	entities.put("icirc",	new Integer(238));
	entities.put("iuml",	new Integer(239));
	entities.put("eth",	new Integer(240));
	entities.put("ntilde",	new Integer(241));
	entities.put("ograve",	new Integer(242));
	entities.put("oacute",	new Integer(243));
	entities.put("ocirc",	new Integer(244));
	entities.put("otilde",	new Integer(245));
	entities.put("ouml",	new Integer(246));
	entities.put("divide",	new Integer(247));
	entities.put("oslash",	new Integer(248));
	entities.put("ugrave",	new Integer(249));
	entities.put("uacute",	new Integer(250));
	entities.put("ucirc",	new Integer(251));
	entities.put("uuml",	new Integer(252));
	entities.put("yacute",	new Integer(253));
	entities.put("thorn",	new Integer(254));
	entities.put("yuml",	new Integer(255));

	entities.put("ndash",  new Integer(8211));
	entities.put("mdash",  new Integer(8212));
	entities.put("euro",   new Integer(8364));
}


}
