/*
 * A serializable key that pairs a text value with its feature settings.
 */
package com.e1c.langtool;

import com.e1c.langtool.settings.FeatureSettings;

import java.io.Serializable;

public interface TranslationKey extends Serializable
{

	FeatureSettings getFeatureSettings();

	String getValue();
}
