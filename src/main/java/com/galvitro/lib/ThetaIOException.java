package com.galvitro.lib;

/**
 * Theta IO exception
 */
public class ThetaIOException extends Exception {

	/**
	 * Constructor
	 *
	 * @param msg Exception message
	 */
	public ThetaIOException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 *
	 * @param msg Exception message
	 * @param e   Root cause
	 */
	public ThetaIOException(String msg, Throwable e) {
		// Keeps the cause, so its stack trace is reported with this exception.
		super(msg, e);
	}
}
