/*
 * Settings for the editing storage. It has the fixed ID "edit" and a fixed storage ID, is never
 * read-only, and ignores its setters for ID, read-only flag, feature filter and settings. It holds
 * a top-level list of storage IDs and a map of rules keyed by rule ID. allStorageIds merges both
 * into a cached sorted list, which every rule or storage setter clears.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.StorageID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class EditSettings extends StorageSettings {

	private StorageIdList storages;
	private Map<String, RuleSettings> rules;

	/**
	 * Cached result of allStorageIds. It is volatile so that the unlocked check in allStorageIds
	 * sees a fully built list.
	 */
	private volatile List<StorageID> storageIDs;

	@Override
	public String getId() {
		return "edit"; //$NON-NLS-1$
	}

	@Override
	public synchronized void setId(String id) {
		/* Nothing */ }

	@Override
	public String getPresentation() {
		if (StringUtils.isNullOrEmpty(super.getPresentation()))
			return Messages.EditSettings_Default_editing_storage;
		return super.getPresentation();
	}

	@Override
	public StorageID getStorageId() {
		return StorageSettingsUtils.EDIT_DEFAULT_STORAGE_ID;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public synchronized void setReadOnly(Boolean value) {
		/* Nothing */ }

	@Override
	public Map<String, FeatureSettingsFilter> getFeatureFilter() {
		return Map.of();
	}

	@Override
	public synchronized void setFeatureFilter(Map<String, FeatureSettingsFilter> value) {
		/* Nothing */ }

	@Override
	public Map<String, String> getSettings() {
		return Map.of();
	}

	@Override
	public synchronized void setSettings(Map<String, String> value) {
		/* Nothing */ }

	/**
	 * Creates an empty map through setRules on first use, which also clears the cached IDs.
	 */
	public Map<String, RuleSettings> getRules() {
		if (rules == null) {
			setRules(new ArrayList<>());
		}
		return this.rules;
	}

	public Collection<RuleSettings> getRulesSettings() {
		if (rules == null) {
			setRules(new ArrayList<>());
		}
		return this.rules.values();
	}

	/**
	 * Keys each rule by its own ID. With duplicate IDs, the later rule replaces the earlier one
	 * but keeps the first one's position. Null clears the rules.
	 */
	public synchronized void setRules(List<RuleSettings> rules) {
		if (rules != null) {
			this.rules = new LinkedHashMap<>();
			rules.forEach((e) -> {
				this.rules.put(e.getId(), e);
			});
		} else {
			this.rules = null;
		}
		this.storageIDs = null;
	}

	/**
	 * Keeps the given map itself and overwrites each rule's ID with its key, so the key wins over
	 * any ID set inside the rule.
	 */
	public synchronized void setRules(Map<String, RuleSettings> rules) {
		this.rules = rules;
		if (this.rules != null) {
			this.rules.forEach((k, v) -> {
				v.setId(k);
			});
		}
		this.storageIDs = null;
	}

	public synchronized void addRule(RuleSettings rule) {
		getRules().put(rule.getId(), rule);
		this.storageIDs = null;
	}

	public StorageIdList getStorages() {
		if (this.storages == null)
			setStorages(new StorageIdList());
		return this.storages;
	}

	public synchronized void setStorages(StorageIdList storages) {
		this.storages = storages;
		this.storageIDs = null;
	}

	public List<StorageID> getStorageIDs() {
		// Returns only the top-level list; storages named only by rules appear in allStorageIds.
		if (getStorages() != null) {
			return getStorages().getStorageIds();
		}
		return List.of();
	}

	public List<StorageID> allStorageIds() {

		if (this.storageIDs == null) {
			synchronized (this) {
				if (this.storageIDs == null) {
					// A TreeSet removes duplicates and sorts by StorageID's natural order, so a
					// storage listed both at the top level and in a rule appears once.
					Set<StorageID> result = new TreeSet<>();
					if (getStorages() != null && !getStorages().isEmpty()) {
						result.addAll(getStorages().getStorageIds());
					}
					if (getRules() != null && !getRules().isEmpty()) {
						for (RuleSettings rule : getRulesSettings()) {
							if (!rule.getStorageIds().isEmpty()) {
								result.addAll(rule.getStorageIds());
							}
						}
					}
					this.storageIDs = List.copyOf(result);
				} else {
					return this.storageIDs;
				}
			}
		}
		return this.storageIDs;
	}
}
