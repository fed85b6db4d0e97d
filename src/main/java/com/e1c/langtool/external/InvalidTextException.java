/*
 * A TranslationServiceException subtype for invalid text, so base-type handlers also catch it; its
 * constructors just forward message and cause upward.
 */
package com.e1c.langtool.external;

/**
 * Translation service exception
 */
public class InvalidTextException extends TranslationServiceException {
	private static final long serialVersionUID = -2814018819678051741L;
	
	public InvalidTextException(String message) {
		super(message);
	}
	
	public InvalidTextException(Throwable cause) {
		super(cause);
	}
	
	public InvalidTextException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
