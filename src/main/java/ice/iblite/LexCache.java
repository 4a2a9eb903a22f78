package ice.iblite;

import java.net.URL;
import java.util.Vector;

/**
 * To manage an array of blocks (arrays of char). The blocks
 * are allocated circularly.
 * Cached files are not allowed to be removed while one of them
 * is handed out (locked).
 * @see LexCacheCell
 */
class LexCache {


LexCache(int bytes)
{
	capacity = bytes;
	// Rounded down to whole blocks: 100000 gives 12 blocks, or 98304 chars, and the rest is
	// unused.
	blockCount = capacity / LexCacheCell.BLOCK_SIZE;
	chars = new char[blockCount * LexCacheCell.BLOCK_SIZE];
	next = new int[blockCount];
	state = new int[blockCount];
	for (int i=0; i<blockCount; i++)
	{
		next[i] = -1;
		state[i] = LexCacheCell.IS_FREE;
	}
	cells = new Vector();
}


int getCapacity()
{
	return capacity;
}


synchronized void discard(String docSource)
{
	try
	{
		URL sourceUrl = new URL(docSource);
		String protocol = sourceUrl.getProtocol();
		// file and jam sources are never cached; find and create skip them too.
		if (protocol.equals("file") || protocol.equals("jam"))
			return;

		int nCells = cells.size();
		for (int i=0; i<nCells; i++)
		{
			LexCacheCell cell = (LexCacheCell)cells.elementAt(i);
			// Only the first unlocked cell of the same origin is removed; locked cells are kept.
			if (BrowserTools.sameOrigin(cell.url, sourceUrl) && !cell.locked)
			{
				synchronized(this) {
					cells.removeElementAt(i);
					freeChain(cell.index);
				}
				// Stops after one removal, so indices shifted by removeElementAt are never used.
				break;
			}
		}
	}
	catch (Exception ex)
	{}
}


synchronized LexCacheCell find(URL source)
{
	String protocol = source.getProtocol();
	if (protocol.equals("file") || protocol.equals("jam"))
		return null;
	int nCells = cells.size();
	for (int i=0; i<nCells; i++)
	{
		LexCacheCell cell = (LexCacheCell)cells.elementAt(i);
		if (BrowserTools.sameOrigin(source, cell.url) && !cell.locked)
		{
			// pin rewinds the read cursor and locks the cell, so it is handed out to one reader at
			// a time.
			cell.pin();
			return cell;
		}
	}
	return null;
}


synchronized LexCacheCell create(URL source, String sourceString)
{
	String protocol = source.getProtocol();
	if (protocol.equals("file") || protocol.equals("jam"))
		return null;
	int index = allocBlock();
	// With no block to spare the document is not cached.
	if (index < 0)
		return null;
	state[index] = LexCacheCell.STARTED_WRITING;
	LexCacheCell cell = new LexCacheCell(this, source, sourceString, index);
	cells.addElement(cell);
	// The lock stays until release or close.
	cell.locked = true;
	return cell;
}


private synchronized int allocBlock()
{
	// Searches circularly, starting where the previous search ended.
	int pos = nextFree;
	for (; nextFree<blockCount; nextFree++)
	{
		if (state[nextFree] == LexCacheCell.IS_FREE)
			return nextFree;
	}
	for (nextFree=0; nextFree<pos; nextFree++)
	{
		if (state[nextFree] == LexCacheCell.IS_FREE)
			return nextFree;
	}

	/**
	 * No more free block. Find oldest unlocked cell and use; -1 if every cell is locked.
	 */
	LexCacheCell cell = null;
	int nCells = cells.size();
	// Cells are kept in creation order, so the first unlocked one is the oldest.
	for (int i=0; i<nCells; i++)	// find first unused cell
	{
		cell = (LexCacheCell)cells.elementAt(i);
		if (!cell.locked)
		{
			cells.removeElementAt(i);
			break;
		}
		cell = null;
	}
	if (cell == null)
		return -1;

	// The whole evicted chain is freed, and its head block is reused.
	nextFree = cell.index;
	freeChain(nextFree);
	return nextFree;
}


/**
 * Marks every block of the chain started by the given index free and unlinks it.
 */
private void freeChain(int from)
{
	int pos = from;
	while (pos >= 0)
	{
		state[pos] = LexCacheCell.IS_FREE;
		int newIndex = next[pos];
		next[pos] = -1;
		pos = newIndex;
	}
}


synchronized int extend(int from)
{
	int offs = allocBlock();
	// With no block to spare the cell is dropped and its chain freed; it keeps nothing more.
	if (offs < 0)
	{
		for (int i=0; i<cells.size(); i++)
			if (((LexCacheCell)cells.elementAt(i)).index == from)
				cells.removeElementAt(i);
		freeChain(from);
		return -1;
	}
	int traverse = from;
	// Walks to the tail, so the cost grows with chain length.
	while (next[traverse] >= 0)
		traverse = next[traverse];
	next[traverse] = offs;
	// Marks the block as in use; the chain head stays STARTED_WRITING.
	state[offs] = LexCacheCell.IS_LAST;
	return offs;
}


/**
 * Returns the number of blocks in a chain started by the given index.
 * Must be started at list (or single block) start index. Loop if fault.
 */
int chainLength(int from)
{
	int count = 0;
	int offs = from;
	while (offs != -1)
	{
		count++;
		offs = next[offs];
	}
	return count;
}


char[] chars;
int[] next;
int[] state;
private Vector cells;
private int blockCount;
private int capacity;
private int nextFree;


}
