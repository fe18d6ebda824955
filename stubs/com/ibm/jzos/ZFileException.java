package com.ibm.jzos;

import java.io.IOException;

/**
 * Stand-in for the file exception of IBM's z/OS Java toolkit (JZOS): a failed data set operation
 * with its last operation code, error code and VSAM feedback codes.
 */
public class ZFileException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int lastOp;
	private final int errorCode;
	private final int feedbackRc;
	private final int feedbackFdbk;

	public ZFileException(String message, int lastOp, int errorCode, int feedbackRc, int feedbackFdbk) {
		super(message);
		this.lastOp = lastOp;
		this.errorCode = errorCode;
		this.feedbackRc = feedbackRc;
		this.feedbackFdbk = feedbackFdbk;
	}

	public int getLastOp() {
		return lastOp;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getFeedbackRc() {
		return feedbackRc;
	}

	public int getFeedbackFdbk() {
		return feedbackFdbk;
	}
}
