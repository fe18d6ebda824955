package com.ibm.jzos;

/**
 * Stand-in for the errno exception of IBM's z/OS Java toolkit (JZOS): a system call failed, for
 * example a program could not be started.
 */
public class ErrnoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ErrnoException(String message) {
		super(message);
	}
}
