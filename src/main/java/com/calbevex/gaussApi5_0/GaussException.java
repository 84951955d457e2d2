/*
 * Unchecked exception carrying a message, an optional numeric error code and an optional cause
 * that is kept in its own field rather than passed to Throwable's constructors. Integer.MIN_VALUE
 * marks the absence of an error code, and getMessage formats the text with a "GaussException:"
 * prefix.
 */
package com.calbevex.gaussApi5_0;

public class GaussException extends RuntimeException {
	/**
	 * Integer.MIN_VALUE means no code; getMessage then omits the "error N" part.
	 */
	private int errorCode = Integer.MIN_VALUE;
	/**
	 * Returned by the overridden getCause in place of Throwable's own cause.
	 */
	private Throwable cause = null;

	GaussException(byte[] error) {
    	this(error, Integer.MIN_VALUE);
	}

	/**
	 * Decodes the native error bytes with the platform default charset.
	 */
	GaussException(byte[] error, int errorCode) {
    	super(new String(error));
		this.errorCode = errorCode;
	}

    public GaussException(String argument) {
    	this(argument, Integer.MIN_VALUE);
	}

    public GaussException(String argument, int errorCode) {
        super(argument);
		this.errorCode = errorCode;
	}

    public GaussException(String argument, Throwable cause) {
    	this(argument, cause, Integer.MIN_VALUE);
	}

    public GaussException(String argument, Throwable cause, int errorCode) {
        super(argument);
        this.cause = cause;
		this.errorCode = errorCode;
	}

    public GaussException(Throwable cause) {
		this.cause = cause;
	}

    public GaussException(Throwable cause, int errorCode) {
		this.cause = cause;
		this.errorCode = errorCode;
	}

	GaussException() {
	}

	/**
	 * Maps a self-reference to null, following the Throwable convention for an unset cause.
	 */
	public Throwable getCause() {
    	return (cause == this ? null : cause);
    }

	public int getErrorCode() {
    	return errorCode;
    }

    protected String getMessageArgument() {
    	return super.getMessage();
    }

    /**
     * A cause replaces the message text with cause.toString(). Example: code 5 and message "bad"
     * give "GaussException: error 5 : bad"; with no code the result is "GaussException: bad".
     */
    public String getMessage() {
    	String reason = (cause == null ? super.getMessage() : cause.toString());
		if (getErrorCode() != Integer.MIN_VALUE) {
			return "GaussException: error " + errorCode + " : " + reason;
		}
		else {
			return "GaussException: " + reason;
		}
    }

    public String toString() {
    	return getMessage();
    }
}
