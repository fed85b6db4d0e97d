/*
 * Adapts the generic properties editor to context translation data. Each call on the data view
 * turns the ContextTranslationKey into its feature key's string and hands it to the matching
 * inherited method. So keys that share a feature key share one entry, and the rest of the key
 * plays no part in the lookup.
 */
package com.e1c.langtool.storage.properties;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.context.ContextTranslationData;
import com.e1c.langtool.storage.model.ContextStorageSettings;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Edits a context file of the format "properties", which holds the translations of one resource:
 * each entry's key is the feature key of a string in that resource, its value the translation.
 */
public class PropertiesContextFileEditor extends AbstractPropertiesFileEditor<ContextTranslationData> {

	/**
	 * One view object for the editor's life; getData returns this same instance, backed by the
	 * editor's entries.
	 */
	private final ContextTranslationData data = new ContextTranslationData() {

		@Override
		public void setComment(String comment) {
			PropertiesContextFileEditor.this.setComment(comment);
		}

		@Override
		public String getComment() {
			return PropertiesContextFileEditor.this.getComment();
		}

		@Override
		public String removeTranslation(ContextTranslationKey key) {
			return PropertiesContextFileEditor.this.removeTranslation(key.getFeatureKey().toString());
		}

		@Override
		public String getComment(ContextTranslationKey key) {
			return PropertiesContextFileEditor.this.getComment(key.getFeatureKey().toString());
		}

		@Override
		public String getTranslation(ContextTranslationKey key) {
			return PropertiesContextFileEditor.this.getTranslation(key.getFeatureKey().toString());
		}

		@Override
		public String setTranslation(ContextTranslationKey key, String translation, String comment) {
			return PropertiesContextFileEditor.this.setTranslation(key.getFeatureKey().toString(), translation,
					comment);
		}
	};

	public PropertiesContextFileEditor(IFile file, IProject project, ContextStorageSettings settings,
			TranslateLanguage language) {
		// Keys are case-sensitive, so "Catalog.A" and "catalog.a" are two separate entries.
		super(file, true);
	}

	@Override
	public ContextTranslationData getData() {
		return data;
	}
}
