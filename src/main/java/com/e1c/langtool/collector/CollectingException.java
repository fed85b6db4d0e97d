/*
 * An unchecked exception for failures while collecting features. The constructors mirror those of
 * RuntimeException, and one more builds its message from a TranslationSource.
 */
package com.e1c.langtool.collector;

import com.e1c.langtool.TranslationSource;

import java.text.MessageFormat;

/**
 * Exception which wrap any exceptions occurring during strings collecting.
 * 
 */
public class CollectingException extends RuntimeException
{

	private static final long serialVersionUID = -139485098267388625L;

	public CollectingException()
	{
		super();
	}

	public CollectingException(String message)
	{
		super(message);
	}

	public CollectingException(Throwable cause)
	{
		super(cause);
	}

	public CollectingException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CollectingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * source must be non-null. A null project-relative path is formatted by MessageFormat as the
	 * text null.
	 */
	public CollectingException(TranslationSource source, Throwable cause, boolean enableSuppression,
	    boolean writableStackTrace)
	{
		this(MessageFormat.format("Error while collecting features in {0}", source.getProjectRelativePath()), cause,
		    enableSuppression, writableStackTrace);
	}

}
