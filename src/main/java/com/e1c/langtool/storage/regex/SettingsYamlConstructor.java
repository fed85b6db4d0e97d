package com.e1c.langtool.storage.regex;

import com.e1c.langtool.storage.regex.model.RegExSettings;

import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Builds {@link RegExSettings} from a regex dictionary file, which names its root class in the tag
 * {@code !!com.e1c.langtool.storage.regex.model.RegExSettings}. Classes named in tags are loaded by
 * the class loader of this plug-in, which sees the model classes wherever SnakeYAML is loaded from.
 */
public class SettingsYamlConstructor extends Constructor {

	public SettingsYamlConstructor() {
		super(RegExSettings.class);
	}

	@Override
	protected Class<?> getClassForName(String name) throws ClassNotFoundException {
		return Class.forName(name, true, SettingsYamlConstructor.class.getClassLoader());
	}
}
