/*
 * Holds this package's localized message strings as static fields. When the class is first loaded,
 * Eclipse NLS fills each public static String field from the bundle entry with the same name.
 * Renaming a field therefore requires renaming the matching key in the bundle.
 */
package com.e1c.langtool.storage.model;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
class Messages extends NLS {
	/**
	 * Base name of the properties bundle. It resolves to messages.properties and its locale
	 * variants in this package.
	 */
	private static final String BUNDLE_NAME = "com.e1c.langtool.storage.model.messages"; //$NON-NLS-1$

	public static String EditSettings_Default_editing_storage;
	public static String StorageModelValidator_Context_settings_format___0___is_not_supported;
	public static String StorageModelValidator_Dictionary_file_path___0___is_not_valid;
	public static String StorageModelValidator_Dictionary_format_type___0___is_not_support;
	public static String StorageModelValidator_Edit_settings_has_no_storages_or_rules;
	public static String StorageModelValidator_Project_settings_has_no_read_order_list_of_storages;
	public static String StorageModelValidator_Rule_shoud_be_set_the_id;
	public static String StorageModelValidator_Rule_shoud_has_at_least_one_storage_ID_in_the_storages_list;
	public static String StorageModelValidator_Rule_shoud_has_when_condition_settings;
	public static String StorageModelValidator_Settings_shoud_have_set_the_format;
	public static String StorageModelValidator_Settings_shoud_have_set_the_id;
	public static String StorageModelValidator_Settings_shoud_have_set_the_presentation;
	public static String StorageModelValidator_Storage_ID___0___cannot_be_found_in_the_project_settings;
	public static String StorageModelValidator_Storage_id_cannot_be_parsed_from_string___0;
	public static String StorageModelValidator_Storage_with_ID___0___is_read_only_and_cannot_be_used_for_editing;
	public static String StorageSettingsUtils_Cannot_parse_yaml_settings__E;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only holds static fields.
	 */
	private Messages() {
	}
}
