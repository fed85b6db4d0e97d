/*
 * A TranslationServiceException subtype for invalid languages; catching the base type also catches
 * it, and constructors only forward message and cause.
 */
package com.e1c.langtool.external;

public class InvalidLanguagesException extends TranslationServiceException {
	private static final long serialVersionUID = 1113584587466648124L;
	
	public InvalidLanguagesException(String message) {
		super(message);
	}
	
	public InvalidLanguagesException(Throwable cause) {
		super(cause);
	}
	
	public InvalidLanguagesException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
