/*
 * Keeps translations and comments for context keys in files inside each language's project, one
 * file per key's resource id. Every key-based operation follows the same path: check that the
 * storage settings allow the key's feature, resolve the file for the key and language, and load
 * its data through the file mediator. It then changes the entry, fires a change event and requests
 * an auto-save when asked. Each stored entry pairs a translation with a comment, so writing one
 * part first reads the other to keep it. The FeatureValue overloads delegate using the value's
 * context key.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.AbstractFileStorage;
import com.e1c.langtool.storage.IFileEditor;
import com.e1c.langtool.storage.ITranslationFileEditorFactory;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.StorageValueChangeEvent;
import com.e1c.langtool.storage.TranslationStorageUtils;
import com.e1c.langtool.storage.context.ContextFormatFactory;
import com.e1c.langtool.storage.context.ContextTranslationData;
import com.e1c.langtool.storage.model.ContextStorageSettings;
import com.e1c.langtool.storage.model.StorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.common.hash.HashFunction;
import com.google.inject.Provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ContextFileStorage extends AbstractFileStorage implements ITranslationStorageProvider.ContextStorage {

	/**
	 * Same object passed to super, kept with the narrower type for the feature checks and file
	 * path lookups.
	 */
	private final ContextStorageSettings settings;
	private final ITranslatingProjectManager translatingProjectManager;
	
	public ContextFileStorage(IProject project, StorageID id, ContextStorageSettings settings,
			ITranslatingProjectManager translatingProjectManager) {
		super(project, id, settings);
		this.settings = settings;
		this.translatingProjectManager = translatingProjectManager;
	}
	
	@Override
	public String getTranslation(FeatureValue source, TranslateLanguage language) {
		return getTranslation(source.getContextKey(), language);
	}
	
	/**
	 * Translation and comment are written as two separate steps, so listeners get two events and
	 * auto-save may be requested twice.
	 */
	@Override
	public void setTranslation(FeatureValue source, TranslateLanguage language, String translation, boolean autoSave) {
		setTranslation(source.getContextKey(), language, translation, autoSave);
		setComment(source.getContextKey(), language, source.getComment(), autoSave);
	}
	
	@Override
	public void removeTranslation(FeatureValue source, TranslateLanguage language, boolean autoSave) {
		// Clears the translation, then the comment, of the same context key.
		removeTranslation(source.getContextKey(), language, autoSave);
		removeComment(source.getContextKey(), language, autoSave);
	}
	
	@Override
	public void moveTranslation(FeatureValue fromSource, FeatureValue toSource, TranslateLanguage language,
			boolean autoSave) {
		// The entry moves whole, so the comment goes along with the translation.
		moveTranslation(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
	}
		
	@Override
	public ITranslationStorageProvider.Storage.Type getType() {
		return ITranslationStorageProvider.Storage.Type.CONTEXT;
	}
	
	@Override
	public String getTranslation(ContextTranslationKey key, TranslateLanguage language) {
		// Every miss yields an empty string, never null: feature not storable here, no language
		// project, no loaded data, or no entry.
		String translation = "";
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return translation;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return translation;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			translation = data.getTranslation(key);
		}
		return (translation != null) ? translation : "";
	}
	
	@Override
	public void setTranslation(ContextTranslationKey key, TranslateLanguage language, String translation,
			boolean autoSave) {
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			if (key.getFeatureSettings().isUnique()) {
				StringUtils.isNullOrEmpty(translation);
			}
			// The current comment is read and written back so that replacing the translation
			// leaves the comment intact.
			String comment = data.getComment(key);
			String oldTranslation = data.setTranslation(key, translation, comment);
			// The data returns the replaced value, so the event carries both old and new
			// translation.
			firePostValueChanged(new StorageValueChangeEvent(this, this.id, key, language, oldTranslation, translation));
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}

	@Override
	public Map<IFile, byte[]> saveFiles(Collection<ContextTranslationKey> affectedKeys, TranslateLanguage language,
			HashFunction hashFunction) {
		Map<IFile, byte[]> results = new HashMap<>();
		
		// A set, so a file shared by many keys is saved only once.
		Collection<IFile> files = new HashSet<>();
		for (ContextTranslationKey key : affectedKeys) {
			IFile file = getFile(key, language);
			if (file != null) {
				files.add(file);
			}
		}
		
		for (IFile file : files) {
			byte[] hash = fileMediator.save(file, hashFunction);
			// Files whose save produced no hash, null or empty, are left out of the returned map.
			if (hash != null && hash.length != 0) {
				results.put(file, hash);
			}
		}
		return results;
	}
	
	@Override
	public void removeTranslation(ContextTranslationKey key, TranslateLanguage language, boolean autoSave) {
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			String oldTranslation = data.removeTranslation(key);
			
			// A null new value in the event marks the translation as removed.
			StorageValueChangeEvent event = new StorageValueChangeEvent(this, getId(), key, language, oldTranslation, null);
			firePostValueChanged(event);
			
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}
	
	@Override
	public void moveTranslation(ContextTranslationKey fromKey, ContextTranslationKey toKey, TranslateLanguage language,
			boolean autoSave) {
		// Both keys must be storable under these settings; otherwise nothing changes.
		if (!StorageSettingsUtils.canStoreFeature(settings, fromKey.getFeatureSettings())
				|| !StorageSettingsUtils.canStoreFeature(settings, toKey.getFeatureSettings())) {
			return;
		}
		
		IFile fromFile = getFile(fromKey, language);
		IFile toFile = getFile(toKey, language);
		if (fromFile == null || toFile == null) {
			return;
		}
		
		ContextTranslationData fromData = getContextData(fromFile, language);
		ContextTranslationData toData = getContextData(toFile, language);
		if (fromData != null && toData != null) {
			// Both parts are read before the source entry is removed, then written together under
			// the target key.
			String translation = fromData.getTranslation(fromKey);
			String comment = fromData.getComment(fromKey);
			fromData.removeTranslation(fromKey);
			
			String oldTranslation = toData.setTranslation(toKey, translation, comment);
			
			// Two events: the source key goes from the moved translation to null, the target from
			// its previous value to the moved translation.
			StorageValueChangeEvent fromEvent = new StorageValueChangeEvent(this, getId(), fromKey, language, translation, null);
			firePostValueChanged(fromEvent);
			
			StorageValueChangeEvent toEvent = new StorageValueChangeEvent(this, getId(), toKey, language, oldTranslation, translation);
			firePostValueChanged(toEvent);
			
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}
	
	@Override
	public String getComment(ContextTranslationKey key, TranslateLanguage language) {
		// Same empty-string fallbacks as getTranslation.
		String comment = "";
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return comment;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return comment;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			comment = data.getComment(key);
		}
		return (comment != null) ? comment : "";
	}
	
	@Override
	public void setComment(ContextTranslationKey key, TranslateLanguage language, String comment, boolean autoSave) {
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			String translation = data.getTranslation(key);
			// A non-empty comment on a key with no translation gets an empty translation created
			// so the comment has an entry to live in; e.g. no entry plus comment "x" stores ("",
			// "x").
			if (translation == null && StringUtils.isNotEmpty(comment)) {
				translation = "";
			}
			String oldTranslation = data.setTranslation(key, translation, comment);
			firePostValueChanged(new StorageValueChangeEvent(this, this.id, key, language, oldTranslation, translation));
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}
	
	@Override
	public void removeComment(ContextTranslationKey key, TranslateLanguage language, boolean autoSave) {
		if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
			return;
		}
		
		IFile file = getFile(key, language);
		if (file == null) {
			return;
		}
		
		ContextTranslationData data = getContextData(file, language);
		if (data != null) {
			String translation = data.getTranslation(key);
			// Only an existing entry is rewritten with a null comment, and its translation stays
			// as it was.
			if (translation != null) {
				data.setTranslation(key, translation, null);
			}
			
			// Old and new values are the same translation because only the comment changed; the
			// event fires even when no entry existed.
			StorageValueChangeEvent event = new StorageValueChangeEvent(this, getId(), key, language, translation, translation);
			firePostValueChanged(event);
			
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}
	
	@Override
	public void moveComment(ContextTranslationKey fromKey, ContextTranslationKey toKey, TranslateLanguage language,
			boolean autoSave) {
		if (!StorageSettingsUtils.canStoreFeature(settings, fromKey.getFeatureSettings())
				|| !StorageSettingsUtils.canStoreFeature(settings, toKey.getFeatureSettings())) {
			return;
		}
		
		IFile fromFile = getFile(fromKey, language);
		IFile toFile = getFile(toKey, language);
		if (fromFile == null || toFile == null) {
			return;
		}
		
		ContextTranslationData fromData = getContextData(fromFile, language);	
		ContextTranslationData toData = getContextData(toFile, language);
		if (fromData != null && toData != null) {
			// Only the comment moves: the source keeps its translation with the comment cleared,
			// and the target keeps its own translation but takes the source's comment.
			String translation = fromData.getTranslation(fromKey);
			String comment = fromData.getComment(fromKey);
			fromData.setTranslation(fromKey, translation, null);
			
			String toTranslation = toData.getTranslation(toKey);
			toData.setTranslation(toKey, toTranslation, comment);
			
			// Translations are unchanged on both keys, so each event reports the same old and new
			// value.
			StorageValueChangeEvent fromEvent = new StorageValueChangeEvent(this, getId(), fromKey, language, translation, translation);
			firePostValueChanged(fromEvent);
			
			StorageValueChangeEvent toEvent = new StorageValueChangeEvent(this, getId(), toKey, language, toTranslation, toTranslation);
			firePostValueChanged(toEvent);
			
			if (autoSave) {
				fileMediator.runAutoSaveOnDemand();
			}
		}
	}

	@Override
	public boolean hasKeyForValue(String value, TranslateLanguage language,
			ContextTranslationKey skipTranslationKey) {
		return false;
	}

	@Override
	protected Provider<ITranslationFileEditorFactory<?>> getTranslationFileEditorFactory(StorageSettings settings) {
		// The cast expects context settings; each call of the returned provider builds a new
		// factory.
		return () -> new ContextFormatFactory((ContextStorageSettings) settings);
	}

	private IFile getFile(ContextTranslationKey key, TranslateLanguage language) {
		// Null when the project has no language project for this language, which every caller
		// treats as nothing to read or write.
		IProject languageProject = translatingProjectManager.getLanguageProject(this.project, language);
		if (languageProject != null) {
			IPath path = TranslationStorageUtils.getContextFilePath(settings, key.getResourceId(), language);
			return languageProject.getFile(path);
		}
		return null;
	}
	
	private ContextTranslationData getContextData(IFile file, TranslateLanguage language) {
		// A null editor yields null data, and callers then skip the operation.
		IFileEditor<ContextTranslationData> editor = fileMediator.getFileOrLoad(file, this.project, language);
		return (editor != null) ? editor.getData() : null;
	}
}
