/*
 * Unchecked exception, optionally wrapping a cause, so callers need not declare it.
 */
package com.zenvevia.util;

public class InvocationException extends RuntimeException {
	public InvocationException(Throwable t) {
		super(t);
	}
	
	public InvocationException() {
		super();
	}
}
