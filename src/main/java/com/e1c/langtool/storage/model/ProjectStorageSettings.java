/*
 * The getters for the edit storage, the read list and the three settings maps create empty values
 * on first use by calling their setters. The edit storage, the context, dictionary and generic
 * storage maps, and the contributed list are merged into one StorageID lookup, where the first
 * source to claim an ID wins. The read list is resolved through that lookup. Both derived results
 * are volatile caches that are rebuilt on demand after a setter nulls them.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.storage.StorageID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Project-wide storage configuration: the edit storage, the read order, and storage settings
 * grouped by kind, all resolved by StorageID in allStorageSettings. Every setter and add method
 * resets that cached map and the read storage settings built from it.
 */
@SuppressWarnings("nls")
public final class ProjectStorageSettings {

	private EditSettings edit;

	private StorageIdList read;

	private Map<String, ContextStorageSettings> context;
	private Map<String, DictionaryStorageSettings> dictionary;
	private Map<String, StorageSettings> storages;

	/**
	 * Derived caches: null means stale, and the next getReadStorageSettings or allStorageSettings
	 * call rebuilds them.
	 */
	private volatile List<StorageSettings> readStorageSettings;
	private volatile Map<StorageID, StorageSettings> allStorageSettings;

	/**
	 * Extra settings merged last into allStorageSettings. No setter clears this list, and
	 * getContributed returns the list itself.
	 */
	private final List<StorageSettings> contributed = new ArrayList<>();

	/**
	 * Goes through setEdit, so creating the default edit settings also clears both caches.
	 */
	public EditSettings getEdit() {
		if (edit == null) {
			setEdit(new EditSettings());
		}
		return this.edit;
	}

	public synchronized void setEdit(EditSettings value) {
		this.edit = value;
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public StorageIdList getRead() {
		if (read == null) {
			setRead(new StorageIdList());
		}
		return this.read;
	}

	/**
	 * Clears only the read cache, because the merged ID lookup does not depend on the read list.
	 */
	public synchronized void setRead(StorageIdList value) {
		this.read = value;
		this.readStorageSettings = null;
	}

	public List<StorageID> getReadStorageIds() {
		return getRead().getStorageIds();
	}

	public Map<String, ContextStorageSettings> getContext() {
		if (context == null) {
			setContext(new ArrayList<>());
		}
		return this.context;
	}

	public Collection<ContextStorageSettings> getContextSettings() {
		if (context == null) {
			setContext(new ArrayList<>());
		}
		return this.context.values();
	}

	/**
	 * Keys each settings object by its ID; a later duplicate replaces the earlier value but keeps
	 * the first one's position. The list must not be null, because forEach is called on it.
	 */
	public synchronized void setContext(List<ContextStorageSettings> value) {
		this.context = new LinkedHashMap<>();
		value.forEach((e) -> {
			this.context.put(e.getId(), e);
		});
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	/**
	 * Keeps the map itself and overwrites each value's ID with its key. Null is allowed, and the
	 * next getContext then creates an empty map.
	 */
	public synchronized void setContext(Map<String, ContextStorageSettings> value) {
		this.context = value;
		if (this.context != null) {
			this.context.forEach((k, v) -> {
				v.setId(k);
			});
		}
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	/**
	 * Replaces any existing entry with the same ID.
	 */
	public synchronized void addContext(ContextStorageSettings value) {
		getContext().put(value.getId(), value);
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public Map<String, DictionaryStorageSettings> getDictionary() {
		if (dictionary == null) {
			setDictionary(new ArrayList<>());
		}
		return this.dictionary;
	}

	public Collection<DictionaryStorageSettings> getDictionarySettings() {
		if (dictionary == null) {
			setDictionary(new ArrayList<>());
		}
		return this.dictionary.values();
	}

	/**
	 * Same rules as setContext(List): values are keyed by ID, later duplicates replace earlier
	 * ones, and null is not accepted.
	 */
	public synchronized void setDictionary(List<DictionaryStorageSettings> value) {
		this.dictionary = new LinkedHashMap<>();
		value.forEach((e) -> {
			this.dictionary.put(e.getId(), e);
		});
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public synchronized void setDictionary(Map<String, DictionaryStorageSettings> value) {
		this.dictionary = value;
		if (this.dictionary != null) {
			this.dictionary.forEach((k, v) -> {
				v.setId(k);
			});
		}
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public synchronized void addDictionary(DictionaryStorageSettings value) {
		getDictionary().put(value.getId(), value);
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public Map<String, StorageSettings> getStorages() {
		if (storages == null) {
			setStorages(new ArrayList<>());
		}
		return this.storages;
	}

	public Collection<StorageSettings> getStorageSettings() {
		if (storages == null) {
			setStorages(new ArrayList<>());
		}
		return this.storages.values();
	}

	public synchronized void setStorages(List<StorageSettings> value) {
		this.storages = new LinkedHashMap<>();
		value.forEach((e) -> {
			this.storages.put(e.getId(), e);
		});
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public synchronized void setStorages(Map<String, StorageSettings> value) {
		this.storages = value;
		if (this.storages != null) {
			this.storages.forEach((k, v) -> {
				v.setId(k);
			});
		}
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	public synchronized void addStorages(StorageSettings storages) {
		getStorages().put(storages.getId(), storages);
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}

	/**
	 * Built on the first call after a setter or add method and then returned as the same immutable
	 * list. IDs in the read list with no matching settings are skipped silently, and order follows
	 * the read list.
	 */
	public List<StorageSettings> getReadStorageSettings() {
		if (this.readStorageSettings == null) {
			List<StorageSettings> settings = new ArrayList<>();
			for (StorageID id : getReadStorageIds()) {
				// Looks up each read ID in the merged map; the first lookup may build that map.
				StorageSettings storageSettings = allStorageSettings().get(id);
				if (storageSettings != null) {
					settings.add(storageSettings);
				}
			}

			this.readStorageSettings = List.copyOf(settings);
		}
		return this.readStorageSettings;

	}

	public Map<StorageID, StorageSettings> allStorageSettings() {
		// Double-checked build: the volatile field is read once without the lock and again inside
		// it, so threads that arrive while the map is being built wait and then reuse it.
		if (this.allStorageSettings == null) {
			synchronized (this) {
				if (this.allStorageSettings == null) {
					Map<StorageID, StorageSettings> all = new HashMap<>();

					// Reads the field directly, so an edit storage that was never set or fetched
					// through getEdit is left out until then.
					if (this.edit != null) {
						all.put(this.edit.getStorageId(), this.edit);
					}

					// computeIfAbsent keeps the first settings found for each StorageID. The
					// priority order is edit, context, dictionary, generic storages, then
					// contributed, so a contributed entry that shares the edit storage's ID is
					// ignored.
					getContextSettings().forEach((e) -> {
						all.computeIfAbsent(e.getStorageId(), (k) -> e);
					});

					getDictionarySettings().forEach((e) -> {
						all.computeIfAbsent(e.getStorageId(), (k) -> e);
					});

					getStorageSettings().forEach((e) -> {
						all.computeIfAbsent(e.getStorageId(), (k) -> e);
					});

					getContributed().forEach((e) -> {
						all.computeIfAbsent(e.getStorageId(), (k) -> e);
					});

					// The getters above may create empty maps through setters that null this
					// cache; that does no harm because the field is assigned only here. Map.copyOf
					// makes the map immutable, and its iteration order is unspecified.
					this.allStorageSettings = Map.copyOf(all);
				} else {
					return this.allStorageSettings;
				}
			}
		}
		return this.allStorageSettings;
	}

	public List<StorageSettings> getContributed() {
		return this.contributed;
	}

	/**
	 * Duplicates are kept in the list, but the merged map still holds only the first settings per
	 * StorageID.
	 */
	public synchronized void addContributed(StorageSettings value) {
		getContributed().add(value);
		this.allStorageSettings = null;
		this.readStorageSettings = null;
	}
}
