package com.calbevex.gaussApi5_0;

import java.nio.ByteBuffer;

/**
 * This Java class GaussStringArray is a container class holding ONLY a
 * string array (not a String).  The class does not allow complex elements.
 * <P>
 * 
 * Strings are handled differently, your Java string will be converted to
 * a version of a Gauss byte array format.  When you go get it, it will 
 * come back as a Java String. So, this class can be viewed as a container
 * to hold the Java String in the format used by GAUSS.
 * 
 * 
 */

public class GaussStringArray
{

	/**
	 * All elements are packed back to back, each one's bytes followed by Gauss.STRING_TERMINATION.
	 * Element i = row*cols+col starts at offsets[i] and spans lengths[i] bytes, terminator
	 * included.
	 */
	private byte[] gaussNativeBytes = null;
	private int[] offsets = null;
	private int[] lengths = null;
	
	private ByteBuffer byteBuffer = null;

	/*
	 * This class holds the rows/cols, the full byte array and the offsets and
	 * lengths for every element; every element ends with Gauss.STRING_TERMINATION.
	 */
	private int rows = 0;
	private int cols = 0;
	
	public GaussStringArray(String[][] stringArray)
	{
		// let's check that all rows have the same # of elements:
		
		if ( stringArray == null )
		{
			throw new NullPointerException("String[][]");
		}

		rows = stringArray.length;
		if ( rows == 0 ) // no row to read
		{
			cols = 0;	
		}
		else
		{
			if ( stringArray[0] == null )
			{
				throw new NullPointerException("String[0][]");
			}
			
			cols = stringArray[0].length;
			
			for(int row=0; row<rows; row++)
			{
				if ( stringArray[row] == null )
				{
						throw new NullPointerException("String Array[" + row + "][]");
				}
				if ( stringArray[row].length != cols )
				{
					throw new IllegalArgumentException("All rows must have the same length.");
				}
			}
				
			// check size is acceptable
			
			if ( (long)rows*cols > Integer.MAX_VALUE  )
			{
				throw new IllegalArgumentException ( "Rows x Cols (" 
							  + ((long)rows*cols) + " exceeds maximum allowed by Java ("
							  + Integer.MAX_VALUE + ")" );
			}
		}
			
				
		// Collapsing first means a 3x0 array also reaches the empty check below and is rejected.
		if ( cols == 0 )// if someone is looking, they'll expect rows to be 0
		{
			rows = 0;
		}
			
		if ( rows == 0 )
		{
			throw new IllegalArgumentException("String array cannot be completely empty as you cannot set it in the GAUSS workspace.  Use an empty GaussMatrix instead in any GAUSS statements where you want to use an empty GaussStringArray.");
		}
		

		
		// rows and cols must be set before this call, because the conversion sizes everything from
		// them.
		translateJavaToGauss(stringArray);
		
		// data in gaussNativeBytes lengths and offsets
	}
	
	
	 /**
	 * This creates a default GaussStringArray instance. This is for use in the API.  API users
	 * should not use it to construct a table.
	 */

	GaussStringArray()
	{
		// default for API
	}
	
	/**
	 * This private constructor is for API use, called after the API has generated the
	 * bytes in a GaussStringArray.
	 */
	 
	private GaussStringArray(int rows, int cols, int[] offsets, int[] lengths, byte[] nativeBytes)
	{
		// we'll still check basics
		
		if ( rows < 0 )
		{
			throw new IllegalArgumentException("Number of Rows, " + rows + " is negative" );
		}
		if ( cols < 0 )
		{
			throw new IllegalArgumentException("Number of Columns, " + cols + " is negative" );
		}
		
		if ( nativeBytes == null )
		{
			throw new NullPointerException("nativeBytes array");
		}
		if ( offsets == null )
		{
			throw new NullPointerException("offsets array");	
		}
		if ( lengths == null )
		{
			throw new NullPointerException("lengths array");
		}
		
		if ( offsets.length != lengths.length )
		{
			throw new IllegalArgumentException("Number of offsets (" + 
			                                   offsets.length + ") does not"
			                                   + " equal number of lengths (" +
			                                   lengths.length + ")");
		}
		
		// One offset and one length per element, in row order.
		if ( offsets.length != rows*cols )
		{
			throw new IllegalArgumentException("Number of offsets (" +
			                                   offsets.length + ") does not"
			                                   + " equal rows x cols (" + rows*cols +
			                                   ")");
		}
		
		// now let's finish by setting bytes
		
		this.rows = rows;
		this.cols = cols;
		// The arrays passed in become the storage; they are not copied.
		this.offsets = offsets;
		this.lengths = lengths;
		
		this.gaussNativeBytes = nativeBytes;
		
		this.byteBuffer = ByteBuffer.wrap( nativeBytes );
	}
	
	
	/**
	 * This sets the String (row,col) element to value.  If there were previous 
	 * elements, the entire contents of the element will be overwritten.
	 * 
	 * 
	 * @param row
	 * @param col
	 * @param str
	 */
	public void setString(int row, int col, String str)
	{
		if ( (row < rows) && (col < cols) )
		{
			// The null check is reached only for an index inside the bounds.
			if ( str == null )
			{
				throw new NullPointerException(" Tried to set GaussStringArray[" + row + "," + col + "] to null");
			}
			
			// rebuild the whole byte array with the new element
			
			String[][] oldArray = this.getStrings();
			// Every element is re-encoded and all arrays are replaced, so a single change costs a
			// full rebuild, and the offsets of later elements shift by the change in byte length.
			// Arrays obtained earlier from getGaussNativeBytes, getOffsets or getLengths keep the
			// old contents.
			oldArray[row][col] = str;
			
			translateJavaToGauss( oldArray );
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	}
	
	
	/**
	 * This returns the number of rows in this string array
	 * 
	 * @return Integer indicating number of rows in string array.
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * This returns the number of columns in this string array.
	 * 
	 * @return Integer indicating number of columns in string array.
	 */
	public int getCols()
	{
		return cols;	
	}
	
	public String[][] getStrings()
	{
		String[][] result = new String[rows][cols];
		
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				result[row][col] = getString(row, col);
			}
		}
		
		return result;
	}
	
	/**
	 * This returns the single element from the string array at (row, col).
	 * @param row The row containing the element of interest
	 * @param col The column containing the element of interest.
	 * @return If the StringArray is not empty, the String from the (row, col)
	 * is returned.  
	 */
	public String getString(int row, int col)
	{
		if ( (row < rows) && (col < cols) )
		{
			// go get it	
			
			String retString;
			
			int offs = offsets[row*cols+col];
			int len = lengths[row*cols+col];

			// A length of 1 or less holds no text before the terminator, so "" is returned without
			// touching the buffer.
			if ( len > 1 ) // recall: the terminator takes up 1
			{
				// The last byte is dropped as the terminator: "ab" stored in 3 bytes comes back
				// from 2.
				byte[] destBytes = new byte[len-1]; // just what we need
				byteBuffer.position( offs );
				byteBuffer.get( destBytes, 0, len-1 );
							
				// Decoded with the default charset, matching getBytes in translateJavaToGauss.
				retString = new String( destBytes );
			}
			else
			{
				retString = "";		
			}
			return retString;
		}
		else
		{			
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	}
	
	
	/**
	 * This returns the whole string array in a nice matrix style with a newline after
	 * every row.  Each element is followed by a space.
	 * 
	 * @return String (multiline) describing entire String[]
	 */

	public String toString()
	{
		// Output starts with Gauss.nl, before the first row.
		String dest = Gauss.nl;
		
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				String item = getString(row, col);
				
				dest = dest + item + " ";
			}
			
			dest = dest + Gauss.nl;
		}
		
		return dest;
	}
	
	
/******* API
 *  
 * Internal methods, not for use by applications.
 * 
 */
 
	/**
	 * API Method NEVER TO BE USED BY APP
	 * 
	 * This method resets the bytes, offsets and lengths in the receiver to match those in stringArray,
	 * using the receiver's current rows and cols.
	 * 
	 * @param stringArray String[][] to be used to reset the matrix.
	 * @exception IllegalStateException If stringArray == null.
	 * @exception NullPointerException If any element of stringArray is null.
	 * @exception IllegalArgumentException If the total number of bytes exceeds Integer.MAX_VALUE.
	 */
	private void translateJavaToGauss(String[][] stringArray)
	{
		if ( stringArray == null )
		{
			throw new IllegalStateException("String[][]");
		}
	
		// convert to GAUSS format
	
		// The first pass encodes every element and records its offset and length. The total is
		// only known afterwards, so the byte array is allocated and filled in a second pass.
		byte[][] elementByteArrays = new byte[rows*cols][];
		offsets = new int[rows*cols];
		lengths = new int[rows*cols];
		
		StringBuffer working = new StringBuffer( 100 );
		
		// Kept as long so a total past Integer.MAX_VALUE is caught before the cast below.
		long pos = 0;
		
		// Uses the receiver's rows and cols, not stringArray's shape, so stringArray must be at
		// least that large.
		for(int row=0; row<rows; row++)
		{	
			for(int col=0; col<cols; col++)
			{
				working.delete(0, working.length() ); // reset it
				
				if ( stringArray[row][col] == null )
				{
					throw new NullPointerException(" String[" + row + "][" + col + "]"); 
				}
				
				working.append(stringArray[row][col]);
				working.append( Gauss.STRING_TERMINATION );
				
				// The length is in bytes of the default charset, so it can exceed the char count.
				elementByteArrays[row*cols+col] = working.toString().getBytes();
				
				int len = elementByteArrays[row*cols+col].length;
				
				// With one byte per char and a one-byte terminator, "ab" then "c" give offsets 0
				// and 3, lengths 3 and 2, and a total of 5.
				offsets[row*cols+col] = (int)pos;
				lengths[row*cols+col] = len;
				
				pos += len;
				
				if ( pos > Integer.MAX_VALUE )
				{
					throw new IllegalArgumentException ( "Total bytes exceeds " + Integer.MAX_VALUE );
				}
			}
		}
		
		// pos was checked after each element, so it fits in an int here.
		gaussNativeBytes = new byte[(int)pos]; 
		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);

		// copy
		
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				// Elements are written in the same order their offsets were assigned, so each
				// lands at its recorded offset.
				byteBuffer.put(elementByteArrays[row*cols+col],
			               0, lengths[row*cols+col] );
			}
		}
	}
	
	
	private int[] getLengths()
	{
		return lengths;
	}
	
	private int[] getOffsets()
	{
		return offsets;	
	}
	
	
	private byte[] getGaussNativeBytes()
	{
		return gaussNativeBytes;
	}
	
	
}//end of class
