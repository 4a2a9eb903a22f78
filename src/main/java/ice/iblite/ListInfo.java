package ice.iblite;

/**
 * Manages list info when lexing the input token stream.
 */
final class ListInfo
{

	public void init()
	{
		// A fresh instance has type -1; init sets it to 0, which is UNORDERED.
		type=0;
		subType=0;
		// Numbering restarts at 1 unless setCount follows.
		count=1;
	}

	public void setType(int type)
	{
		this.type=type;
	}

	public int getType()
	{
		return type;
	}


/**
 * UL type or OL type.
 */
	public void setSubType(int subType)
	{
		// Read as UL_* or OL_* depending on type; both sets start at 0.
		this.subType=subType;
	}


/**
 * Sets the number of the next list item.
 */
	public void setCount(int start)
	{
		count=start;
	}


/**
 * Creates a new list item using the current list info.
 * Increments item count (OL).
 */
	public BoxListItem newBoxListItem(DocContainer doc, int type)
	{
		// The item gets the current count. count grows for every list type, so setCount must come
		// before the first item.
		BoxListItem item=new BoxListItem(doc,type,this.type,subType,count);
		count++;
		return item;
	}

	private int type   =-1;
	private int subType=0;
	private int count  =1;

	// list type values
	public final static int UNORDERED =0;
	public final static int ORDERED   =1;
	public final static int MENU      =2;
	public final static int DIRECTORY =3;
	// UNORDERED list subtypes
	public final static int UL_DISC   =0;
	public final static int UL_CIRCLE =1;
	public final static int UL_SQUARE =2;
	// ORDERED list subtypes
	public final static int OL_NUM    =0;
	public final static int OL_A      =1;
	public final static int OL_a      =2;
	public final static int OL_I      =3;
	public final static int OL_i      =4;
}
