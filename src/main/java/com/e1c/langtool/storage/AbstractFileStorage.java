/*
 * Base class for file-backed translation storages. It keeps the project, identifier and settings,
 * and builds its own CachedFileMediator from the editor-factory provider that each subclass
 * supplies. Batch calls go to the mediator and are also counted here, and while that count is
 * above zero, value-change events are dropped rather than delivered. dispose resets the count,
 * releases the mediator and forgets all listeners.
 */
package com.e1c.langtool.storage;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage;
import com.e1c.langtool.storage.model.StorageSettings;
import com.google.inject.Provider;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public abstract class AbstractFileStorage implements Storage {
	protected final IProject project;
	protected final CachedFileMediator fileMediator;

	protected final StorageID id;
	private final StorageSettings settings;
	private final ListenerList<IStorageValueChangedListener> valueChangedListeners = new ListenerList<>();
	/**
	 * Depth of nested batch updates. Each beginBatchUpdate must be paired with exactly one
	 * endBatchUpdate.
	 */
	protected AtomicInteger batchUpdate = new AtomicInteger();

	public AbstractFileStorage(IProject project, StorageID id, StorageSettings settings) {
		this.project = project;
		this.id = id;
		this.settings = settings;

		// This call runs inside the constructor, so a subclass's getTranslationFileEditorFactory
		// cannot rely on its own fields, which are not yet assigned at this point.
		fileMediator = new CachedFileMediator(getTranslationFileEditorFactory(settings));
	}

	protected abstract Provider<ITranslationFileEditorFactory<?>> getTranslationFileEditorFactory(StorageSettings settings);

	@Override
	public StorageID getId() {
		return id;
	}

	@Override
	public String getSegment() {
		return getId().getSegment();
	}

	@Override
	public boolean isReadOnly() {
		return settings.isReadOnly();
	}

	@Override
	public void addValueChangedListener(IStorageValueChangedListener listener) {
		this.valueChangedListeners.add(listener);
	}

	@Override
	public void removeValueChangedListener(IStorageValueChangedListener listener) {
		this.valueChangedListeners.remove(listener);
	}

	@Override
	public void beginBatchUpdate() {
		// The mediator is entered first, so a save already in progress finishes before the local
		// counter starts suppressing events.
		this.fileMediator.beginBatchUpdate();
		this.batchUpdate.incrementAndGet();
	}

	@Override
	public void endBatchUpdate() {
		this.fileMediator.endBatchUpdate();
		this.batchUpdate.decrementAndGet();
	}

	public void dispose() {
		this.batchUpdate.set(0);
		this.fileMediator.dispose();
		this.valueChangedListeners.clear();
	}

	protected void firePostValueChanged(StorageValueChangeEvent event) {
		// Inside a batch the event is discarded, not queued, so listeners hear nothing about
		// changes made between begin and end.
		if (this.batchUpdate.get() > 0) {
			return;
		}
		for (IStorageValueChangedListener l : this.valueChangedListeners) {
			try {
				// Each listener runs isolated, so one failing listener does not stop delivery to
				// the rest.
				SafeRunner.run(() -> l.changed(event));
			} catch (Throwable e) {
				CorePlugin.logError(e);
			}
		}
	}

}
