/*
 * Edits translations directly in a project's storages, looking each storage up through the storage
 * manager on every call and buffering nothing itself. Reads and writes are routed by storage kind
 * and key kind, and writes to read-only storages are ignored. Listeners are told after each write
 * or removal that passes the read-only check, on save and on dispose. The context never reports
 * itself dirty or disposed, and it uses the global undo context.
 */
package com.e1c.langtool.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.ITranslationStorageProvider.ContextStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public class GlobalEditingContext implements IEditingContext {
	private final ListenerList<IEditingContextListener> listeners = new ListenerList<>();
	private final IProject project;
	private final ITranslationStorageManager translationStorageManager;
	
	public GlobalEditingContext(IProject project, ITranslationStorageManager translationStorageManager) {
		this.project = project;
		this.translationStorageManager = translationStorageManager;
	}
	
	@Override
	public String getTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language) {
		Storage storage = translationStorageManager.getStorage(project, storageId);
		// A context storage is used only together with a ContextTranslationKey; otherwise the
		// dictionary path applies. A storage of neither kind yields null.
		if (storage instanceof ContextStorage && translationKey instanceof ContextTranslationKey) {
			return ((ContextStorage) storage).getTranslation((ContextTranslationKey) translationKey, language);
		}
		if (storage instanceof DictionaryStorage) {
			return ((DictionaryStorage) storage).getTranslation(translationKey, language);
		}
		return null;
	}

	@Override
	public void setTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language,
			String translation) {
		Storage storage = translationStorageManager.getStorage(project, storageId);
		// A null storage passes this check but then matches neither branch below, so nothing is
		// written.
		if (storage != null && storage.isReadOnly()) {
			return;
		}
		if (storage instanceof ContextStorage && translationKey instanceof ContextTranslationKey) {
			((ContextStorage) storage).setTranslation((ContextTranslationKey) translationKey, language, translation, true);
		} else if (storage instanceof DictionaryStorage) {
			((DictionaryStorage) storage).setTranslation(translationKey, language, translation, true);
		}
		// Notification follows every call that got past the read-only check, whether or not a
		// branch wrote anything. Each listener runs isolated from the others' failures.
		for (IEditingContextListener l : listeners) {
			try {
				SafeRunner.run(l::contextChanged);
			} catch (Throwable e) {
				CorePlugin.logError(e);
			}
		}
		
	}

	@Override
	public void removeTranslation(StorageID storageId, TranslationKey translationKey, TranslateLanguage language) {
		Storage storage = translationStorageManager.getStorage(project, storageId);
		// Uses the same routing as setTranslation: read-only storages are left untouched, and
		// listeners hear contextChanged afterwards.
		if (storage != null && storage.isReadOnly()) {
			return;
		}
		if (storage instanceof ContextStorage && translationKey instanceof ContextTranslationKey) {
			((ContextStorage) storage).removeTranslation((ContextTranslationKey) translationKey, language, true);
		} else if (storage instanceof DictionaryStorage) {
			((DictionaryStorage) storage).removeTranslation(translationKey, language, true);
		}
		for (IEditingContextListener l : listeners) {
			try {
				SafeRunner.run(l::contextChanged);
			} catch (Throwable e) {
				CorePlugin.logError(e);
			}
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public boolean isDirty() {
		// Always false, because this context holds no pending edits of its own.
		return false;
	}

	@Override
	public void save() {
		// Nothing is written here; save only tells listeners.
		for (IEditingContextListener l : listeners) {
			try {
				SafeRunner.run(l::contextSaved);
			} catch (Throwable e) {
				CorePlugin.logError(e);
			}
		}
	}

	@Override
	public IUndoContext getUndoContext() {
		// Shares the operation history's global undo context instead of a private one.
		return IOperationHistory.GLOBAL_UNDO_CONTEXT;
	}

	@Override
	public void dispose() {
		// Listeners learn of the disposal, but they stay registered and isDisposed keeps returning
		// false.
		for (IEditingContextListener l : listeners) {
			try {
				SafeRunner.run(l::contextDisposed);
			} catch (Throwable e) {
				CorePlugin.logError(e);
			}
		}
	}

	@Override
	public boolean isDisposed() {
		return false;
	}

	@Override
	public void addListener(IEditingContextListener listener) {
		listeners.add(listener);		
	}

	@Override
	public void removeListener(IEditingContextListener listener) {
		listeners.remove(listener);		
	}

}
