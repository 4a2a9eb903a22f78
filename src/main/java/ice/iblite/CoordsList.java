/*
 * Splits a coordinate list on whitespace or commas and parses each token into a number and a kind:
 * 1 if it has a percent sign, 2 if it has a star, else 0. The results go into two parallel arrays
 * of equal length.
 */
package ice.iblite;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

final class CoordsList
{
	/**
	 * Scratch results of parseToken, copied into the arrays right after each call.
	 */
	private int     value;
	private int        kind;
	private int[]   values;
	private int[]    kinds;

	CoordsList(String str)
	{
		StringTokenizer st = new StringTokenizer(str, " \t\n\r,");

        int count = st.countTokens();

		values = new int[count];
		kinds  = new int[count];

		try
		{
			int i = 0;
   	 		while(st.hasMoreElements())
   	 		{
	   	  		parseToken(st.nextToken());
				values[i] = this.value;
				kinds[i]  = this.kind;
				i++;
			}
		}
		catch(NoSuchElementException ex) {System.out.println(ex);}
	}

	private void parseToken(String str)
	{
		value = Tag.parseNumber(str);
		if(str.indexOf("%") != -1)
		{
			kind = 1;
		}
		else if(str.indexOf("*") != -1)
		{
			kind = 2;
			// A star token whose number parses as 0 is raised to 1.
			if(value == 0) value ++;
		}
		else
		{
			kind = 0;
		}
	}

	// return the value array

	int[] getValues()
	{
		return(values);
	}

	// return the kind array

	int[] getKinds()
	{
		return(kinds);
	}

	// return the nth. value

	int getValue(int i)
	{
		return(values[i]);
	}

	// return the nth. kind

	int getKind(int i)
	{
		return(kinds[i]);
	}

	// return the number of coordinates

	int size()
	{
		return(values.length);
	}
}
