/*
 * Checked exception for failures while running a task, offering the standard constructor forms
 * with an optional message and cause.
 */
package com.selrovan.googleinstaller;

/**
 * 执行Task时出现异常
 * 
 * 
 */
public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecuteException() {
	}

	public ExecuteException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ExecuteException(String detailMessage) {
		super(detailMessage);
	}

	public ExecuteException(Throwable throwable) {
		super(throwable);
	}

}
