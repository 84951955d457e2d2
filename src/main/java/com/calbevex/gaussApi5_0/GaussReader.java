package com.calbevex.gaussApi5_0;

import java.io.PushbackReader;
import java.io.Reader;

/**
 * This is a the class allowing Java code to communicate directly with the GAUSS keyboard
 * buffer.  It has 4 methods:
 * <ol>
 * <li> cons() - Allows you to read a line of input from the GAUSS keyboard buffer.  If
 * it reads a '\n' or '\r\n', it will stop at those and not include them in the returned line.
 * Note that if line is shorter than requested, the buffer is not necessarily exhausted. 
 * <li> key() -- Reads a single character from buffer and returns the keycode.  It returns 0
 * if no character is ready.
 * <li>keyw() -- Same as key() but waits until a character is available.
 * <li>keyav() -- Same as key() but leaves the character in the buffer; it will return 0 if
 * buffer is empty.
 * </ol>
 * 
 * 
 * */

public class GaussReader implements IGaussReader
{
	/**
	 * Wrapped so cons() can return chars it read past a line end, and keyav() can put a peeked
	 * char back.
	 */
	private PushbackReader input; // this is our source keyboard buffer
	
	// the size of the buffer we use for PushbackReader
	private int pushbackBufferSize = 1024;
	
	public GaussReader(Reader input)
	{
		if ( input == null )
		{
			throw new IllegalArgumentException( "Input Reader cannot be null");
		}
		this.input = new PushbackReader(input, pushbackBufferSize);
	}
	
	public GaussReader(Reader input, int pushbackBufferSize)
	{
		if ( input == null )
		{
			throw new IllegalArgumentException( "Input Reader cannot be null");
		}
		
		this.pushbackBufferSize = pushbackBufferSize;
		this.input = new PushbackReader(input, pushbackBufferSize);
	}
	
	/**
	 * This reads a line of text from the STD input watching for '\r\n' (DOS) and '\n'
	 * (unix) to terminate the line.  If neither of these is encountered, it will
	 * return at most maxLen elements as a String, removing the extra.
	 * 
	 * @param maxLen Maximum length of string (in characters) that will be returned.
	 * @return String of input, after cropping if needed
	 * @exception Exception If an exception occurs.
	 */
	 
	public String cons(int maxLen) throws Exception
	{
	  // Everything cons() pushes back comes from one read of at most maxLen chars, so this cap
	  // keeps the pushback within pushbackBufferSize chars.
	  if ( maxLen > pushbackBufferSize )
	  {
		  maxLen = pushbackBufferSize;	
	  }
		char[] chars = new char[maxLen];
		
		int haveRead = 0;
		int realLen = maxLen;		
		int lineEndLen = 0; // chars of the line end read and dropped

		while ( haveRead < maxLen )
		{
			
			// A read may return fewer chars than asked; the loop keeps reading until it has maxLen
			// chars, reaches end of stream, or finds a line end.
			int justReadLen = input.read( chars, haveRead, maxLen-haveRead);
			
			if ( justReadLen == -1 )
			{
				// At end of stream the chars read so far are returned; with none, the result is
				// "".
				realLen = haveRead; // no more to read
				break;
			}
			else // read okay
			{
				// let's scan for '\n' and terminate if we have them
				
				boolean foundNewLine = false;
				int i = haveRead;
				
				realLen = haveRead+justReadLen;
				
				// Only the chunk just read is scanned, since earlier chunks held no line end.
				while ( i < (haveRead + justReadLen) )
				{
					if ( chars[i] == '\n' )
					{
						foundNewLine = true;
						realLen = i;	
						break;
					}
					else if ( chars[i] == '\r' )
					{
						// A '\r' ends the line whether or not '\n' follows.
						realLen = i;
						
						// scan ahead by one for 'n'
						if ( i < (haveRead+justReadLen)-1 ) // meaning, we aren't looking at the last conceivable index
						{
							if ( chars[i+1] == '\n' )
							{
								// realLen briefly marks the last terminator char so the push-back
								// starts just after it. Reading "ab\r\ncd": i is 2, realLen is 3,
								// "cd" goes back, and "ab" is returned.
								realLen =i+1;
							}
						}
						
						foundNewLine = true;
						
						break; // stop scanning
					}
					i++;
				}
	
				// we've found a newline, push back
				
				if ( foundNewLine )
				{
					// now push back from realLen+1 to end
					
					if ( realLen < (haveRead + justReadLen) - 1 )
					{
						// The chars after the terminator go back in order, so the next read starts
						// with them.
						input.unread(chars, realLen+1, (haveRead + justReadLen ) - realLen -1 ); // +1 makes it count len rather than last index 
					}
					                 	
					// Drops the terminator from the result.
					lineEndLen = realLen + 1 - i;
					realLen = i; // line ends before the newline
					break; // break out of the read loop
				}
				else // no new line -- assume read didn't get all in one hit.
				{
					haveRead = haveRead + justReadLen;// just reset to continue loop
				}	
			} // end read okay
		} // end while
		
		// check convert to string and check the bytes
		
		String dest = new String(chars, 0, realLen);
		
	byte[] destBytes = dest.getBytes();
	// maxLen also bounds the encoded byte count in the default charset. While that count is
	// exceeded, the last char goes back to the stream and the string is shortened. A dropped
	// line end goes back first, so those chars still end at it.
	if ( destBytes.length > maxLen && lineEndLen > 0 )
	{
	  input.unread(chars, realLen, lineEndLen);
	}
	while ( destBytes.length > maxLen ) // byte issues and such.. could have mismatch going from String to bytes
	{
	  // Chars unread one at a time from the end keep their original order, ahead of anything
	  // pushed back earlier.
	  input.unread(chars, realLen-1, 1);
	  realLen--;
	  
	  dest = new String(chars, 0, realLen);
	  destBytes = dest.getBytes();
	}
	                                                              
    return dest;
	}
	
	/**
	 * Reads a char from the input buffer if one is ready.
	 * 
	 * @return int converted keystroke value if no key was pressed, returns 0.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	 
	public int key() throws Exception
	{
		// read() blocks until it receives a char,
		// so check ready() first.
		
		if ( input.ready() == false )
		{
			// ready() is checked first because read() would block; 0 means nothing is waiting.
			return 0;
		}
		
		char[] chars = new char[1];
		
		// NOTE: assumes one byte per char
		//       this may not be the case and may have to be changed
		//       and tested on a per OS/JVM
		
		int numRead = input.read(chars);
		if ( numRead == -1 )
		{
			// End of stream also returns 0, as does a char whose byte is 0.
			return 0;
		}
		
		// slimey, but works it appears.
		
		// Java does not have a Character -> byte[]
		//  thus, this hack as well.
		
		String dest = new String(chars); // appears to wrap it correctly
		
		byte[] bytes = dest.getBytes();
		
		// Only chars that are a single byte in the default charset have a keycode here; others
		// throw GaussException.
		if ( bytes.length != 1 )
		{
			throw new GaussException (" In key(), the character '" + chars[0] + "' resulted in more than 1 native byte." );
		}
		
		// Masked so bytes 128-255 come back as 128-255 rather than negative.
		return bytes[0] & 0xFF; // make it a non-negative #
	}
	
	/**
	 * Block until a character is available and return its int value
	 * 
	 * @return int holding the char read as an int.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	public int keyw() throws Exception
	{
		char[] chars = new char[1];
		
		// Blocks until a char arrives; only end of stream returns 0.
		int numRead = input.read(chars);
		if ( numRead == -1 )
		{
			return 0;
		}
		
		// slimey, but works it appears.
		
		// Java does not have a Character -> byte[]
		//  thus, this hack as well.
		
		String dest = new String(chars); // appears to wrap it correctly
		
		byte[] bytes = dest.getBytes();
		
		if ( bytes.length != 1 )
		{
			throw new GaussException (" In keyw(), the character '" + chars[0] + "' resulted in more than 1 native byte." );
		}
		
		return bytes[0] & 0xFF; // make it a non-negative #
	}
	
	/**
	 * If a character is waiting, returns the char without removing it.  If not, returns 0.
	 * 
	 * @return Integer value of byte read or 0 if no character is available.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	
	public int keyav() throws Exception
	{
		if ( input.ready() == false )
		{
			return 0;
		}
	
		char[] chars = new char[1];
		
		// keyav peeks by reading the char and then unreading it, so the next key, keyw or cons
		// call sees it first.
		int numRead = input.read(chars);
		if ( numRead == -1 )
		{
			return 0;
		}
		
		// slimey, but works it appears.
		
		// Java does not have a Character -> byte[]
		//  thus, this hack as well.
		
		String dest = new String(chars); // appears to wrap it correctly
		
		byte[] bytes = dest.getBytes();
		
		if ( bytes.length != 1 )
		{
			throw new GaussException (" In keyav(), the character '" + chars[0] + "' resulted in more than 1 native byte." );
		}
		
		int keyCode = bytes[0] & 0xFF; // make it a non-negative #
		
		// push the char back so it stays in the buffer
		
		input.unread(chars);
		return keyCode;
	}
	
}
