/*
 * Provides the "edit" translation storage: one "default" segment per project whose storage writes
 * nothing itself but routes each translation or comment to another storage chosen from the
 * project's edit settings. getStorage caches one DefaultEditingStorage per project and registers a
 * settings listener; a settings change for a project evicts its cached storage, so the next
 * getStorage builds a new one with freshly loaded settings. Each operation first resolves a target
 * StorageID through getFirstStorageId, fetches that storage from the storage manager and delegates
 * by storage type. Writes then fire this storage's own change events unless a batch update is in
 * progress.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IStorageSettingsChangeListener;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.IStorageValueChangedListener;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.StorageValueChangeEvent;
import com.e1c.langtool.storage.model.EditSettings;
import com.e1c.langtool.storage.model.ProjectStorageSettings;
import com.e1c.langtool.storage.model.RuleSettings;
import com.e1c.langtool.storage.model.StorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.common.hash.HashFunction;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public class DefaultEditingStorageProvider implements ITranslationStorageProvider {

	public static final String PROVIDER_ID = "edit"; //$NON-NLS-1$

	@Inject
	private IStorageSettingsManager storageSettingsManager;
	@Inject
	private ITranslationStorageManager storageManager;

	/**
	 * Held in a field so the same listener object is both added and removed; a new method
	 * reference evaluated at each call site could be a different object and would not match on
	 * removal.
	 */
	private final IStorageSettingsChangeListener settingsChangeListener = this::settingsChanged;
	/**
	 * One routing storage per project, created in getStorage and evicted in settingsChanged;
	 * concurrent so lookups and evictions can come from different threads.
	 */
	private final Map<IProject, DefaultEditingStorage> storageSegments = new ConcurrentHashMap<>();

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void initialize(IProject project, List<String> segments) {
		this.storageSettingsManager.addChangeListener(this.settingsChangeListener);
	}

	@Override
	public List<String> getStorageSegments(IProject project) {
		// The only segment; getStorageDescription and getStorage recognise exactly this string.
		return Arrays.asList("default"); //$NON-NLS-1$
	}

	@Override
	public String getStorageDescription(IProject project, String segment) {
		if ("default".equals(segment)) { //$NON-NLS-1$
			// Uses the edit settings' presentation when it is non-empty; an empty presentation or
			// any other segment falls through to the localised default text.
			EditSettings settings = getEditSettings(project);
			if (StringUtils.isNotEmpty(settings.getPresentation()))
				return settings.getPresentation();
		}

		return Messages.DefaultEditingStorageProvider_default_description;
	}

	/**
	 * Reads the project settings on each call, unlike the inner storage, which caches its edit
	 * settings until it is evicted.
	 */
	private EditSettings getEditSettings(IProject project) {
		ProjectStorageSettings settings = this.storageSettingsManager.getSettingsOrDefault(project);
		return settings.getEdit();
	}

	@Override
	public Storage getStorage(IProject project, String segment) {
		if ("default".equals(segment)) { //$NON-NLS-1$
			// computeIfAbsent runs the mapping function only when the project has no entry, so the
			// listener is registered just when a new storage is created.
			return this.storageSegments.computeIfAbsent(project, projectKey -> {
				DefaultEditingStorage storage = new DefaultEditingStorage(project);
				this.storageSettingsManager.addChangeListener(this.settingsChangeListener);
				return storage;
			});
		}
		// Any segment other than "default" has no storage.
		return null;
	}

	/**
	 * Evicts the project's storage whatever the cause of the change, so its lazily cached settings
	 * are never reused after settings move on.
	 */
	private void settingsChanged(IProject project, boolean projectClosed) {
		this.storageSegments.remove(project);
		// Once no project has a cached storage the listener is unregistered; the next getStorage
		// registers it again.
		if (this.storageSegments.isEmpty()) {
			this.storageSettingsManager.removeChangeListener(this.settingsChangeListener);
		}
	}

	/**
	 * Routing storage for one project; the three settings caches below are filled on first use and
	 * never refreshed, since the whole instance is discarded on a settings change.
	 */
	private final class DefaultEditingStorage implements ITranslationStorageProvider.ContextStorage {

		private final IProject project;
		private final ListenerList<IStorageValueChangedListener> valueChangedListeners = new ListenerList<>();

		private volatile List<StorageSettings> storageSettings;
		private volatile EditSettings editSettings;
		private volatile Map<StorageID, StorageSettings> allSettings;

		/**
		 * While set, firePostValueChanged drops this storage's own events.
		 */
		private AtomicBoolean batchUpdate = new AtomicBoolean();

		public DefaultEditingStorage(IProject project) {
			this.project = project;
		}

		@Override
		public StorageID getId() {
			return StorageSettingsUtils.EDIT_DEFAULT_STORAGE_ID;
		}

		@Override
		public String getSegment() {
			return "default"; //$NON-NLS-1$
		}

		@Override
		public void addValueChangedListener(IStorageValueChangedListener listener) {
			// Registered locally for the events this class fires itself, and on every target
			// storage so that changes made directly in them also reach the listener; ids the
			// manager cannot resolve are skipped.
			this.valueChangedListeners.add(listener);
			for (StorageID id : getStorageIds()) {
				Storage storage = storageManager.getStorage(this.project, id);
				if (storage != null) {
					storage.addValueChangedListener(listener);
				}
			}
		}

		@Override
		public void removeValueChangedListener(IStorageValueChangedListener listener) {
			this.valueChangedListeners.remove(listener);
			for (StorageID id : getStorageIds()) {
				Storage storage = storageManager.getStorage(this.project, id);
				if (storage != null) {
					storage.removeValueChangedListener(listener);
				}
			}
		}

		@Override
		public synchronized void beginBatchUpdate() {
			// The flag is a plain on/off switch, not a counter: two begins followed by one end
			// already re-enable events here, while the calls are forwarded to every target storage
			// as they come.
			this.batchUpdate.set(true);
			for (StorageID id : getStorageIds()) {
				Storage storage = storageManager.getStorage(this.project, id);
				if (storage != null) {
					storage.beginBatchUpdate();
				}
			}
		}

		@Override
		public synchronized void endBatchUpdate() {
			this.batchUpdate.set(false);
			for (StorageID id : getStorageIds()) {
				Storage storage = storageManager.getStorage(this.project, id);
				if (storage != null) {
					storage.endBatchUpdate();
				}
			}
		}

		@Override
		public String getTranslation(ContextTranslationKey key, TranslateLanguage language) {
			// No writable target for the key means an empty string. A FeatureValue key uses the
			// storage's FeatureValue overload whatever its kind; other keys need a ContextStorage
			// or DictionaryStorage, and any other storage kind also yields an empty string.
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return ""; // $NON-NLS-1$

			Storage storage = storageManager.getStorage(project, id);
			if (key instanceof FeatureValue && storage != null) {
				return storage.getTranslation((FeatureValue) key, language);
			} else if (storage instanceof ContextStorage) {
				return ((ContextStorage) storage).getTranslation(key, language);
			} else if (storage instanceof DictionaryStorage) {
				return ((DictionaryStorage) storage).getTranslation(key, language);
			}
			return ""; // $NON-NLS-1$
		}

		@Override
		public void setTranslation(ContextTranslationKey key, TranslateLanguage language, String translation,
				boolean autoSave) {
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return;

			Storage storage = storageManager.getStorage(project, id);
			// Same dispatch as getTranslation; the event below carries the edit settings' storage
			// id rather than the resolved one, with a null old value.
			if (key instanceof FeatureValue && storage != null) {
				storage.setTranslation((FeatureValue) key, language, translation, autoSave);
			} else if (storage instanceof ContextStorage) {
				((ContextStorage) storage).setTranslation(key, language, translation, autoSave);
			} else if (storage instanceof DictionaryStorage) {
				((DictionaryStorage) storage).setTranslation(key, language, translation, autoSave);
			}
			// If change operation is performed in our storage, we should send events by
			// our own
			firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), key, language,
					null, translation));
		}

		@Override
		public void removeTranslation(ContextTranslationKey key, TranslateLanguage language, boolean autoSave) {
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return;

			Storage storage = storageManager.getStorage(project, id);
			if (key instanceof FeatureValue && storage != null) {
				storage.removeTranslation((FeatureValue) key, language, autoSave);
			} else if (storage instanceof ContextStorage) {
				((ContextStorage) storage).removeTranslation(key, language, autoSave);
			} else if (storage instanceof DictionaryStorage) {
				((DictionaryStorage) storage).removeTranslation(key, language, autoSave);
			}
			// If change operation is performed in our storage, we should send events by
			// our own
			firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), key, language,
					null, null));
		}

		@Override
		public void moveTranslation(ContextTranslationKey fromKey, ContextTranslationKey toKey,
				TranslateLanguage language, boolean autoSave) {
			// Moves only a non-empty translation; removeTranslation and setTranslation below each
			// fire their own events before the two fired here, the first of which reports the read
			// translation as the old value.
			String translation = getTranslation(fromKey, language);
			if (StringUtils.isNotEmpty(translation)) {
				removeTranslation(fromKey, language, autoSave);
				setTranslation(toKey, language, translation, autoSave);

				// If change operation is performed in our storage, we should send events by our
				// own
				firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), fromKey,
						language, translation, null));
				firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), toKey, language,
						null, translation));
			}
		}

		// Comments support
		@Override
		public String getComment(ContextTranslationKey key, TranslateLanguage language) {
			// Comments have no FeatureValue path; only context and dictionary storages are asked,
			// anything else gives an empty string.
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return ""; //$NON-NLS-1$

			Storage storage = storageManager.getStorage(project, id);
			if (storage instanceof ContextStorage) {
				return ((ContextStorage) storage).getComment(key, language);
			} else if (storage instanceof DictionaryStorage) {
				return ((DictionaryStorage) storage).getComment(key, language);
			}
			return ""; //$NON-NLS-1$
		}

		@Override
		public void setComment(ContextTranslationKey key, TranslateLanguage language, String comment, boolean autoSave) {
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return;

			Storage storage = storageManager.getStorage(project, id);
			if (storage instanceof ContextStorage) {
				((ContextStorage) storage).setComment(key, language, comment, autoSave);
			} else if (storage instanceof DictionaryStorage) {
				((DictionaryStorage) storage).setComment(key, language, comment, autoSave);
			}
			// If change operation is performed in our storage, we should send events by
			// our own
			firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), key, language,
					null, null));
		}

		@Override
		public void removeComment(ContextTranslationKey key, TranslateLanguage language, boolean autoSave) {
			StorageID id = getFirstStorageId(key, language);
			if (id == null)
				return;

			Storage storage = storageManager.getStorage(project, id);
			if (storage instanceof ContextStorage) {
				((ContextStorage) storage).removeComment(key, language, autoSave);
			} else if (storage instanceof DictionaryStorage) {
				((DictionaryStorage) storage).removeComment(key, language, autoSave);
			}
			// If change operation is performed in our storage, we should send events by
			// our own
			firePostValueChanged(new StorageValueChangeEvent(this, getEditSettings().getStorageId(), key, language,
					null, null));
		}

		@Override
		public void moveComment(ContextTranslationKey fromKey, ContextTranslationKey toKey, TranslateLanguage language,
				boolean autoSave) {
			// Unlike moveTranslation there is no emptiness check, so whatever getComment returns,
			// even an empty string, is written to toKey.
			String comment = getComment(fromKey, language);
			removeComment(fromKey, language, autoSave);
			setComment(toKey, language, comment, autoSave);
		}

		/**
		 * Always reports that no key holds the value, whatever the arguments.
		 */
		@Override
		public boolean hasKeyForValue(String value, TranslateLanguage language,
				ContextTranslationKey skipTranslationKey) {
			// Not supported
			return false;
		}

		/**
		 * Keys are resolved to storages first so each storage is saved once with the full key
		 * collection. Keys with no writable storage are skipped. A dictionary storage saves its file
		 * of the language.
		 */
		@Override
		public Map<IFile, byte[]> saveFiles(Collection<ContextTranslationKey> affectedKeys, TranslateLanguage language,
				HashFunction hashFunction) {
			// Collect affected storages
			Collection<Storage> affectedStorages = new HashSet<>();
			for (ContextTranslationKey key : affectedKeys) {
				StorageID id = getFirstStorageId(key, language);
				if (id == null)
					continue;

				Storage storage = storageManager.getStorage(project, id);
				if (storage != null)
					affectedStorages.add(storage);
			}
			// Results are merged with putAll, so if two storages return the same IFile the storage
			// iterated later wins.
			Map<IFile, byte[]> results = new HashMap<>();
			for (Storage storage : affectedStorages) {
				if (storage instanceof ContextStorage) {
					// Each context storage receives the whole affected key collection, not only
					// the keys that resolved to it.
					results.putAll(((ContextStorage) storage).saveFiles(affectedKeys, language, hashFunction));
				} else if (storage instanceof DictionaryStorage) {
					results.putAll(((DictionaryStorage) storage).saveFiles(language, hashFunction));
				}
			}
			return results;
		}

		protected void firePostValueChanged(StorageValueChangeEvent event) {
			// Events raised during a batch are discarded, not queued; endBatchUpdate does not
			// replay them.
			if (this.batchUpdate.get())
				return;
			for (IStorageValueChangedListener l : this.valueChangedListeners) {
				try {
					// One listener failing does not stop the loop; SafeRunner handles the
					// listener's exception and the catch logs anything that still escapes.
					SafeRunner.run(() -> l.changed(event));
				} catch (Throwable e) {
					CorePlugin.logError(e);
				}
			}
		}

		/**
		 * Priority order: the first writable storage in the edit list that accepts the key's
		 * feature wins, then rules in order. Example: edit list [A read-only, B refusing the
		 * feature] gives no match; a rule matching the key and language with ids [X, Y], where X
		 * has no settings and Y is writable and accepts the feature, gives Y. Null when nothing
		 * matches, which callers treat as a no-op.
		 */
		private StorageID getFirstStorageId(ContextTranslationKey key, TranslateLanguage language) {
			for (StorageSettings settings : getStorageSettings()) {
				if (!settings.isReadOnly() && StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
					return settings.getStorageId();
				}
			}
			// Rule storage ids are looked up in all project storage settings, so a rule can target
			// a storage that is absent from the edit list.
			for (RuleSettings rule : getEditSettings().getRulesSettings()) {
				if (StorageSettingsUtils.canStoreByRule(rule, key, language)) {
					for (StorageID id : rule.getStorageIds()) {
						StorageSettings settings = getAllStorageSettings().get(id);
						if (settings != null && !settings.isReadOnly()
								&& StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
							return settings.getStorageId();
						}
					}
				}
			}
			return null;
		}

		private EditSettings getEditSettings() {
			// Double-checked locking on this instance; the volatile field makes the reference
			// assigned inside the lock visible to threads that skip the lock.
			if (this.editSettings == null) {
				synchronized (this) {
					if (this.editSettings == null) {
						ProjectStorageSettings projectSettings = storageSettingsManager
								.getSettingsOrDefault(this.project);
						this.editSettings = projectSettings.getEdit();
					}
				}
			}
			return this.editSettings;
		}

		private List<StorageID> getStorageIds() {
			// Listener and batch forwarding use allStorageIds, while write resolution uses the
			// edit list from getStorageSettings together with the rules' ids.
			return getEditSettings().allStorageIds();
		}

		private List<StorageSettings> getStorageSettings() {
			if (this.storageSettings == null) {
				synchronized (this) {
					if (this.storageSettings == null) {
						ProjectStorageSettings settings = storageSettingsManager.getSettingsOrDefault(this.project);
						// Keeps the edit list's order, which sets the priority in
						// getFirstStorageId; ids with no settings entry are dropped rather than
						// left as nulls.
						this.storageSettings = settings.getEdit().getStorageIDs().stream()
								.map(settings.allStorageSettings()::get).filter(Objects::nonNull)
								.collect(Collectors.toList());
					}
				}
			}
			return this.storageSettings;
		}

		private Map<StorageID, StorageSettings> getAllStorageSettings() {
			if (this.allSettings == null) {
				synchronized (this) {
					if (this.allSettings == null) {
						ProjectStorageSettings projectSettings = storageSettingsManager
								.getSettingsOrDefault(this.project);
						// Cached map of every storage in the project, used only for resolving rule
						// storage ids.
						this.allSettings = projectSettings.allStorageSettings();
					}
				}
			}
			return this.allSettings;
		}

	}

}
