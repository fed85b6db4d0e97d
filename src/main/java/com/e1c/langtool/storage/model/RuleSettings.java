/*
 * An editing rule: an ID, a list of storage IDs and a string map named when.
 * EditSettings.setRules(Map) overwrites the ID with the rule's map key.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.storage.StorageID;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RuleSettings {
	private String id;
	private StorageIdList storages;
	private Map<String, String> when;

	public String getId() {
		return this.id;
	}

	public synchronized void setId(String id) {
		this.id = id;
	}

	public StorageIdList getStorages() {
		if (storages == null) {
			setStorages(new StorageIdList());
		}
		return this.storages;
	}

	/**
	 * Unlike getStorages, this does not create the list; when none is set it returns an empty
	 * immutable list.
	 */
	public List<StorageID> getStorageIds() {
		if (this.storages != null) {
			return this.storages.getStorageIds();
		} else {
			return List.of();
		}
	}

	public synchronized void setStorages(StorageIdList storages) {
		this.storages = storages;
	}

	/**
	 * Creates an empty insertion-ordered map on first use, without locking.
	 */
	public Map<String, String> getWhen() {
		if (when == null) {
			when = new LinkedHashMap<>();
		}
		return this.when;
	}

	public synchronized void setWhen(Map<String, String> when) {
		this.when = when;
	}

}
