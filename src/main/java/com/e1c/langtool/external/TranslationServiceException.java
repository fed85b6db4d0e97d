/*
 * Unchecked base exception, so provider methods may throw it and its subtypes without declaring
 * them, and callers are not forced to catch it.
 */
package com.e1c.langtool.external;

/**
 * Translation service exception
 */
public class TranslationServiceException extends RuntimeException {
	private static final long serialVersionUID = 5945980755255676153L;
	
	public TranslationServiceException() {
	}
	
	public TranslationServiceException(String s) {
		super(s);
	}
	
	public TranslationServiceException(Throwable cause) {
		super(cause);
	}
	
	public TranslationServiceException(String s, Throwable cause) {
		super(s, cause);
	}
	
}
