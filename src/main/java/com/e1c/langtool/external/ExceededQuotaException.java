/*
 * A TranslationServiceException subtype for an exceeded quota, so handlers of the base type also
 * catch it; constructors only pass message and cause upward.
 */
package com.e1c.langtool.external;

/**
 * Translation service exception
 */
public class ExceededQuotaException extends TranslationServiceException {
	private static final long serialVersionUID = 3940974075928608437L;
	
	public ExceededQuotaException(String message) {
		super(message);
	}
	
	public ExceededQuotaException(Throwable cause) {
		super(cause);
	}
	
	public ExceededQuotaException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
