package com.ibm.jzos;

/**
 * Stand-in for the return-code exception of IBM's z/OS Java toolkit (JZOS): a system service or
 * utility ended with a nonzero return code.
 */
public class RcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int rc;

	public RcException(String message, int rc) {
		super(message);
		this.rc = rc;
	}

	public int getRc() {
		return rc;
	}
}
