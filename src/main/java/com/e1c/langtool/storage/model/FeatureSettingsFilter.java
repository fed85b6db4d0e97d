/*
 * Three filter values with a case-insensitive lookup by name. For example, forName("only") returns
 * ONLY, while null or an unknown name returns null.
 */
package com.e1c.langtool.storage.model;

import java.util.Map;
import java.util.TreeMap;

public enum FeatureSettingsFilter {

	ANY, ONLY, NONE;

	private static final Map<String, FeatureSettingsFilter> nameMap;
	static {
		nameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (FeatureSettingsFilter value : values()) {
			nameMap.put(value.name(), value);
		}
	}

	public static FeatureSettingsFilter forName(String value) {
		if (value == null)
			return null;
		return nameMap.get(value);
	}
}
