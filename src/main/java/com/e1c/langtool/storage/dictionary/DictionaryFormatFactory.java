/*
 * Builds a dictionary file editor for a file, project and language, choosing the implementation
 * from the settings' format string. The settings and the three manager services are fixed at
 * construction. getFileEditor passes the stored settings into createEditor, which hands the
 * managers to whichever editor it builds. isFormatSupported returns true for exactly the two
 * formats that createEditor can build.
 */
package com.e1c.langtool.storage.dictionary;

import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IFileEditor;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationFileEditorFactory;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.properties.PropertiesDictionaryFileEditor;
import com.e1c.langtool.storage.regex.RegExDictionaryFileEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class DictionaryFormatFactory implements ITranslationFileEditorFactory<DictionaryData> {

	public static final String FORMAT_DICT = "dict"; //$NON-NLS-1$
	public static final String FORMAT_REGEX = "dict-regex"; //$NON-NLS-1$
	public static final String FORMAT_PO = "po"; //$NON-NLS-1$

	private final ITranslatingProjectManager translatingProjectManager;
	private final IStorageSettingsManager storageSettingsManager;
	private final ITranslationStorageManager translationStorageManager;
	private final DictionaryStorageSettings settings;

	public DictionaryFormatFactory(DictionaryStorageSettings settings,
	        ITranslatingProjectManager translatingProjectManager, IStorageSettingsManager storageSettingsManager,
	        ITranslationStorageManager translationStorageManager) {
		this.settings = settings;
		this.translatingProjectManager = translatingProjectManager;
		this.storageSettingsManager = storageSettingsManager;
		this.translationStorageManager = translationStorageManager;
	}

	/**
	 * Both the switch and the editor use the settings argument, not the field.
	 * DictionaryStorageSettings returns "dict" when its format is unset, so such settings get a
	 * PropertiesDictionaryFileEditor. "dict-regex" gets a RegExDictionaryFileEditor, and any other
	 * value gets null.
	 */
	public IFileEditor<? extends DictionaryData> createEditor(IFile file, //
	        IProject project, DictionaryStorageSettings settings, TranslateLanguage language) {

		switch (settings.getFormat()) {
		case FORMAT_DICT:
			return new PropertiesDictionaryFileEditor(file, project, settings, language, translatingProjectManager,
			        storageSettingsManager, translationStorageManager);
		case FORMAT_REGEX:
			return new RegExDictionaryFileEditor(file, project, settings, language, translatingProjectManager,
			        storageSettingsManager, translationStorageManager);
		case FORMAT_PO:
			return null; // TODO: Not implemented
		default:
			return null;
		}
	}

	public static boolean isFormatSupported(String format) {
		// Null must be caught here, because the switch below would throw NullPointerException on
		// it.
		if (format == null)
			return false;

		switch (format) {
		case FORMAT_DICT:
			return true;
		case FORMAT_REGEX:
			return true;
		case FORMAT_PO:
			return false;
		default:
			return false;
		}
	}

	@Override
	public IFileEditor<DictionaryData> getFileEditor(IFile file, IProject project, TranslateLanguage language) {
		// Unchecked cast of the wildcard editor; a null from createEditor is returned unchanged.
		return (IFileEditor<DictionaryData>) createEditor(file, project, settings, language);
	}

}
