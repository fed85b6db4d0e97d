/*
 * Receives errors and warnings, each tied to a resource object, to a resource and a line, or to a
 * line only.
 */
package com.e1c.langtool.storage.model;

public interface IMessageAcceptor {

	void addError(Object resource, String message);

	void addWarning(Object resource, String message);

	void addError(Object resource, int line, String message);

	void addWarning(Object resource, int line, String message);

	void addError(String errorText, int line);

	void addWarning(String errorText, int line);

}
