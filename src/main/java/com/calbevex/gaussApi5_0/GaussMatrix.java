package com.calbevex.gaussApi5_0;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

/**
 * This Java class is a Matrix class holding either real or complex data.  It functions
 * just like GAUSS Matrices in that it internally contains ONE
 * real matrix and ONE imaginary matrix (if complex). <BR>
 * <P>
 * Elements are held as 8-byte doubles in the native byte order.  An element may
 * also be set and read as a short string of at most 8 bytes; use
 * {@link GaussStringArray GaussStringArray} for longer strings.
 * <P>
 * For this class, the convention for complex numbers has the real
 * part of the matrix in the first part of the array, followed by
 * the imaginary part, if any.  Each part is stored in row order.
 * <BR> To find out if a table is complex, call isComplex().
 */

public class GaussMatrix
{
	/**
	 * Source of the zero padding setString writes after a string shorter than 8 bytes.
	 */
	private static byte[] zeroBytes = new byte[8];
	
	static
	{
		// make zeroBytes all zeros
		
		for(int i=0; i<zeroBytes.length; i++)
		{
			zeroBytes[i] = 0;
		}
	}

	byte[] gaussNativeBytes = null;  // holds bytes, real followed by imag if complex

	/**
	 * Both buffers view gaussNativeBytes. byteBuffer counts bytes and serves the string methods;
	 * doubleBuffer counts doubles and serves the numeric ones. Their positions move independently,
	 * so each method sets its own position or uses an absolute index.
	 */
	ByteBuffer byteBuffer = null;
	DoubleBuffer doubleBuffer = null;

	/**
	 * Every element is read and written in the platform's native order; the byte[] constructor
	 * expects bytes already in that order.
	 */
	private ByteOrder byteOrder = ByteOrder.nativeOrder();

	/**
	 * Sole record of shape and complexity. Every index in this class is computed from it, so it
	 * must match the length of gaussNativeBytes.
	 */
	private GaussMatrixInfo matrixInfo;

	//***************
	// CTORs
	//

	/**
	 * Constructs a non-complex matrix from double array.  The real components are injected in
	 * the table in row order.
	 * 
	 * @param matrix double matrix whose elements will be inserted in row order from matrix.
	 * */

	public GaussMatrix( double[][] matrix )
	{
		int rows = matrix.length;
		int cols=0;

		if ( rows == 0 )
		{
			cols = 0;
		}
		else
		{
			cols = matrix[0].length;
			for(int row=0; row<rows; row++)
			{
				if ( matrix[row].length != cols )
				{
					throw new IllegalArgumentException("All rows must have the same length.  Row:" + row + " has length " + matrix[row].length );
				}
			}
		}
		
		// A matrix with rows but no columns collapses to 0x0, so new double[3][0] yields an empty
		// matrix rather than a 3x0 one.
		if ( cols == 0 ) // no columns, matches GAUSS behavior
		{
			rows = 0;
		}

		// Created before the allocation so its size limit rejects oversized shapes before
		// rows*cols*8 can overflow int.
		matrixInfo = new GaussMatrixInfo( rows, cols, false );

		gaussNativeBytes = new byte[rows*cols * 8];
		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
		byteBuffer.order( byteOrder );

		doubleBuffer = byteBuffer.asDoubleBuffer();

		for(int row=0; row<rows; row++)
		{
			// Each put advances the position, so rows land end to end in row order: in a 2x3
			// matrix, element (1,2) is double 5.
			doubleBuffer.put( matrix[row] );
		}
	}

	/**
	 * Construct a complex matrix given a double array for the real part and
	 * imaginary (if any)
	 *
	 * @param real double matrix supplying real values
	 * @param imag double matrix supplying imag values.
	 */

	 public GaussMatrix(double[][] real, double[][] imag)
	{
		int rows = real.length;
		int cols=0;

		if ( rows == 0 )
		{
			cols = 0;
		}
		else
		{
			cols = real[0].length;

			for(int row=0; row<rows; row++)
			{
				if ( real[row].length != cols )
				{
					throw new IllegalArgumentException("All rows must have the same length.  Real row:" + row + " has length " + real[row].length );
				}
			}
		}

		// Checked before the zero-column collapse, so imag must still have as many (empty) rows as
		// real.
		if ( imag.length != rows )
		{
			throw new IllegalArgumentException("Real and Imag must have the same number of rows." );
		}

		for(int row=0; row<rows; row++)
		{
			if ( imag[row].length != cols )
			{
				throw new IllegalArgumentException("All rows must have the same length.  Imag row:" + row + " has length " + imag[row].length );
			}
		}
		
		if ( cols == 0 ) // no columns, matches GAUSS behavior
		{
			rows = 0;
		}

		matrixInfo = new GaussMatrixInfo( rows, cols, true );

		gaussNativeBytes = new byte[rows*cols*2 * 8];
		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
		byteBuffer.order( byteOrder );

		doubleBuffer = byteBuffer.asDoubleBuffer();

		for(int row=0; row<rows; row++)
		{
			doubleBuffer.put( real[row] );
		}

		// The whole real part comes first, then the whole imaginary part: for 2x3, imag(1,0) is
		// double 6+3 = 9.
		for(int row=0; row<rows; row++)
		{
			doubleBuffer.put( imag[row] );
		}

	}

	/**
	 * Constructs a 1x1 non-complex matrix from a single double.
	 * @param value Single value to place in a 1x1 matrix.
	 */
	 
	 public GaussMatrix(double value)
	 {
	 	matrixInfo = new GaussMatrixInfo( 1, 1, false );
	 	gaussNativeBytes = new byte[1*1*8];
	 	byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
	 	byteBuffer.order( byteOrder );
	 	
	 	doubleBuffer = byteBuffer.asDoubleBuffer();
	 	doubleBuffer.put( value );
	 }
	 
	/**
	 * Constructs a 1x1 complex matrix from two single doubles.
	 * @param real Single real value to place in a 1x1 matrix.
	 * @param imag Single imaginary value to place in a 1x1 matrix.
	 */
	 
	 public GaussMatrix(double real, double imag)
	 {
	 	matrixInfo = new GaussMatrixInfo( 1, 1, true );
	 	gaussNativeBytes = new byte[1*1*2*8];
	 	byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
	 	byteBuffer.order( byteOrder );
	 	
	 	doubleBuffer = byteBuffer.asDoubleBuffer();
	 	doubleBuffer.put( real );
	 	// Real goes in double 0 and imag in double 1, the same split the rows*cols offset gives
	 	// for a 1x1.
	 	doubleBuffer.put( imag );
	 }
	 
	/**
	 * Constructs an empty matrix given the dimensions of the new table.
	 * If both rows and cols are zero, it will create an empty matrix (with no data).
	 * 
	 * @param mti instance of a {@link GaussMatrixInfo GaussMatrixInfo} class
	 * specifying the number of rows, cols and whether the
	 * GaussMatrix will be complex.  All matrix elements are set to zero.
	 */
	 public GaussMatrix( GaussMatrixInfo mti )
	{
		this( mti.getRows(), mti.getCols(), mti.isComplex() ); // if it's 0,0 we don't hit the error
	}

	/**
	 * Constructs an empty matrix given the dimensions of the new table.
	 * If both rows and cols are zero, it will create an empty matrix (with no data).
	 * 
	 * @param rows  Integer number of rows in the new table (if 0, cols must be 0)
	 * @param cols  Integer number of cols in the new table (if 0, rows must be 0)
	 * @param isComplex Boolean indicating whether the table is complex or not.  If true, the table
	 * is complex, else it is not.  If isComplex==true, both real and imag components are created
	 * and are zero.
	 */

	public GaussMatrix(int rows, int cols, boolean isComplex)
	{
		super();

		// Unlike the double[][] constructors, a half-empty shape such as 3x0 is rejected here
		// instead of collapsed.
		if ( rows == 0 || cols == 0 )
		{
			if ( rows != 0 || cols != 0 ) // both must be zero
			{
				throw new IllegalArgumentException("If either rows or cols are 0, both must be zero.");
			}
			// else rows==0 and cols==0
		}

		matrixInfo = new GaussMatrixInfo( rows, cols, isComplex);

		int size = rows*cols;
		if ( isComplex )
		{
			// size counts doubles: a complex 2x3 matrix is 12 doubles, 96 bytes.
			size = 2*size;
		}

		gaussNativeBytes = new byte[size * 8];  // 8 is # bytes in a double
		                                        // 0'd when allocated in Java

		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
		byteBuffer.order( byteOrder );

		doubleBuffer = byteBuffer.asDoubleBuffer();

		// Leaves doubleBuffer's position at the end; the setters position it before each write.
		for(int i=0; i<size; i++)
		{
			doubleBuffer.put(0.0);
		}
	}

	/**
	 * Constructs a new GaussMatrix classs by copying the data of the other GaussMatrix
	 * class.
	 *
	 * @param table  GaussMatrix class whose data will be copied.
	 */

	public GaussMatrix(GaussMatrix table)
	{
		super();

		// we copy the byte[]
		GaussMatrixInfo mti = table.getMatrixInfo();

		// A fresh info and a fresh byte array, so later changes to either matrix do not reach the
		// other.
		matrixInfo = new GaussMatrixInfo( mti.getRows(), mti.getCols(), mti.isComplex() );
		gaussNativeBytes = new byte[table.gaussNativeBytes.length];

		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
		byteBuffer.order( byteOrder );

		doubleBuffer = byteBuffer.asDoubleBuffer();

		System.arraycopy(table.gaussNativeBytes, 0, gaussNativeBytes, 0, table.gaussNativeBytes.length );
	}

	/**
	 * This creates a default GaussMatrix instance. This is for use in the API.  API users
	 * should not use it to construct a table.
	 */

	GaussMatrix()
	{
	}

	/**
	 * Constructs a non-complex GaussMatrix class from a byte array of 8-byte doubles
	 * in row order.
	 *
	 * @param byteArray Byte array of data, used directly (not copied).
	 */

	private GaussMatrix(int rows, int cols, byte[] byteArray)
	{
		this( rows, cols, byteArray, false);
	}

	/**
	 * Constructs a GaussMatrix class from a byte array of 8-byte doubles in row order.
	 *
	 * @param byteArray Byte array of data, real or imag.  Imag components assumed
	 * to follow real components.  The array is used directly (not copied).
	 * 
	 * @param isComplex Boolean indicating whether byteArray contains 2 matrices,
	 * real followed by complex.
	 * 
	 */

	private GaussMatrix(int numRows, int numCols, byte[] byteArray, boolean isComplex)
	{
		super();

		if ( numRows < 0 )
		{
			throw new IllegalArgumentException("Number of Rows, " + numRows + " is negative" );
		}
		if ( numCols < 0 )
		{
			throw new IllegalArgumentException("Number of Columns, " + numCols + " is negative" );
		}

		if ( byteArray == null )
		{
			throw new NullPointerException("nativebytes array");
		}

		long byteCount = byteArray.length;

		if ( isComplex == true )
		{
			if ( byteCount != numRows*numCols*8*2 )
			{
				throw new IllegalArgumentException("Incorrect number of bytes for complex " + numRows + "x" + numCols + " matrix.  Only " + byteCount + " supplied.");
			}
		}
		else
		{
			if ( byteCount != numRows*numCols*8 )
			{
				throw new IllegalArgumentException("Incorrect number of bytes for " + numRows + "x" + numCols + " matrix.  Only " + byteCount + " supplied.");
			}
		}

		matrixInfo = new GaussMatrixInfo( numRows, numCols, isComplex);

		// The caller's array becomes the storage itself, so later writes through it change this
		// matrix.
		gaussNativeBytes = byteArray;

		byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
		byteBuffer.order( byteOrder );

		doubleBuffer = byteBuffer.asDoubleBuffer();
	}

	//*** public methods

	/**
	 * This sets the (row, col) element to value.  If this is a complex table,
	 * only the real part is set.
	 * 
	 * @param row The row of the element to be set (0 indexed)
	 * @param col The column of the element to be set (0 indexed)
	 * @param value The value to place in element (row, col).
	 */
	public void setReal(int row, int col, double value)
	{
		int cols = matrixInfo.getCols();
		
		if ( (row < matrixInfo.getRows()) && (col < cols) )
		{
			// The index is in doubles, so in a complex matrix this always lands in the real half:
			// with 3 columns, (2,1) is double 7.
			doubleBuffer.position( row*cols+col );
			doubleBuffer.put( value );
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + matrixInfo.getRows() + "x" + cols + " matrix.");
		}
	}

	/**
	 * This sets the (row, col) element to value for imag.
	 * 
	 * @param row The row of the element to be set (0 indexed)
	 * @param col The column of the element to be set (0 indexed)
	 * @param value The value to place in element (row, col).
	 */
	public void setImag(int row, int col, double value)
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		if ( (row < rows) && (col < cols) )
		{
			// Bounds are checked before complexity, so an out-of-range index on a real matrix
			// reports the index, not IllegalStateException.
			if ( ! isComplex() )
			{
				throw new IllegalStateException("Matrix is not complex.");
			}
			// Skips the rows*cols real doubles: in a 2x3 matrix, imag(1,2) is double 6+5 = 11.
			doubleBuffer.position( (rows*cols) + row*cols + col );
			doubleBuffer.put( value );
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	}
	
	/** 
	 * Set the string at element (row,col).  The string is cut to the 8 bytes
	 * an element can hold; if it is shorter, the rest of the element is zeroed, so the
	 * entire contents of the element will be overwritten.
	 * 
	 * 
	 * @param row
	 * @param col
	 * @param str
	 */
	public void setString(int row, int col, String str)
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		if ( (row < rows) && (col < cols) )
		{
			// Bytes come from the platform default charset, so the 8-byte cut counts bytes, not
			// characters.
			byte[] oldBytes = str.getBytes();
			byte[] newBytes  = new byte[8];
			
			int len = oldBytes.length;
			if ( len > 8 )
			{
				len = 8;
			}
			System.arraycopy( oldBytes, 0, newBytes, 0, len );
			
			// A string of exactly 8 bytes gets no zero byte; getString then returns all 8.
			if ( len < 8 )
			{
				System.arraycopy( zeroBytes, 0, newBytes, len, 8-len );
			}
			
			// NOTE: we don't put the '\0' at the end ( we assume the zeroBytes handled that above)
			
			byteBuffer.position( (row*cols+col)*8);
			// The offset is in bytes (element index times 8), so this overwrites the slot a double
			// occupies; in a complex matrix that is the real part.
			byteBuffer.put( newBytes, 0, 8 );
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	}

	/**
	 * This returns true if the GaussMatrix is complex, false if not.
	 * 
	 * @return Boolean indicated whether this is a complex table (true) or not (false).
	 * */
	public boolean isComplex()
	{
		return matrixInfo.isComplex();
	}

	/**
	 * This returns the number of rows in this matrix.
	 * 
	 * @return Integer indicating number of rows in the table.
	 */
	public int getRows()
	{
		return matrixInfo.getRows();
	}

	/**
	 * This returns the number of columns in this table.
	 * 
	 * @return Integer indicating number of columns in the table.
	 */
	public int getCols()
	{
		return matrixInfo.getCols();
	}

	/**
	 * This returns the GaussMatrixInfo instance for this table.
	 * 
	 * @return GaussMatrixInfo instance for this table.
	 */
	public GaussMatrixInfo getMatrixInfo()
	{
		return matrixInfo;
	}
	
	/**
	 * This returns the real(if complex) or data (if not complex) for the element specified by row and col.
	 *
	 * @param row the row of the item to be returned (0 indexed).
	 * @param col the column of the item to be returned (0 indexed).
	 * @return the real (if complex) or data (if not complex) for this element
	 */
	 public double getReal(int row, int col)
	 {
		int cols = matrixInfo.getCols();
		
		if ( (row < matrixInfo.getRows()) && (col < cols) )
		{
			// Absolute get, so doubleBuffer's position is left unchanged.
			return doubleBuffer.get( row*matrixInfo.getCols() + col );
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + matrixInfo.getRows() + "x" + cols + " matrix.");
		}
	 }
	 
	 /**
	  * This returns the real part of the entire table as a double[][].
	  * 
	  * @return double [][] of the real part of the table.
	  */
	  
	public double[][] getReals()
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		// For a 0x0 matrix this returns an empty array.
		double[][] result = new double[getRows()][getCols()];
		
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				result[row][col] = getReal(row, col);
			}
		}
		
		return result;
	}
	
	/**
	 * This returns the imag part of the entire table as a double[][].
	 * 
	 * @return double[][] of the imaginary part of the table. This is provided
	 * for completeness.  Use isComplex() to see if there is an imaginary part
	 * to the table.
	 */
	  
	public double[][] getImags()
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();

		// For a real matrix every element comes back 0.0, as getImag returns.
		double[][] result = new double[getRows()][getCols()];
		
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				result[row][col] = getImag(row, col);
			}
		}
		
		return result;
	}
	
	/**
	  * This returns the imaginary part of the element at (row, col).
	  *	
	  * @param row The row specifying the first dimension.
	  * @param col The column specifying second dimension.
	  * @return If isComplex() == true, this returns the imaginary part of the element 
	  * at (row, col), otherwise 0.
	  */
	  public double getImag(int row, int col)
	  {
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		if ( (row < rows) && (col < cols) )
		{
			if ( isComplex() == false )
			{
				// A real matrix has no imaginary storage, so 0 is returned instead of reading past
				// the real part.
				return 0;
			}
			else
			{
				return doubleBuffer.get( (rows*cols) + row*cols + col );
			}
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	  }
	 
	/**
	 * Returns the string from this element. Copies bytes from the
	 * underlying byte[] up to the first null termination character.
	 * 
	 * @param row  row of element (0 indexed)
	 * @param col  col of element (0 indexed)
	 * @return String contained in [row,col] element if length 0, returns empty string.
	 */
	 
	public String getString(int row, int col)
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();

		if ( (row < rows) && (col < cols) )
		{
			byte[] elementBytes = new byte[8]; 
			
			// Same byte slot setString writes. Reading a numeric element returns its raw bytes up
			// to the first zero byte.
			byteBuffer.position( (row*cols+col)*8);
			byteBuffer.get(elementBytes, 0, 8);
			
			int len = 0;
			// Stops at the first zero byte; with no zero byte, all 8 bytes are kept. An all-zero
			// element gives "".
			while( len < elementBytes.length )
			{
				if ( elementBytes[len] == 0 ) // java doesn't require the final '\0`
				{
					break;
				}
				len++;
			}
			
			byte[] stringBytes = new byte[len];
			System.arraycopy( elementBytes, 0, stringBytes, 0, len );
			// Decoded with the platform default charset, matching the getBytes call in setString.
			return new String( stringBytes );
		}
		else
		{			
			throw new ArrayIndexOutOfBoundsException( "[" + row + "," + col + "] exceeds max index for " + rows + "x" + cols + " matrix.");
		}
	}
	
	/**
	 * This returns every element of the GaussMatrix as a Java String.
	 * 
	 * @return String[][] containing the string of every element.
	 */
	
	public String[][] getStrings()
	{
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		String[][] result = new String[getRows()][getCols()];
		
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
	 * This returns the entire table as a String, reading each element as a string.
	 * Use toString() for the numeric values in matrix form.
	 * 
	 * @return String version of the table.  New lines are put in after
	 * each row, each element is followed by a space.
	 */
	public String asString()
	{
		// Output starts with Gauss.nl, so even a 0x0 matrix yields one newline.
		String dest = Gauss.nl;
		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();

		for(int row=0; row<rows; row++)
		{
			for(int col=0; col<cols; col++)
			{
				String item = getString(row, col);
				dest += item + " ";
			}
			dest += Gauss.nl;
		}
		
		return dest;
	}
	
	/**
	 * This returns the entire table as a string in matrix format.
	 * Use asString() to read the elements as strings.
	 * 
	 * @return String version of the entire table in row order.  New lines are put in after
	 * each row, each element is separated by a space.
	 */
	public String toString()
	{
		String dest = Gauss.nl;

		int rows = matrixInfo.getRows();
		int cols = matrixInfo.getCols();
		
		if ( isComplex() == false )
		{
			for(int row=0; row<rows; row++)
			{
				for(int col=0; col<cols; col++)
				{
					String item = Double.toString(getReal(row, col));
					dest += item + " ";
				}
				dest += Gauss.nl;
			}
		}
		else
		{
			for (int row=0; row<rows; row++)
			{
				for (int col=0; col<cols; col++)
				{
					double imag = getImag(row, col);
						
					// A negative imag already carries its sign: real 1.0 and imag -2.0 give
					// "1.0-2.0i". NaN fails this test and gets no sign.
					if ( imag >= 0 )
					{
						dest += getReal(row, col) + "+" + imag + "i ";
					}
					else
					{
						dest += getReal(row, col) + "" + imag + "i ";
					}
				}

				dest += Gauss.nl;

			}
		}
		
		return dest;
	}
	
/************
 * Hidden methods
 *************/
	 
	/**
	 * This is a hidden method.  It should not be used by consumers of the
	 * API.
	 *  
	 * It returns the
	 * internal byte array used by the API class to hold the data.
	 * 
	 * @return byte[] containing the "native" GAUSS version of the table
	 * in row order.  If complex, the array holds real on top, followed
	 * by a table containing imag parts.
	 */
	private byte[] getGaussNativeBytes()
	{
		// Returns the live storage, not a copy.
		return gaussNativeBytes;
	}

}
