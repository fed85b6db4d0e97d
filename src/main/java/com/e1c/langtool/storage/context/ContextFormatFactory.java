/*
 * Chooses a file editor for context translation data from the format string in
 * ContextStorageSettings. getFileEditor passes the settings stored at construction to the static
 * createEditor. isFormatSupported returns true for exactly the one format for which createEditor
 * returns a non-null editor.
 */
package com.e1c.langtool.storage.context;

import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IFileEditor;
import com.e1c.langtool.storage.ITranslationFileEditorFactory;
import com.e1c.langtool.storage.model.ContextStorageSettings;
import com.e1c.langtool.storage.properties.PropertiesContextFileEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ContextFormatFactory implements ITranslationFileEditorFactory<ContextTranslationData> {

	public static final String FORMAT_PROPERTIES = "properties"; //$NON-NLS-1$
	public static final String FORMAT_REGEX = "cotext-regex"; //$NON-NLS-1$
	public static final String FORMAT_PO = "po"; //$NON-NLS-1$

	private final ContextStorageSettings settings;

	/**
	 * Switches on settings.getFormat(). ContextStorageSettings returns "properties" when no format
	 * is set, so settings without a format get a PropertiesContextFileEditor. Every other value
	 * returns null.
	 */
	public static IFileEditor<? extends ContextTranslationData> createEditor(IFile file, //
	        IProject project, ContextStorageSettings settings, TranslateLanguage language) {

		switch (settings.getFormat()) {
		case ContextFormatFactory.FORMAT_PROPERTIES:
			return new PropertiesContextFileEditor(file, project, settings, language);
		case ContextFormatFactory.FORMAT_REGEX:
			return null; // TODO: Not implemented
		case ContextFormatFactory.FORMAT_PO:
			return null; // TODO: Not implemented
		default:
			return null;
		}
	}

	/**
	 * The argument must not be null, because a switch on a null String throws
	 * NullPointerException.
	 */
	public static boolean isFormatSupported(String format) {
		switch (format) {
		case ContextFormatFactory.FORMAT_PROPERTIES:
			return true;
		case ContextFormatFactory.FORMAT_REGEX:
			return false;
		case ContextFormatFactory.FORMAT_PO:
			return false;
		default:
			return false;
		}
	}

	public ContextFormatFactory(ContextStorageSettings settings) {
		this.settings = settings;
	}

	@Override
	public IFileEditor<ContextTranslationData> getFileEditor(IFile file, IProject project, TranslateLanguage language) {

		return (IFileEditor<ContextTranslationData>) createEditor(file, project, settings, language);
	}

}
