/*
 * Error-log exception whose getMessage returns the bare argument, without GaussException's prefix.
 */
package com.calbevex.gaussApi5_0;

public class GaussErrorLogException extends GaussException {
	public GaussErrorLogException (String argument) {
		super(argument, Integer.MIN_VALUE);
	}

	public String getMessage() {
    	return getMessageArgument();
    }
}
