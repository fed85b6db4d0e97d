package com.e1c.langtool.generatestring;

/**
 * {@link Exception} for reports about error with storage id 
 */
public class InvalidStorageIdException extends RuntimeException
{

	/**
	 * Unchecked, so it propagates without throws declarations.
	 */
	private static final long serialVersionUID = -1702956056194406612L;

	public InvalidStorageIdException(String error)
	{
		super(error);
	}
	
	public InvalidStorageIdException(Throwable cause)
	{
		super(cause);
	}
	
	public InvalidStorageIdException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
