package com.calbevex.gaussApi5_0;

/**
 * Access to the GAUSS keyboard buffer. key() and keyav() return 0 when nothing is waiting, while
 * keyw() waits; keyav() leaves the char to be read again.
 */
public interface IGaussReader
{
	
	/**
	 * This reads a line of text from the STD input watching for '\r\n' (DOS) and '\n'
	 * (unix) to terminate the line.  If neither of these is encountered, it will
	 * return at most maxLen elements as a String, removing the extra.
	 * 
	 * @param maxLen Maximum length of string (in characters) that will be returned.
	 * @return String of input, after cropping if needed
	 * @exception Exception If an exception occurs.
	 */
	String cons(int maxLen) throws Exception;
	
	
	/**
	 * Reads a char from the input buffer if one is ready.
	 * 
	 * @return int converted keystroke value if no key was pressed, returns 0.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	 
	int key() throws Exception;
	
	/**
	 * Block until a character is available and return its int value
	 * 
	 * @return int holding the char read as an int.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	int keyw() throws Exception;
	
	/**
	 * If a character is waiting, returns the char.  If not, returns 0.
	 * 
	 * @return Integer value of byte read or 0 if no character is available.
	 * 
	 * @exception IOException if an I/O error occurs
   */
	
	 int keyav() throws Exception;


}  // end of interface
