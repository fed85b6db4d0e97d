package com.e1c.langtool.storage.model;

import com.e1c.langtool.storage.StorageID;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of one storage, read from and written to the project's YAML file: its ID, presentation,
 * read-only flag, feature filter and free-form settings. As such it describes a storage contributed
 * by a provider, whose ID is the full storage ID, for example "provider:segment".
 */
public class StorageSettings {

	/**
	 * Built from the ID on first use; subclasses build it from their storage type and ID.
	 */
	protected StorageID storageId;

	private String id;
	private String presentation;
	private Boolean readOnly;
	private Map<String, FeatureSettingsFilter> featureFilter;
	private Map<String, String> settings;

	public String getId() {
		return this.id;
	}

	/**
	 * Also forgets the storage ID built from the old ID.
	 */
	public synchronized void setId(String id) {
		this.id = id;
		this.storageId = null;
	}

	public StorageID getStorageId() {
		if (this.storageId == null) {
			this.storageId = StorageID.create(getId());
		}
		return this.storageId;
	}

	public String getPresentation() {
		return this.presentation;
	}

	public synchronized void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	/**
	 * Unset means writable.
	 */
	public boolean isReadOnly() {
		return this.readOnly != null && this.readOnly;
	}

	public synchronized void setReadOnly(Boolean value) {
		this.readOnly = value;
	}

	/**
	 * Keyed by the feature filter names of {@link StorageSettingsUtils}, for example "model". Creates
	 * and stores an empty map on first access, so callers can add to the result.
	 */
	public Map<String, FeatureSettingsFilter> getFeatureFilter() {
		if (this.featureFilter == null) {
			setFeatureFilter(new LinkedHashMap<>());
		}
		return this.featureFilter;
	}

	public synchronized void setFeatureFilter(Map<String, FeatureSettingsFilter> value) {
		this.featureFilter = value;
	}

	/**
	 * Keyed by the settings names of {@link StorageSettingsUtils}, for example "max_context_folders".
	 * Creates and stores an empty map on first access, so callers can add to the result.
	 */
	public Map<String, String> getSettings() {
		if (this.settings == null) {
			setSettings(new LinkedHashMap<>());
		}
		return this.settings;
	}

	public synchronized void setSettings(Map<String, String> value) {
		this.settings = value;
	}
}
