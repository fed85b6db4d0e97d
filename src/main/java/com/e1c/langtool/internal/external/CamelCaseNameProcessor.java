package com.e1c.langtool.internal.external;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.external.INameProcessor;

/**
 * Converts camel case names to plain text before translation and
 * translated text back to camel case afterwards
 * <p>
 * The class is thread-safe
 *
 */
public class CamelCaseNameProcessor implements INameProcessor {

	/**
	 * Names are turned into plain text so the provider gets readable words.
	 */
	@Override
	public String preProcess(String name) {
		return StringUtils.nameToText(name);
	}

	/**
	 * Translated text is turned back into a camel case name.
	 */
	@Override
	public String postProcess(String name) {
		return StringUtils.textToCamelCase(name);
	}

}
