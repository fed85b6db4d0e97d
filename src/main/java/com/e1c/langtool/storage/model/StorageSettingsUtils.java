/*
 * Maps a project's storage settings between YAML files and the ProjectStorageSettings model, and
 * decides which translation keys and features each storage accepts. The SnakeYAML factories share
 * one set of type descriptions, which bind YAML keys such as context, dictionary, storage,
 * read_only and feature_filter to model getters and setters. Loading, saving and validation each
 * build a fresh Yaml instance from those factories. Validation loads with a constructor that
 * records every node next to the object built from it, and runs StorageModelValidator over the
 * result. Its messages are queued and then turned into resource markers whose line numbers come
 * from those recorded nodes.
 */
package com.e1c.langtool.storage.model;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.common.Pair;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.settings.CommonFeatureSettings;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.StorageID;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class StorageSettingsUtils
{
	public static final String EDIT_PROVIDER_ID = "edit"; //$NON-NLS-1$
	public static final String EDIT_DEFAULT_SEGMENT = "default"; //$NON-NLS-1$
	
	/**
	 * Storage ID for the "edit" provider's "default" segment, built once from the two constants
	 * above.
	 */
	public static final StorageID EDIT_DEFAULT_STORAGE_ID = new StorageID(EDIT_PROVIDER_ID, EDIT_DEFAULT_SEGMENT);
	
	/**
	 * Keys in a storage's feature_filter map, checked by canStoreFeature; camelcase and
	 * prefercontext are also read as boolean conditions in a rule's "when" map.
	 */
	public static final String FEATURE_FILTER_CAMELCASE = "camelcase"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_ID = "id"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_INTERFACE = "interface"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_MULTILINE = "multiline"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_MODEL = "model"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_PREFERCONTEXT = "prefercontext"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_UNIQUE = "unique"; //$NON-NLS-1$
	public static final String FEATURE_FILTER_TAGS = "tags"; //$NON-NLS-1$
	
	/**
	 * Defaults that callers pass to the get*Settings helpers when the matching key below is absent
	 * or empty.
	 */
	public static final String SETTINGS_DEFAULT_REPLACE_FILE_NAME = ""; //$NON-NLS-1$
	public static final int SETTINGS_DEFAULT_MAX_CONTEXT_FOLDERS = -1;
	public static final String SETTINGS_DEFAULT_VALUE_NON_GLOBAL_UNIQUE_POSTFIX = ""; //$NON-NLS-1$
	public static final String SETTINGS_DEFAULT_VALUE_NON_GLOBAL_UNIQUE_PREFIX = ""; //$NON-NLS-1$
	public static final boolean SETTINGS_DEFAULT_VALUE_UNIQUE = true;
	public static final boolean SETTINGS_DEFAULT_VALUE_CASE_SENSITIVE = false;
	public static final boolean SETTINGS_DEFAULT_KEY_CASE_SENSITIVE = false;
	
	
	/**
	 * Keys looked up in a storage's free-form settings map.
	 */
	public static final String SETTINGS_REPLACE_FILE_NAME = "replace_file_name"; //$NON-NLS-1$
	public static final String SETTINGS_MAX_CONTEXT_FOLDERS = "max_context_folders"; //$NON-NLS-1$
	public static final String SETTINGS_VALUE_NON_GLOBAL_UNIQUE_POSTFIX = "value_non_global_unique_postfix"; //$NON-NLS-1$
	public static final String SETTINGS_VALUE_NON_GLOBAL_UNIQUE_PREFIX = "value_non_global_unique_prefix"; //$NON-NLS-1$
	public static final String SETTINGS_VALUE_UNIQUE = "value_unique"; //$NON-NLS-1$
	public static final String SETTINGS_VALUE_CASE_SENSITIVE = "value_case_sensitive"; //$NON-NLS-1$
	public static final String SETTINGS_KEY_CASE_SENSITIVE = "key_case_sensitve"; //$NON-NLS-1$
	
	
	/**
	 * Condition keys of a rule's "when" map, evaluated by canStoreByRule.
	 */
	public static final String RULE_WHEN_LANGUAGE_CODE = "language_code"; //$NON-NLS-1$
	public static final String RULE_WHEN_FEATURE_KEY_REGEX = "feature_key_regex"; //$NON-NLS-1$
	public static final String RULE_WHEN_RESOURCE_PATH_REGEX = "resource_path_regex"; //$NON-NLS-1$
	public static final String RULE_WHEN_VALUE_REGEX = "value_regex"; //$NON-NLS-1$
	
	
	/**
	 * Every condition present in "when" must hold, and any failing one returns false at once. A
	 * rule with no target storages never matches, and a rule with an empty "when" matches every
	 * key. Regex conditions use matches(), so the pattern must cover the whole string:
	 * "Catalog\..*" accepts "Catalog.Goods" but "Goods" does not accept "Catalog.Goods".
	 */
	public static boolean canStoreByRule(RuleSettings ruleSettings, ContextTranslationKey key, TranslateLanguage language)
	{
		if (ruleSettings.getStorages().isEmpty())
		{
			return false;
		}
		Map<String, String> when = ruleSettings.getWhen();
		if (when.isEmpty())
		{
			return true;
		}
		// The language condition is skipped when the language has no code, so only a non-empty
		// code that differs from the rule value rejects the key.
		if (when.containsKey(RULE_WHEN_LANGUAGE_CODE))
		{
			String languageCode = language.getLanguageCode();
			String ruleValue = when.get(RULE_WHEN_LANGUAGE_CODE);
			if (StringUtils.isNotEmpty(languageCode) && !languageCode.equals(ruleValue))
			{
				return false;
			}
		}
		FeatureSettings featureSettings = key.getFeatureSettings();
		if (when.containsKey(FEATURE_FILTER_CAMELCASE))
		{
			// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
			// so a misspelled value requires the flag to be unset.
			boolean ruleValue = Boolean.parseBoolean(when.get(FEATURE_FILTER_CAMELCASE));
			if (featureSettings.isCamelCase() != ruleValue)
			{
				return false;
			}
		}
		if (when.containsKey(FEATURE_FILTER_PREFERCONTEXT))
		{
			boolean ruleValue = Boolean.parseBoolean(when.get(FEATURE_FILTER_PREFERCONTEXT));
			if (featureSettings.isPreferContext() != ruleValue)
			{
				return false;
			}
		}
		if (when.containsKey(RULE_WHEN_RESOURCE_PATH_REGEX))
		{
			IPath resourcePath = key.getResourceId();
			String ruleValue = when.get(RULE_WHEN_RESOURCE_PATH_REGEX);
			// An empty resource path or an empty pattern leaves this condition without effect.
			if (resourcePath.isEmpty() || StringUtils.isNullOrEmpty(ruleValue))
			{
				;
			}
			else
			{
				// The pattern is compiled on every call, with UNICODE_CHARACTER_CLASS so that \w
				// and similar classes also match non-Latin letters.
				Pattern pattern = Pattern.compile(ruleValue, Pattern.UNICODE_CHARACTER_CLASS);
				if (!pattern.matcher(resourcePath.toString()).matches())
				{
					return false;
				}
			}
		}
		if (when.containsKey(RULE_WHEN_FEATURE_KEY_REGEX))
		{
			FeatureKey featureKey = key.getFeatureKey();
			String ruleValue = when.get(RULE_WHEN_FEATURE_KEY_REGEX);
			// An empty feature key or an empty pattern leaves this condition without effect.
			if (featureKey.isEmpty() || StringUtils.isNullOrEmpty(ruleValue))
			{
				;
			}
			else
			{
				Pattern pattern = Pattern.compile(ruleValue, Pattern.UNICODE_CHARACTER_CLASS);
				if (!pattern.matcher(featureKey.toString()).matches())
				{
					return false;
				}
			}
		}
		if (when.containsKey(RULE_WHEN_VALUE_REGEX))
		{
			String value = key.getValue();
			String ruleValue = when.get(RULE_WHEN_VALUE_REGEX);
			// Only an empty pattern disables this check; the key's value itself is always tested
			// against the pattern.
			if (StringUtils.isNullOrEmpty(ruleValue))
			{
				;
			}
			else
			{
				Pattern pattern = Pattern.compile(ruleValue, Pattern.UNICODE_CHARACTER_CLASS);
				if (!pattern.matcher(value).matches())
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each map entry constrains one feature flag: ONLY requires the flag to be set, NONE requires
	 * it to be clear, and any other value passes. Keys the switch does not list are ignored, and
	 * an empty map accepts every feature. For example {id: ONLY, model: NONE} accepts an id
	 * feature that is not a model feature and rejects everything else.
	 */
	public static boolean canStoreFeature(Map<String, FeatureSettingsFilter> featureFilter, FeatureSettings featureSettings)
	{
		if (featureFilter.isEmpty())
		{
			return true;
		}
		for (Map.Entry<String, FeatureSettingsFilter> entry : featureFilter.entrySet())
		{
			switch (entry.getKey())
			{
			case FEATURE_FILTER_ID:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isId())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isId())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_CAMELCASE:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isCamelCase())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isCamelCase())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_MODEL:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isModel())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isModel())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_INTERFACE:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isInterface())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isInterface())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_MULTILINE:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isMultiLine())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isMultiLine())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_TAGS:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isTag())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isTag())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_PREFERCONTEXT:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isPreferContext())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isPreferContext())
				{
					return false;
				}
				break;
			case FEATURE_FILTER_UNIQUE:
				if (entry.getValue() == FeatureSettingsFilter.ONLY && !featureSettings.isUnique())
				{
					return false;
				}
				if (entry.getValue() == FeatureSettingsFilter.NONE && featureSettings.isUnique())
				{
					return false;
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Applies the filter map stored in the given storage settings.
	 */
	public static boolean canStoreFeature(StorageSettings settings, FeatureSettings featureSettings)
	{
		return canStoreFeature(settings.getFeatureFilter(), featureSettings);
	}
	
	
	/**
	 * YAML keys of the root document and of the storage entries, used in the type descriptions
	 * below.
	 */
	private static final String PROPERTY_EDIT = "edit"; //$NON-NLS-1$
	private static final String PROPERTY_READ = "read"; //$NON-NLS-1$
	private static final String PROPERTY_CONTEXT = "context"; //$NON-NLS-1$
	private static final String PROPERTY_DICTIONARY = "dictionary"; //$NON-NLS-1$
	private static final String PROPERTY_STORAGE = "storage"; //$NON-NLS-1$	

	/**
	 * Bean method names bound to YAML keys with substituteProperty, so a key such as read_only
	 * reaches isReadOnly and setReadOnly.
	 */
	private static final String METHOD_NAME_SET_FEATURE_FILTER = "setFeatureFilter"; //$NON-NLS-1$
	private static final String METHOD_NAME_GET_FEATURE_FILTER = "getFeatureFilter"; //$NON-NLS-1$
	private static final String METHOD_NAME_GET_FILE_EXTENSION = "getFileExtension"; //$NON-NLS-1$
	private static final String METHOD_NAME_SET_FILE_EXTENSION = "setFileExtension"; //$NON-NLS-1$
	private static final String METHOD_NAME_SET_READ_ONLY = "setReadOnly"; //$NON-NLS-1$
	private static final String METHOD_NAME_IS_READ_ONLY = "isReadOnly"; //$NON-NLS-1$
	
	private static final String PROPERTY_READ_ONLY = "read_only"; //$NON-NLS-1$
	private static final String PROPERTY_FORMAT = "format"; //$NON-NLS-1$
	private static final String PROPERTY_FILE_PATH = "file_path"; //$NON-NLS-1$
	private static final String PROPERTY_FILE_EXTENSION = "file_extension"; //$NON-NLS-1$
	private static final String PROPERTY_FEATURE_FILTER = "feature_filter"; //$NON-NLS-1$
	private static final String PROPERTY_VALIDATION = "validation"; //$NON-NLS-1$
	private static final String PROPERTY_SETTINGS = "settings"; //$NON-NLS-1$
	private static final String PROPERTY_PRESENTATION = "presentation"; //$NON-NLS-1$
	
	private static final String PROPERTY_ID = "id"; //$NON-NLS-1$

	/**
	 * Builds the Yaml used for saving: block style, lines up to 120 columns, the platform's line
	 * break, and properties that are null or empty left out by NonAnchorRepresenter.
	 */
	public static Yaml createNewDumpYaml()
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
		options.setWidth(120);
		options.setPrettyFlow(true);
		
		Representer representer = new NonAnchorRepresenter();
		// Skipping missing properties lets documents with unknown keys load without a
		// YAMLException.
		representer.getPropertyUtils().setSkipMissingProperties(true);
		
		TypeDescription rootTypeDef = createSettingsTypeDescription();
		
		Constructor constructor = new Constructor(rootTypeDef);
			
		Yaml yaml = new Yaml(constructor, representer, options);
		yaml.setBeanAccess(BeanAccess.PROPERTY);
		
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		
		yaml.addTypeDescription(rootTypeDef);
		
		yaml.addTypeDescription(createDictionaryStorageSettingsTypeDescription());
		yaml.addTypeDescription(createContextStorageSettingsTypeDescription());
		yaml.addTypeDescription(createStorageSettingsTypeDescription());
		yaml.addTypeDescription(createFeatureSettingsFilterTypeDescription());
		yaml.addTypeDescription(createStorageIdListTypeDescription());
		yaml.addTypeDescription(createEditSettingsTypeDescription());
		yaml.addTypeDescription(createRuleSettingsTypeDescription());

		// Dumping these classes with the plain map or sequence tag keeps Java class tags out of
		// the written file.
		representer.addClassTag(ProjectStorageSettings.class, Tag.MAP);
		representer.addClassTag(EditSettings.class, Tag.MAP);
		representer.addClassTag(StorageIdList.class, Tag.SEQ);
		representer.addClassTag(ContextStorageSettings.class, Tag.MAP);
		representer.addClassTag(DictionaryStorageSettings.class, Tag.MAP);
		representer.addClassTag(StorageSettings.class, Tag.MAP);
		representer.addClassTag(RuleSettings.class, Tag.MAP);
		
		return yaml;
	}

	/**
	 * Builds the Yaml used for plain loading; it has the same type descriptions as the dump
	 * instance but default dumper options and no class tags.
	 */
	public static Yaml createNewLoadYaml()
	{
		Representer representer = new NonAnchorRepresenter();
		representer.getPropertyUtils().setSkipMissingProperties(true);
		
		TypeDescription rootTypeDef = createSettingsTypeDescription();
		
		Constructor constructor = new Constructor(rootTypeDef);
			
		// The root type description passed to the Constructor makes the top-level mapping load as
		// ProjectStorageSettings.
		Yaml yaml = new Yaml(constructor, representer);
		yaml.setBeanAccess(BeanAccess.PROPERTY);
		
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		
		yaml.addTypeDescription(rootTypeDef);
		
		yaml.addTypeDescription(createDictionaryStorageSettingsTypeDescription());
		yaml.addTypeDescription(createContextStorageSettingsTypeDescription());
		yaml.addTypeDescription(createStorageSettingsTypeDescription());
		yaml.addTypeDescription(createFeatureSettingsFilterTypeDescription());
		yaml.addTypeDescription(createStorageIdListTypeDescription());
		yaml.addTypeDescription(createEditSettingsTypeDescription());
		yaml.addTypeDescription(createRuleSettingsTypeDescription());
		
		return yaml;
	}
	
	/**
	 * Returns a standalone Constructor that registers the root description and five others; no
	 * context or storage descriptions are passed to it.
	 */
	public static Constructor createNewSettingsConstructor()
	{
		Constructor constructor = new Constructor(createSettingsTypeDescription(), 
				List.of(
						createDictionaryStorageSettingsTypeDescription(),
						createFeatureSettingsFilterTypeDescription(),
						createStorageIdListTypeDescription(),
						createEditSettingsTypeDescription(),
						createRuleSettingsTypeDescription()
						)
				);
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		return constructor;
	}
	
	/**
	 * Same setup as createNewLoadYaml, except that each constructed object is appended to the
	 * caller's mapping together with its node. Children are constructed inside
	 * super.constructObject, so they are added before the object that contains them. The caller
	 * owns the list, and it fills up only while this instance loads a document.
	 */
	public static Yaml createNewValidatingYaml(List<Pair<Node, Object>> mapping)
	{
		Representer representer = new NonAnchorRepresenter();
		representer.getPropertyUtils().setSkipMissingProperties(true);
		
		TypeDescription rootTypeDef = createSettingsTypeDescription();
		
		// records every constructed object with its node to resolve line numbers later
		Constructor  constructor = new Constructor(rootTypeDef)
		{
			@Override
			protected Object constructObject(Node node)
			{
				Object res = super.constructObject(node);
				if (node != null)
				{
					mapping.add(new Pair<>(node, res));
				}
				return res;
			}
		};
			
		Yaml yaml = new Yaml(constructor, representer);
		yaml.setBeanAccess(BeanAccess.PROPERTY);
		
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		
		yaml.addTypeDescription(rootTypeDef);
		
		yaml.addTypeDescription(createDictionaryStorageSettingsTypeDescription());
		yaml.addTypeDescription(createContextStorageSettingsTypeDescription());
		yaml.addTypeDescription(createStorageSettingsTypeDescription());
		yaml.addTypeDescription(createFeatureSettingsFilterTypeDescription());
		yaml.addTypeDescription(createStorageIdListTypeDescription());
		yaml.addTypeDescription(createEditSettingsTypeDescription());
		yaml.addTypeDescription(createRuleSettingsTypeDescription());
		return yaml;
	}
	
	/**
	 * Root description: edit is read as EditSettings, and context, dictionary and storage are maps
	 * from a name to the matching settings class, bound to the named getter and setter pairs.
	 */
	private static TypeDescription createSettingsTypeDescription()
	{
		TypeDescription rootTypeDef;
		
		rootTypeDef = new TypeDescription(ProjectStorageSettings.class, new Tag(ProjectStorageSettings.class)); 
		rootTypeDef.addPropertyParameters(PROPERTY_EDIT, EditSettings.class);
		rootTypeDef.substituteProperty(
				PROPERTY_CONTEXT, 
				Map.class, 
				"getContext", //$NON-NLS-1$
				"setContext", //$NON-NLS-1$
				String.class, 
				ContextStorageSettings.class);
		rootTypeDef.substituteProperty(
				PROPERTY_DICTIONARY, 
				Map.class, 
				"getDictionary", //$NON-NLS-1$
				"setDictionary", //$NON-NLS-1$
				String.class, 
				DictionaryStorageSettings.class);
		rootTypeDef.substituteProperty(
				PROPERTY_STORAGE,
				Map.class,
				"getStorages", //$NON-NLS-1$
				"setStorages", //$NON-NLS-1$
				String.class,
				StorageSettings.class);
		
		// Only the listed properties are read or written for the root.
		rootTypeDef.setIncludes(
				PROPERTY_EDIT,
				PROPERTY_READ,
				PROPERTY_CONTEXT,
				PROPERTY_DICTIONARY,
				PROPERTY_STORAGE
				);
		return rootTypeDef;
	}

	/**
	 * The storageIds bean property is excluded; when dumping, the list is tagged as a plain
	 * sequence.
	 */
	private static TypeDescription createStorageIdListTypeDescription()
	{
		TypeDescription localTypeDef;
		
		localTypeDef = new TypeDescription(StorageIdList.class, new Tag(StorageIdList.class));
		localTypeDef.setExcludes("storageIds"); //$NON-NLS-1$
		return localTypeDef;
	}

	/**
	 * The context storage binds read_only, feature_filter and file_extension to bean methods, and
	 * handles only the included keys.
	 */
	private static TypeDescription createContextStorageSettingsTypeDescription()
	{
		TypeDescription localTypeDef;
		
		localTypeDef = new TypeDescription(ContextStorageSettings.class, new Tag(ContextStorageSettings.class));
		
		localTypeDef.substituteProperty(
				PROPERTY_READ_ONLY,
				Boolean.class,
				METHOD_NAME_IS_READ_ONLY,
				METHOD_NAME_SET_READ_ONLY,
				Boolean.class
				);
		
		// feature_filter is a map from a filter key to a FeatureSettingsFilter, each value built
		// by the description from createFeatureSettingsFilterTypeDescription.
		localTypeDef.substituteProperty(
				PROPERTY_FEATURE_FILTER,
				Map.class, 
				METHOD_NAME_GET_FEATURE_FILTER, 
				METHOD_NAME_SET_FEATURE_FILTER, 
				String.class, 
				FeatureSettingsFilter.class);
		
		localTypeDef.substituteProperty(
				PROPERTY_FILE_EXTENSION,
				String.class,
				METHOD_NAME_GET_FILE_EXTENSION,
				METHOD_NAME_SET_FILE_EXTENSION,
				String.class
				);
		
		localTypeDef.setIncludes(
				PROPERTY_PRESENTATION,
				PROPERTY_FORMAT,
				PROPERTY_FILE_EXTENSION,
				PROPERTY_READ_ONLY,
				PROPERTY_FEATURE_FILTER,
				PROPERTY_SETTINGS
				);
		
		return localTypeDef;
	}
	
	/**
	 * The generic storage takes the same read_only and feature_filter bindings but includes
	 * neither format nor any file keys.
	 */
	private static TypeDescription createStorageSettingsTypeDescription()
	{
		TypeDescription localTypeDef;
		localTypeDef = new TypeDescription(StorageSettings.class, new Tag(StorageSettings.class));
		
		localTypeDef.substituteProperty(
				PROPERTY_READ_ONLY,
				Boolean.class,
				METHOD_NAME_IS_READ_ONLY,
				METHOD_NAME_SET_READ_ONLY,
				Boolean.class
				);
		
		localTypeDef.substituteProperty(
				PROPERTY_FEATURE_FILTER,
				Map.class, 
				METHOD_NAME_GET_FEATURE_FILTER, 
				METHOD_NAME_SET_FEATURE_FILTER, 
				String.class, 
				FeatureSettingsFilter.class);
		localTypeDef.setIncludes(
				PROPERTY_PRESENTATION,
				PROPERTY_READ_ONLY,
				PROPERTY_FEATURE_FILTER,
				PROPERTY_SETTINGS
				);	
		return localTypeDef;
	}
	
	/**
	 * The dictionary storage adds file_path and validation to what the context storage handles.
	 */
	private static TypeDescription createDictionaryStorageSettingsTypeDescription()
	{
		TypeDescription localTypeDef;
		localTypeDef = new TypeDescription(DictionaryStorageSettings.class, new Tag(DictionaryStorageSettings.class));
		
		localTypeDef.substituteProperty(
				PROPERTY_READ_ONLY,
				Boolean.class,
				METHOD_NAME_IS_READ_ONLY,
				METHOD_NAME_SET_READ_ONLY,
				Boolean.class
				);
		
		localTypeDef.substituteProperty(
				PROPERTY_FEATURE_FILTER,
				Map.class, 
				METHOD_NAME_GET_FEATURE_FILTER, 
				METHOD_NAME_SET_FEATURE_FILTER, 
				String.class, 
				FeatureSettingsFilter.class);
		localTypeDef.substituteProperty(
				PROPERTY_FILE_PATH,
				String.class, 
				"getFilePath", //$NON-NLS-1$
				"setFilePath", //$NON-NLS-1$
				String.class);
		localTypeDef.substituteProperty(
				PROPERTY_FILE_EXTENSION,
				String.class,
				METHOD_NAME_GET_FILE_EXTENSION,
				METHOD_NAME_SET_FILE_EXTENSION,
				String.class
				);
		
		localTypeDef.setIncludes(
				PROPERTY_PRESENTATION,
				PROPERTY_FORMAT,
				PROPERTY_FILE_EXTENSION,
				PROPERTY_FILE_PATH,
				PROPERTY_READ_ONLY,
				PROPERTY_FEATURE_FILTER,
				PROPERTY_SETTINGS,
				PROPERTY_VALIDATION
				);
		
		return localTypeDef;
	}
	
	/**
	 * These bean properties are neither loaded into nor dumped from EditSettings.
	 */
	private static TypeDescription createEditSettingsTypeDescription()
	{
		TypeDescription localTypeDef;
		localTypeDef = new TypeDescription(EditSettings.class, new Tag(EditSettings.class));
		localTypeDef.setExcludes(
				"storageIDs", //$NON-NLS-1$
				"readOnly", //$NON-NLS-1$
				PROPERTY_ID,
				"featureFilter", //$NON-NLS-1$
				"storageId", //$NON-NLS-1$
				"settings" //$NON-NLS-1$
				);
		
		return localTypeDef;
	}
	
	/**
	 * The id property is never read from or written to a rule.
	 */
	private static TypeDescription createRuleSettingsTypeDescription()
	{
		TypeDescription localTypeDef;
		localTypeDef = new TypeDescription(RuleSettings.class, new Tag(RuleSettings.class)); 
		localTypeDef.setExcludes(
				PROPERTY_ID
				);
		return localTypeDef;
	}
	
	/**
	 * Parses a filter value from a scalar by name; non-scalar nodes and names that forName does
	 * not resolve become ANY, so an unknown value such as "maybe" applies no constraint instead of
	 * failing the load.
	 */
	private static TypeDescription createFeatureSettingsFilterTypeDescription()
	{
		TypeDescription localTypeDef;
		localTypeDef = new TypeDescription(FeatureSettingsFilter.class, new Tag(FeatureSettingsFilter.class)) {
			@Override
			public Object newInstance(Node node) {
				FeatureSettingsFilter value = null;
				if (node instanceof ScalarNode)
				{
					String enumValueName = ((ScalarNode)node).getValue();
					value = FeatureSettingsFilter.forName(enumValueName);
				}
				if (value == null)
				{
					value = FeatureSettingsFilter.ANY;
				}
				return value;
			}
		};
		return localTypeDef;
	}
	
	// Skips null and empty properties and dumps maps without anchors/aliases
	private static class NonAnchorRepresenter extends Representer {
		
		/**
		 * Replaces the Map representer so that each map is represented without its objects being
		 * remembered for aliasing.
		 */
		public NonAnchorRepresenter() {
			this.multiRepresenters.put(Map.class, new RepresentMap() {
				@Override
				public Node representData(Object data) {
					return representWithoutRecordingDescendents(data, (o)->super.representData(o));
				}
			});
		}
		
		@Override
		protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue,
				Tag customTag) {
			// Returning null makes the bean representer leave the property out, so null values,
			// empty collections and empty maps do not appear in the file.
			if (propertyValue == null
					|| ((propertyValue instanceof Collection) && ((Collection<?>)propertyValue).isEmpty())
					|| ((propertyValue instanceof Map) && ((Map<?, ?>)propertyValue).isEmpty()))
			{
				return null;
			}
			return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
		}

		/**
		 * Saves a copy of the identity table that SnakeYAML uses to emit anchors and restores it
		 * afterwards, even when the worker throws. Objects recorded while the map and its contents
		 * are represented are forgotten, so the same instance met again is written in full rather
		 * than as an alias.
		 */
		protected Node representWithoutRecordingDescendents(Object data, Function<Object, Node> worker) {
			Map<Object, Node> representedObjectsOnEntry = new LinkedHashMap<>(this.representedObjects);
			try {
				return worker.apply(data);
			} finally {
				this.representedObjects.clear();
				this.representedObjects.putAll(representedObjectsOnEntry);
			}
		}
	}

	/**
	 * Returns the default for a missing or empty entry; any other text is true only if it reads
	 * "true" in any case.
	 */
	public static boolean getBooleanSettings(StorageSettings settings, String name, boolean defaultValue)
	{
		String strValue = settings.getSettings().get(name);
		if (StringUtils.isNotEmpty(strValue))
		{
			return Boolean.parseBoolean(strValue);
		}
		return defaultValue;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when the text is not an integer; only a
	 * missing or empty entry yields the default.
	 */
	public static int getIntSettings(ContextStorageSettings settings, String name, int defaultValue)
	{
		String strValue = settings.getSettings().get(name);
		if (StringUtils.isNotEmpty(strValue))
		{
			return Integer.parseInt(strValue);
		}
		return defaultValue;
	}

	/**
	 * An empty string counts as unset, so an empty entry returns the default.
	 */
	public static String getStringSettings(StorageSettings settings, String name, String defaultValue)
	{
		String strValue = settings.getSettings().get(name);
		if (StringUtils.isNotEmpty(strValue))
		{
			return strValue;
		}
		return defaultValue;
	}

	/**
	 * Returns null when the file does not exist or cannot be read or parsed; such errors are
	 * logged and not rethrown. An empty document also loads as null.
	 */
	public static ProjectStorageSettings loadStorageSettings(IFile file)
	{
		if (file.exists())
		{
			Yaml yaml = StorageSettingsUtils.createNewLoadYaml();
			try (InputStream inputStream = file.getContents())
			{
				return yaml.loadAs(inputStream, ProjectStorageSettings.class);
			}
			catch (IOException | CoreException | YAMLException err)
			{
				CorePlugin.logError(err);
			}
		}
		return null;
	}
	
	/**
	 * Serializes into memory first, so the workspace file gets the whole document in one
	 * setContents or create call. A null settings object writes nothing.
	 */
	public static void saveStorageSettings(ProjectStorageSettings settings, IFile file, IProgressMonitor monitor)
	{
		if (settings == null)
		{
			return;
		}
		Yaml yaml = StorageSettingsUtils.createNewDumpYaml();
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			// The writer must be closed before baos is read, otherwise text still buffered in
			// BufferedWriter would be missing from the bytes.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8)))
			{
				yaml.dump(settings, writer);
			}
			try (InputStream saveInputStream = new ByteArrayInputStream(baos.toByteArray()))
			{
				if (file.exists())
				{
					// force=true writes even when the file is out of sync with the file system;
					// keepHistory=true keeps the previous contents in local history.
					file.setContents(saveInputStream, true, true, monitor);
				}
				else
				{
					file.create(saveInputStream, true, monitor);
				}
			}
		}
		catch (CoreException | IOException err)
		{
			CorePlugin.logError(err);
		}
	}
	
	/**
	 * Attribute names in the same order as the values array built in accept: line, message,
	 * severity, priority.
	 */
	private static final String[] MARKER_ATTRIBUTES = {
			IMarker.LINE_NUMBER,
			IMarker.MESSAGE,
			IMarker.SEVERITY,
			IMarker.PRIORITY
	};
	private static final String MARKER_ID = "com.e1c.langtool.storage.settings.validation"; //$NON-NLS-1$

	/**
	 * Replaces this file's validation markers. Old markers are deleted first, then the file is
	 * parsed with node tracking and checked by StorageModelValidator, and the collected messages
	 * are written as new markers. The validator still runs after a parse failure, and then
	 * receives a null settings object. Cancelling between steps leaves the old markers deleted and
	 * no new ones created.
	 */
	public static void validateStorageSettings(IFile file, IProgressMonitor monitor)
	{
		if (!file.exists() || monitor.isCanceled())
		{
			return;
		}
		try
		{
			// DEPTH_ZERO removes markers of this type only from the file itself, including
			// subtypes of MARKER_ID.
			file.deleteMarkers(MARKER_ID, true, IResource.DEPTH_ZERO);
		}
		catch (CoreException err)
		{
			CorePlugin.logError(err);
		}
		
		List<Pair<Node, Object>> mapping= new ArrayList<>();
		
		var messageAcceptor = new IMessageAcceptor() {
			final class MarkerInfo 
			{
				Object[] values;
			}
			private final List<MarkerInfo> markers = new ArrayList<>();
			// Builds the value array in the order of MARKER_ATTRIBUTES; every marker gets high
			// priority.
			private void accept(String str, int line, int severity)
			{
				MarkerInfo info = new MarkerInfo();
				info.values = new Object[] {
						line,
						str,
						severity,
						IMarker.PRIORITY_HIGH
				};
				markers.add(info);
			}
			
			@Override
			public void addError(Object object, int idx, String message)
			{
				int line = 1;
				if (object != null)
				{
					line = getLineByList(object, idx);
				}
				accept(message, line, IMarker.SEVERITY_ERROR);
			}
			@Override
			public void addError(Object object, String message)
			{
				int line = 1;
				if (object != null)
				{
					line = getLineByObject(object);
				}
				accept(message, line, IMarker.SEVERITY_ERROR);
			}
			@Override
			public void addError(String message, int line)
			{
				accept(message, line, IMarker.SEVERITY_ERROR);
			}
			@Override
			public void addWarning(Object object, int idx, String message)
			{
				int line = 1;
				if (object != null)
				{
					line = getLineByList(object, idx);
				}
				accept(message, line, IMarker.SEVERITY_WARNING);
			}
			@Override
			public void addWarning(Object object, String message)
			{
				int line = 1;
				if (object != null)
				{
					line = getLineByObject(object);
				}
				accept(message, line, IMarker.SEVERITY_WARNING);
			}
			@Override
			public void addWarning(String message, int line)
			{
				accept(message, line, IMarker.SEVERITY_WARNING);
			}
			
			// Creates one marker per queued message and advances the progress by one for each. A
			// cancel or a CoreException stops the loop, so the markers created up to that point
			// remain.
			public void flush(IProgressMonitor monitor)
			{
				SubMonitor mon = SubMonitor.convert(monitor, markers.size());
				try
				{
					for (MarkerInfo info : markers)
					{
						if (monitor.isCanceled())
						{
							return;
						}
						IMarker marker = file.createMarker(MARKER_ID);
						marker.setAttributes(MARKER_ATTRIBUTES, info.values);
						mon.worked(1);
					}
				}
				catch (CoreException err)
				{
					CorePlugin.logError(err);
				}
				mon.done();
			}

			// Looks up the list by identity in the construction order. The list is reported at the
			// line of its own node unless its size is below its position i in the mapping and idx
			// lies inside the list. In that case the search walks backward from i, because
			// elements were recorded before the list that holds them, and returns the line of
			// element idx if it finds it. SnakeYAML marks count lines from 0, hence the +1.
			private int getLineByList(Object object, int idx)
			{
				for (int i = 0; i < mapping.size(); ++i)
				{
					Pair<Node, Object> obj = mapping.get(i);
					if (obj.getValue() == object)
					{
						if (object instanceof List<?> && ((List<?>)object).size() < i && ((List<?>)object).size() > idx)
						{
							Object itm = ((List<?>)object).get(idx);
							for (int j = i; j >= 0; --j)
							{
								Pair<Node, Object> itmObj = mapping.get(j);
								if (itmObj.getValue() == itm)
								{
									return itmObj.getKey().getStartMark().getLine() + 1;
								}
							}
						}
						return obj.getKey().getStartMark().getLine() + 1;
					}
				}
				return 1;
			}

			private int getLineByObject(Object object)
			{
				for (Pair<Node, Object> obj : mapping)
				{
					if (obj.getValue() == object)
					{
						return obj.getKey().getStartMark().getLine() + 1;
					}
				}
				return 1;
			}
		};
		
		Yaml yaml = createNewValidatingYaml(mapping);
		
		ProjectStorageSettings settings = null;
		
		// A parse failure is reported as a marker rather than only logged, so the user sees the
		// YAML error in the file.
		try (InputStream inputStream = file.getContents())
		{
			settings = yaml.loadAs(inputStream, ProjectStorageSettings.class);
		}
		catch (IOException | CoreException | YAMLException err)
		{
			CorePlugin.logError(err);
			String errorMessage = MessageFormat.format(
					Messages.StorageSettingsUtils_Cannot_parse_yaml_settings__E,
					err.getLocalizedMessage());
			int line = 1;
			if (err instanceof MarkedYAMLException) 
			{
				MarkedYAMLException errMY = (MarkedYAMLException)err;
				if (errMY.getProblemMark() != null)
				{
					line = errMY.getProblemMark().getLine() + 1;
				}
				else if (errMY.getContextMark() != null)
				{
					line = errMY.getContextMark().getLine() + 1;
				}
			}
			messageAcceptor.addError(errorMessage, line);
		}
		
		
		StorageModelValidator validator = new StorageModelValidator(settings, messageAcceptor);
		validator.validate(monitor);
				
		if (!monitor.isCanceled())
		{
			messageAcceptor.flush(monitor);
		}
	}

	/**
	 * Converts the storage's feature filter into builder flags, with each missing key counting as
	 * ANY. id, camelcase, multiline and prefercontext are set unless their filter is NONE, while
	 * the interface flag is set only when model is NONE. For example, an empty filter sets id,
	 * camel case, multi-line and prefer-context but not interface.
	 */
	public static void appendFeatureSettingsByStorage(CommonFeatureSettings.Builder builder, StorageSettings storage)
	{
		FeatureSettingsFilter fsf;
		fsf = storage.getFeatureFilter().getOrDefault(StorageSettingsUtils.FEATURE_FILTER_ID, FeatureSettingsFilter.ANY);
		if (fsf == FeatureSettingsFilter.ANY || fsf == FeatureSettingsFilter.ONLY)
		{
			builder.setId();
		}
		fsf = storage.getFeatureFilter().getOrDefault(StorageSettingsUtils.FEATURE_FILTER_MODEL, FeatureSettingsFilter.ANY);
		if (fsf == FeatureSettingsFilter.NONE)
		{
			builder.setInterface();
		}
		fsf = storage.getFeatureFilter().getOrDefault(StorageSettingsUtils.FEATURE_FILTER_CAMELCASE, FeatureSettingsFilter.ANY);
		if (fsf == FeatureSettingsFilter.ANY || fsf == FeatureSettingsFilter.ONLY)
		{
			builder.setCamelCase();
		}
		fsf = storage.getFeatureFilter().getOrDefault(StorageSettingsUtils.FEATURE_FILTER_MULTILINE, FeatureSettingsFilter.ANY);
		if (fsf == FeatureSettingsFilter.ANY || fsf == FeatureSettingsFilter.ONLY)
		{
			builder.setMultiLine();
		}
		fsf = storage.getFeatureFilter().getOrDefault(StorageSettingsUtils.FEATURE_FILTER_PREFERCONTEXT, FeatureSettingsFilter.ANY);
		if (fsf == FeatureSettingsFilter.ANY || fsf == FeatureSettingsFilter.ONLY)
		{
			builder.setPreferContext();
		}
	}
	
	/**
	 * Holds only static members, so instances are never created.
	 */
	private StorageSettingsUtils()
	{
		
	}
}
