/*
 * Adds a format and a file extension to StorageSettings. Subclasses must override getStorageId,
 * because this version throws UnsupportedOperationException.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.StorageID;

public abstract class ResourceStorageSettings extends StorageSettings {

	private String format;
	private String fileExtension;

	@Override
	public StorageID getStorageId() {
		throw new UnsupportedOperationException();
	}

	public String getFormat() {
		return this.format;
	}

	public synchronized void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Falls back to getFormat, which subclasses may override to supply a default. For example,
	 * dictionary settings with neither value set get the extension "dict".
	 */
	public String getFileExtension() {
		if (StringUtils.isNullOrEmpty(fileExtension))
			return getFormat();
		return this.fileExtension;
	}

	public synchronized void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

}
