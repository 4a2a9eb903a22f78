package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * Cached content of one source text, handled as a Reader.
 * Consists of a chain of block indices, pointing to the begin of a block
 * of fixed size in the array of all blocks of its LexCache.
 * Writing into a cell and reading from it use separate cursors.
 */
class LexCacheCell extends Reader {


/// core methods
////////////////


LexCacheCell(LexCache mainCache, URL url, String sourceString, int offset)
{
	cache = mainCache;
	this.url = url;
	source = sourceString;
	index = offset;
	// Shares the cache's array. Block b spans indices b*8192 to b*8192+8191.
	chars = cache.chars;
	reset();
}


/**
 * Writes the given data into the cell. Extends chain if necessary.
 */
void write(int val)
{
	// A cell dropped for want of room keeps nothing more.
	if (index < 0)
		return;
	if (writePos >= writeLimit)
	{
		// Writing past a block's end appends a new block to the chain and continues there.
		writePos = cache.extend(index) * BLOCK_SIZE;
		if (writePos < 0)
		{
			index = -1;
			return;
		}
		writeLimit = writePos + BLOCK_SIZE;
	}
	chars[writePos++] = (char)val;
}


/**
 * Prepares writing into the cell from its first block. The lock is left as it is: a cell being
 * written stays locked.
 */
public void reset()
{
	size = 0;
	writePos = index * BLOCK_SIZE;
	writeLimit = writePos + BLOCK_SIZE;
}


/**
 * To call after writing to the cell.
 * Sets length of written chars (upper bound is BLOCK_SIZE times number
 * of chained blocks) and unlocks the cell.
 */
void release()
{
	size = cache.chainLength(index);
	// Unused tail of the last block is subtracted: 3 blocks with 100 chars in the last gives
	// 3*8192 - 8092 = 16484.
	size = size * BLOCK_SIZE - writeLimit + writePos;
	locked = false;
}


/**
 * Prepares the cell for reading from the start. Locks the cell.
 */
void pin()
{
	readBlock = index;
	readPos = readBlock * BLOCK_SIZE;
	readLimit = readPos + BLOCK_SIZE;
	// Reading is bounded by the written size, not by the chain length.
	remaining = size;
	locked = true;
}


/// getter methods
/////////////////


/**
 * Returns the source that this cell is the cached content of,
 * as passed to the constructor.
 */
String getSource()
{
	return source;
}


/**
 * Returns the size in characters.
 */
int getSize()
{
	return size;
}



/// Reader methods
/////////////////



/**
 * Reads one character from the cell.
 */
public int read()
throws IOException
{
	if (remaining <= 0)
	{
		// Reaching the end unlocks the cell, so it can be found or evicted again.
		locked = false;
		return -1;
	}
	if (readPos >= readLimit)
	{
		// Follows the chain when the current block is used up.
		readBlock = cache.next[readBlock];
		readPos = readBlock * BLOCK_SIZE;
		readLimit = readPos + BLOCK_SIZE;
	}
	char val = chars[readPos];
	readPos++;
	remaining--;
	return val;
}


/**
 * Reads several (up to numChars) characters from the cell.
 * Returns -1 at or beyond end of reader (releases reader).
 */
public int read(char[] cbuf, int off, int numChars)
throws IOException
{
	int count = 0;
	while (numChars > 0)
	{
		int c = read();
		if (c < 0)
			break;
		cbuf[off+count] = (char)c;
		numChars--;
		count++;
	}
	// Returns -1 when nothing was read, including a request for zero characters.
	if (count == 0)
		count = -1;
	return count;
}


/**
 * Releases the cell.
 */
public void close()
{
	locked = false;
}



/// general members
//////////////////


static final int BLOCK_SIZE  = 8192;

/**
 * Only IS_FREE blocks are available to allocBlock; the other states mark blocks in use.
 */
static final int IS_FREE         = 0;
static final int IS_LAST         = 1;
static final int STARTED_WRITING = 2;

URL url;
boolean locked;
int index;
int size;					// size of cell content
private LexCache cache;
private char[] chars;
private String source;
private int writePos;
private int writeLimit;
private int readBlock;		// current block while reading
private int readPos;
private int readLimit;
private int remaining;		// remaining chars to be read

}
