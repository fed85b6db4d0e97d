package com.e1c.langtool.platform;

/**
 * What a translation language covers in a translating project.
 */
public enum TranslationOption
{
	/**
	 * The language translates the interface strings only.
	 */
	INTERFACE,
	/**
	 * The language translates the model strings as well as the interface strings.
	 */
	MODEL_AND_INTERFACE
}
