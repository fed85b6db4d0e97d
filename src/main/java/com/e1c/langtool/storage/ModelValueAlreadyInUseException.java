package com.e1c.langtool.storage;

/**
 * Thrown to indicate that a model value is already in use.
 */
public class ModelValueAlreadyInUseException extends RuntimeException
{

    /**
     * A fixed value keeps serialized instances compatible when the class is recompiled without
     * changing its serialized form.
     */
    private static final long serialVersionUID = -8369647012936861973L;

    /**
     * Constructs an {@code ModelValueAlreadyInUseException} with specific {@code String} message.
     * @param message the detail message
     */
    public ModelValueAlreadyInUseException(final String message)
    {
        super(message);
    }

    /**
     * Constructs an {@code ModelValueAlreadyInUseException} with specific {@code Throwable} cause.
     * @param cause the cause
     */
    public ModelValueAlreadyInUseException(final Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructs an {@code ModelValueAlreadyInUseException} with specific {@code String} message and
     * {@code Throwable} cause.
     * @param message the detail message
     * @param cause the cause
     */
    public ModelValueAlreadyInUseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs an {@code ModelValueAlreadyInUseException} with specific {@code String} message and
     * {@code Throwable} cause, enables or disables suppression, and enables or disables writable stack
     * trace.
     * @param message the detail message
     * @param cause the cause
     * @param enableSuppression Whether suppression is enabled or disabled
     * @param writableStackTrace Whether the stack trace should be writable
     */
    public ModelValueAlreadyInUseException(final String message, final Throwable cause,
        final boolean enableSuppression, final boolean writableStackTrace)
    {
        // Passing false for writableStackTrace skips filling in the stack trace. Creating the
        // exception is then cheaper, but its trace is empty.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
