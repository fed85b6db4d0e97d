package com.e1c.langtool.storage.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.StorageID;

import java.util.List;

/**
 * Settings for a dictionary storage, identified by type "dictionary" plus its ID.
 */
public final class DictionaryStorageSettings extends ResourceStorageSettings {

	public DictionaryStorageSettings(String id) {
		this.setId(id);
	}

	public DictionaryStorageSettings() {
	}

	private String filePath;
	private List<String> validation;

	@Override
	public StorageID getStorageId() {
		if (this.storageId == null) {
			this.storageId = new StorageID("dictionary", getId()); //$NON-NLS-1$
		}
		return this.storageId;
	}

	/**
	 * Null or empty falls back to "dict", which is DictionaryFormatFactory.FORMAT_DICT.
	 */
	@Override
	public String getFormat() {
		String result = super.getFormat();
		if (StringUtils.isNullOrEmpty(result)) {
			result = "dict"; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Relative path to the dictionary file. If not set returns folder name from the
	 * dictionary ID.
	 *
	 * @return Relative path to the dictionary file. If not set returns folder name
	 *         from the dictionary ID.
	 */
	public String getFilePath() {
		// Blank also means unset: a path of "  " returns the ID.
		if (this.filePath == null || this.filePath.isBlank())
			return getId();
		return this.filePath;
	}

	public synchronized void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * When unset, returns an immutable empty list; otherwise it returns the stored list itself.
	 */
	public List<String> getValidation() {
		if (this.validation == null)
			return List.of();
		return this.validation;
	}

	public synchronized void setValidation(List<String> validation) {
		this.validation = validation;
	}

}
