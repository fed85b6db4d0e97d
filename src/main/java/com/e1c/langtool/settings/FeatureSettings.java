/*
 * Describes how one feature is treated: its name, its presentation and its flags. Unless
 * overridden, a feature is unique exactly when it is an ID, is a model feature exactly when it is
 * not an interface, and its other flags are false.
 */
package com.e1c.langtool.settings;

import java.io.Serializable;

public interface FeatureSettings extends Serializable
{

	public String getName();

	public boolean isId();

	public default boolean isUnique()
	{
		return isId();
	}

	public boolean isInterface();

	public default boolean isModel()
	{
		return !isInterface();
	}

	public String getPresentation();

	public default boolean isCamelCase()
	{
		return false;
	}

	public default boolean isMultiLine()
	{
		return false;
	}

	public default boolean isPreferContext()
	{
		return false;
	}

	public default boolean isTag()
	{
		return false;
	}

}
