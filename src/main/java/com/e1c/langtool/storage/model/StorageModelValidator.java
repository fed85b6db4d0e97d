/*
 * Validation runs in three phases in a fixed order. First every context, dictionary and plain
 * storage is checked, and those with a usable ID are gathered into a map by storage ID. Then the
 * read-order list is checked against that map, and then the edit settings are, so an ID counts as
 * known only if the first phase kept it. The progress monitor gets one unit per phase, and
 * cancelling stops the run between phases. Findings go to the acceptor, either against a settings
 * object or against one index of an ID list.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.context.ContextFormatFactory;
import com.e1c.langtool.storage.dictionary.DictionaryFormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Checks the storage settings of a project, as read from its YAML file, and reports each finding to
 * the message acceptor against the object it concerns, so that it lands on that object's line.
 * Findings that make a storage unusable are errors, the others warnings. Null settings (a file that
 * could not be read) give no findings.
 */
public class StorageModelValidator {

	private final ProjectStorageSettings settings;
	private final IMessageAcceptor acceptor;

	public StorageModelValidator(ProjectStorageSettings settings, IMessageAcceptor acceptor) {
		this.settings = settings;
		this.acceptor = acceptor;
	}

	public void validate(IProgressMonitor monitor) {
		if (settings == null) {
			return;
		}
		// Three units, one per phase: storages, the read list, and the edit settings.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
		Map<StorageID, StorageSettings> storages = validateStorages();
		subMonitor.worked(1);
		if (subMonitor.isCanceled()) {
			return;
		}
		// The warning is attached to the list itself, since there is no entry to point at.
		if (settings.getRead().isEmpty()) {
			acceptor.addWarning(settings.getRead(),
					Messages.StorageModelValidator_Project_settings_has_no_read_order_list_of_storages);
		}
		// Storages in the read list may be read-only, so forEditing is false here.
		validateIds(settings.getRead(), storages, false);
		subMonitor.worked(1);
		if (subMonitor.isCanceled()) {
			return;
		}
		validateEdit(storages);
		subMonitor.done();
	}

	/**
	 * @return the storages whose ID can be made, by ID
	 */
	private Map<StorageID, StorageSettings> validateStorages() {
		Map<StorageID, StorageSettings> result = new HashMap<>();
		List<StorageSettings> all = new ArrayList<>();
		// Order matters for duplicates: contexts come first, then dictionaries, then plain
		// storages, and putIfAbsent below keeps the first storage with a given ID.
		all.addAll(settings.getContextSettings());
		all.addAll(settings.getDictionarySettings());
		all.addAll(settings.getStorageSettings());
		for (StorageSettings storage : all) {
			// Without an ID nothing else about the storage is checked, and it stays out of the
			// map.
			if (StringUtils.isNullOrEmpty(storage.getId())) {
				acceptor.addError(storage, Messages.StorageModelValidator_Settings_shoud_have_set_the_id);
				continue;
			}
			if (StringUtils.isNullOrEmpty(storage.getPresentation())) {
				acceptor.addWarning(storage, Messages.StorageModelValidator_Settings_shoud_have_set_the_presentation);
			}
			if (storage instanceof ResourceStorageSettings) {
				validateFormat((ResourceStorageSettings) storage);
			}
			// Contexts and dictionaries may have an ID that is not "provider:segment", because
			// their storage ID is built from their type and ID; only plain storages are dropped
			// when the text does not parse.
			StorageID id = parse(storage.getId());
			if (id == null && !(storage instanceof ResourceStorageSettings)) {
				acceptor.addError(storage, NLS.bind(
						Messages.StorageModelValidator_Storage_id_cannot_be_parsed_from_string___0, storage.getId()));
				continue;
			}
			result.putIfAbsent(storage.getStorageId(), storage);
		}
		return result;
	}

	private void validateFormat(ResourceStorageSettings storage) {
		String format = storage.getFormat();
		// An empty format skips the support check and the path check below.
		if (StringUtils.isNullOrEmpty(format)) {
			acceptor.addError(storage, Messages.StorageModelValidator_Settings_shoud_have_set_the_format);
		} else if (storage instanceof ContextStorageSettings && !ContextFormatFactory.isFormatSupported(format)) {
			acceptor.addError(storage,
					NLS.bind(Messages.StorageModelValidator_Context_settings_format___0___is_not_supported, format));
		} else if (storage instanceof DictionaryStorageSettings) {
			if (!DictionaryFormatFactory.isFormatSupported(format)) {
				acceptor.addError(storage,
						NLS.bind(Messages.StorageModelValidator_Dictionary_format_type___0___is_not_support, format));
			}
			// The file path is checked even when the format is unsupported, so one dictionary can
			// collect two errors.
			String filePath = ((DictionaryStorageSettings) storage).getFilePath();
			if (!Path.isValidPosixPath(filePath)) {
				acceptor.addError(storage,
						NLS.bind(Messages.StorageModelValidator_Dictionary_file_path___0___is_not_valid, filePath));
			}
		}
	}

	private void validateEdit(Map<StorageID, StorageSettings> storages) {
		EditSettings edit = settings.getEdit();
		Collection<RuleSettings> rules = edit.getRulesSettings();
		// The warning comes only when both are empty; a storage list alone or a rule list alone
		// gives none.
		if (edit.getStorages().isEmpty() && rules.isEmpty()) {
			acceptor.addWarning(edit, Messages.StorageModelValidator_Edit_settings_has_no_storages_or_rules);
		}
		// Storages named for editing, directly or through a rule, must be writable, so forEditing
		// is true here and below.
		validateIds(edit.getStorages(), storages, true);
		for (RuleSettings rule : rules) {
			// The checks are independent, so one rule can collect several findings at once.
			if (StringUtils.isNullOrEmpty(rule.getId())) {
				acceptor.addError(rule, Messages.StorageModelValidator_Rule_shoud_be_set_the_id);
			}
			if (rule.getStorages().isEmpty()) {
				acceptor.addError(rule,
						Messages.StorageModelValidator_Rule_shoud_has_at_least_one_storage_ID_in_the_storages_list);
			}
			if (rule.getWhen().isEmpty()) {
				acceptor.addWarning(rule, Messages.StorageModelValidator_Rule_shoud_has_when_condition_settings);
			}
			validateIds(rule.getStorages(), storages, true);
		}
	}

	/**
	 * Each ID of the list must parse and name a storage of the settings; storages for editing must
	 * also be writable.
	 */
	private void validateIds(StorageIdList ids, Map<StorageID, StorageSettings> storages, boolean forEditing) {
		for (int i = 0; i < ids.size(); i++) {
			String text = ids.get(i);
			StorageID id = parse(text);
			if (id == null) {
				// The error points at index i of the list, so it lands on that entry; a text that
				// does not parse is not looked up.
				acceptor.addError(ids, i,
						NLS.bind(Messages.StorageModelValidator_Storage_id_cannot_be_parsed_from_string___0, text));
				continue;
			}
			StorageSettings storage = storages.get(id);
			if (storage == null) {
				acceptor.addError(ids, i, NLS.bind(
						Messages.StorageModelValidator_Storage_ID___0___cannot_be_found_in_the_project_settings, text));
			} else if (forEditing && storage.isReadOnly()) {
				acceptor.addError(ids, i, NLS.bind(
						Messages.StorageModelValidator_Storage_with_ID___0___is_read_only_and_cannot_be_used_for_editing,
						text));
			}
		}
	}

	/**
	 * @return the ID written as "provider:segment", or null if the text is not one
	 */
	private static StorageID parse(String text) {
		// Spaces are removed anywhere in the text, and the limit -1 keeps trailing empty parts. So
		// " prov : seg " gives "prov" and "seg", while "prov:" yields an empty second part and
		// "a:b:c" yields three parts, and both are rejected.
		if (text == null) {
			return null;
		}
		String[] parts = text.replace(" ", "").split(":", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return null;
		}
		return new StorageID(parts[0], parts[1]);
	}
}
