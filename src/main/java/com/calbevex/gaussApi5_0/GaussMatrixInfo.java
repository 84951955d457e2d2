package com.calbevex.gaussApi5_0;

/**
 * This is a read-only Java GaussMatrixInfo class.  It contains information about a GaussMatrix Java class.
 *<P>
 *It is used to determine whether or not a GaussMatrix object can
 * be initialized from a given array of double.
 * <P>
 *NOTE: If you call the constructor with a double[][], the GaussMatrixInfo object
 * create allows all geometries except irregular ragged arrays
 * 
 */

public class GaussMatrixInfo
{

/***************** members ***********************/

	 private int rows = 0;
	 private int cols = 0;
	 /**
	  * Returned by isComplex(); false unless the int constructor set it.
	  */
	 private boolean complex = false;

/****************** methods ***********************/

	
	/**
	 * This constructor is given a double [][] and takes its dimensions.
	 * @param rowDoubleArray double [][] to be used to initialize the matrix.  rowDoubleArray.length
	 * is the rows (first dimension) of the doubleArray matrix.  rowDoubleArray[0].length
	 * is the columns (second dimension) of the array.  Each [x] row must have the same length.
	 * @exception IllegalArgumentException  If rowDoubleArray is a ragged double[][] array, the exception will be thrown.
	 */
	public GaussMatrixInfo(double[][] rowDoubleArray)
	{
		rows = rowDoubleArray.length;
		cols = ( rows == 0 ) ? 0 : rowDoubleArray[0].length;  // no rows gives no columns, as in GaussMatrix
		                            		 
		// check to make sure every row is the same # of cols
		
		for(int row=0; row<rows; row++)
		{
			if ( rowDoubleArray[row].length != cols )
			{
				throw new IllegalArgumentException("All rows must have the same length.");
			}
		}
		
		// Same collapse as GaussMatrix: a double[5][0] describes a 0x0 matrix.
		if ( cols == 0 ) // match GAUSS behaviors
		{
			rows =0;
		}
		complex = false;  // a single double[][] only supplies the real part
	}

	
	/**
	 * This constructor creates a GaussMatrixInfo object.
	 * @param rows  integer number of rows in the matrix array.  Must be >= 0.
	 * @param cols  integer number of columns in the matrix array.  Must be >= 0.
	 * @param isComplex boolean indicating if matrix is complex or not.  If true, matrix is complex
	 * and space for the complex part will be allocated.
	 * @exception IllegalArgumentException  If either row or col is < 0, or the matrix is too large.
	 */
	public GaussMatrixInfo(int rows, int cols, boolean isComplex)
	{
		if ( rows < 0 )
		{
			throw new IllegalArgumentException("Number of Rows, " + rows + " is negative" );
		}
		if ( cols < 0 )
		{
			throw new IllegalArgumentException("Number of Columns, " + cols + " is negative" );
		}
		
 		this.rows = rows;
		this.cols = cols;
		
		boolean isWrong = false;
		// Multiplied as long so the limit test itself cannot overflow: 50000 x 50000 is 2.5e9,
		// past int range.
		long amt = (long)this.rows * this.cols;
		if ( isComplex )
		{	
			// 134217727 elements at 16 bytes is 2147483632 bytes, the largest complex count within
			// Integer.MAX_VALUE (2147483647); one more element reaches 2^31.
			if ( amt > 134217727 )
			{
				isWrong = true;
			}
		}
		else
		{
			// 268435455 * 8 = 2147483640 bytes, while 268435456 * 8 is 2^31, one past
			// Integer.MAX_VALUE.
			if ( amt > 268435455 )
			{
				isWrong = true;
			}
		}

		if ( isWrong ) // because the byte size would exceed Integer.MAX_VALUE at 8 bytes/element
		{
			throw new IllegalArgumentException("Matrix size exceeds " + Integer.MAX_VALUE + " bytes" );
		}
		this.complex = isComplex;
	}
	
	/**
	 * This creates a default GaussMatrixInfo instance. This is for use in the API.  API users
	 * should not use it to construct a table.
	 */
	GaussMatrixInfo()
	{
	}

	/**
	 * This returns true if the GaussMatrix is complex, false if not.
	 * 
	 * @return Boolean indicating whether or not this table is complex.  A value of true
	 * indicates it is a complex table, false indicates it is not.
	 **/
	public boolean isComplex()
	{
		return complex;
	}
	
	/**
	 * This returns the number of rows in this table
	 * 
	 * @return Integer indicating number of rows in the table.
	 */
	public int getRows()
	{
		return rows;
	}
	
	/**
	 * This returns the number of columns in this table
	 * 
	 * @return Integer indicating number of columns in the table.
	 */
	public int getCols()
	{
		return cols;
	}
	

	 /**
	 * This function returns a string which describes the rows, columns
     * and complexity of this table.
	 * 
	 * @return String describing GaussMatrixInfo.
	  */
	 public String toString()
	 {
	 	return "GaussMatrixInfo Rows:" + getRows() + " Cols:" + getCols() + " isComplex:" + isComplex();
	 }

}
