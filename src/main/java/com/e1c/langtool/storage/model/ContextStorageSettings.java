/*
 * Context storage settings. The storage ID is created as StorageID("context", id) on the first
 * request and kept in the inherited field. An unset format falls back to "properties", the one
 * format ContextFormatFactory supports.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.StorageID;

public final class ContextStorageSettings extends ResourceStorageSettings {

	public ContextStorageSettings(String id) {
		this.setId(id);
	}

	public ContextStorageSettings() {
	}

	@Override
	public StorageID getStorageId() {
		if (this.storageId == null) {
			this.storageId = new StorageID("context", getId()); //$NON-NLS-1$
		}
		return this.storageId;
	}

	@Override
	public String getFormat() {
		String result = super.getFormat();
		if (StringUtils.isNullOrEmpty(result)) {
			result = "properties"; //$NON-NLS-1$
		}
		return result;
	}

}
