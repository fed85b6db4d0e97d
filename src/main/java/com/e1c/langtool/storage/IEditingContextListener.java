/*
 * Callbacks for editing-context events. All default to no-ops, so implementers override only the
 * ones they need.
 */
package com.e1c.langtool.storage;

import java.util.EventListener;

public interface IEditingContextListener extends EventListener {
	default void contextDisposed() {}
	
	default void contextChanged() {}
	
	default void contextSaved() {}
}
