/*
 * Creates one context storage per project segment. createStorage looks up the project's context
 * settings whose id matches the segment, ignoring case, and falls back to new settings in
 * "properties" format when none match. It returns null instead of a storage when the settings fail
 * validation.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.storage.AbstractFileStorageProvider;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.context.ContextFormatFactory;
import com.e1c.langtool.storage.model.ContextStorageSettings;
import com.e1c.langtool.storage.model.ResourceStorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.inject.Inject;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class ContextFileStorageProvider extends AbstractFileStorageProvider {
	
	public static final String PROVIDER_ID = "context";
	public static final String SEGMENT = "trans";

	private final ITranslatingProjectManager translatingProjectManager;
	
	@Inject
	public ContextFileStorageProvider(ITranslatingProjectManager translatingProjectManager, IStorageSettingsManager storageSettingsManager) {
		super(storageSettingsManager);
		this.translatingProjectManager = translatingProjectManager;
	}
	
	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}
	
	@Override
	protected ITranslationStorageProvider.Storage createStorage(IProject project, String segment) {
		ContextStorageSettings settings = getSegmentSettings(project, segment);
		if (settings == null) {
			// The default is used only when no setting with that id exists, and it still goes
			// through the validity check below.
			settings = new ContextStorageSettings(segment);
			settings.setFormat("properties");
		}
		if (!isValidSettings(settings)) {
			return null;
		}
		return new ContextFileStorage(project, settings.getStorageId(), settings, translatingProjectManager);
	}
	
	@Override
	protected Collection<? extends ResourceStorageSettings> getProjectSettings(IProject project) {
		return storageSettingsManager.getSettingsOrDefault(project).getContextSettings();
	}
	
	private boolean isValidSettings(ContextStorageSettings settings) {
		// Two checks: the format must be one the context factory supports, and the
		// replace_file_name setting, when non-empty, must be a valid POSIX path; an empty or
		// absent value passes.
		if (!ContextFormatFactory.isFormatSupported(settings.getFormat())) {
			return false;
		}
		
		String replace = StorageSettingsUtils.getStringSettings(settings, "replace_file_name", "");
		if (StringUtils.isNotEmpty(replace) && !Path.isValidPosixPath(replace)) {
			return false;
		}
		return true;
	}
	
	private ContextStorageSettings getSegmentSettings(IProject project, String segment) {
		Collection<ContextStorageSettings> settingsList = storageSettingsManager.getSettingsOrDefault(project).getContextSettings();
		for (ContextStorageSettings settings : settingsList) {
			// First match wins, and case is ignored, so segment "TRANS" matches a setting with id
			// "trans".
			if (segment.equalsIgnoreCase(settings.getId())) {
				return settings;
			}
		}
		return null;
	}
}
