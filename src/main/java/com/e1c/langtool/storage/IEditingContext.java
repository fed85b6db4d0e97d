/*
 * Contract for reading, writing and removing translations in a project's storages. It also exposes
 * dirty, save and dispose states, an undo context for operations, and listeners that are told of
 * changes, saves and disposal.
 */
package com.e1c.langtool.storage;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;

public interface IEditingContext {
	public String getTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language);
	
	public void setTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language, String translation);
	
	public void removeTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language);
	
	public IProject getProject();
	
	public boolean isDirty();
	
	public void save();
	
	public IUndoContext getUndoContext();
	
	public void dispose();
	
	public boolean isDisposed();
	
	public void addListener(IEditingContextListener listener);
	
	public void removeListener(IEditingContextListener listener);
}
