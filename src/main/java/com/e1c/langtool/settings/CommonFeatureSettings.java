/*
 * Immutable FeatureSettings record holding a feature's name, its presentation and the flags ID,
 * unique, interface, camel case, multi-line, prefer-context and tag. The hash code is computed
 * once in the constructor from all nine fields, and equals compares the same nine, so the two stay
 * consistent. The Builder can only switch flags on and passes them to the nine-argument
 * constructor.
 */
package com.e1c.langtool.settings;

import java.util.Objects;

public final class CommonFeatureSettings implements FeatureSettings
{

	/**
	 * Fixed, because FeatureSettings is Serializable.
	 */
	private static final long serialVersionUID = -340123162181298398L;

	private final String name;

	private final boolean isId;
	private final boolean isUnique;
	private final boolean isInterface;

	private final String presentation;

	private final boolean isCamelCase;
	private final boolean isMultiLine;
	private final boolean isPreferContext;
	private final boolean isTag;
	/**
	 * Caching the hash is valid only because every field it is computed from is final.
	 */
	private final int hashCode;

	/**
	 * In this form uniqueness follows isId, so an ID feature is unique and any other feature is
	 * not.
	 */
	public CommonFeatureSettings(String name, boolean isId, boolean isInterface, String presentation,
			boolean isCamelCase, boolean isMultiLine, boolean isPreferContext, boolean isTag)
	{
		this.name = name;

		this.isId = isId;
		this.isInterface = isInterface;

		this.presentation = presentation;
		this.isUnique = isId;

		this.isCamelCase = isCamelCase;
		this.isMultiLine = isMultiLine;
		this.isPreferContext = isPreferContext;
		this.isTag = isTag;

		this.hashCode = Objects.hash(isCamelCase, isId, isInterface, isMultiLine, isPreferContext, isUnique, name,
				presentation, isTag);
	}

	/**
	 * This form takes isUnique on its own, which allows, for example, a unique feature that is not
	 * an ID.
	 */
	public CommonFeatureSettings(String name, boolean isId, boolean isInterface, String presentation, boolean isUnique,
			boolean isCamelCase, boolean isMultiLine, boolean isPreferContext, boolean isTag)
	{
		this.name = name;

		this.isId = isId;
		this.isInterface = isInterface;

		this.presentation = presentation;
		this.isUnique = isUnique;

		this.isCamelCase = isCamelCase;
		this.isMultiLine = isMultiLine;
		this.isPreferContext = isPreferContext;
		this.isTag = isTag;

		this.hashCode = Objects.hash(isCamelCase, isId, isInterface, isMultiLine, isPreferContext, isUnique, name,
				presentation, isTag);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean isId()
	{
		return isId;
	}

	@Override
	public boolean isUnique()
	{
		return isUnique;
	}

	@Override
	public boolean isInterface()
	{
		return isInterface;
	}

	@Override
	public String getPresentation()
	{
		// A null presentation falls back to the name, but equals and hashCode use the stored
		// field. With name "Title", a null presentation and a presentation of "Title" both return
		// "Title" here, yet the two objects are not equal.
		if (presentation == null)
		{
			return getName();
		}
		return presentation;
	}

	@Override
	public boolean isCamelCase()
	{
		return isCamelCase;
	}

	@Override
	public boolean isMultiLine()
	{
		return isMultiLine;
	}

	@Override
	public boolean isPreferContext()
	{
		return isPreferContext;
	}

	@Override
	public boolean isTag()
	{
		return isTag;
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		CommonFeatureSettings other = (CommonFeatureSettings)obj;
		if (isCamelCase != other.isCamelCase || isId != other.isId || isInterface != other.isInterface
				|| isMultiLine != other.isMultiLine || isPreferContext != other.isPreferContext
				|| isUnique != other.isUnique || !Objects.equals(name, other.name)
				|| !Objects.equals(presentation, other.presentation) || isTag != other.isTag)
		{
			return false;
		}
		return true;
	}

	/**
	 * Every flag starts false, and no setter turns one off. With no setter called, build yields
	 * null name and presentation.
	 */
	public final static class Builder
	{
		private String feature;

		private boolean isId;
		private boolean isInterface;
		private boolean isModel = true;

		private String presentation;
		private boolean isUnique;
		private boolean isCamelCase;

		private boolean isMultiLine;
		private boolean isPreferContext;
		private boolean isTag;

		public CommonFeatureSettings build()
		{
			return new CommonFeatureSettings(feature, isId, isInterface, presentation, isUnique, isCamelCase,
					isMultiLine, isPreferContext, isTag);
		}

		public Builder setFeature(String featureName)
		{
			feature = featureName;
			// Presentation takes the feature name only while it is still unset. After
			// setFeature("a") then setFeature("b"), the name is "b" but the presentation stays
			// "a", and an earlier setPresentation is kept.
			if (presentation == null)
			{
				presentation = featureName;
			}
			return this;
		}

		public Builder setPresentation(String presentation)
		{
			this.presentation = presentation;
			return this;
		}

		/**
		 * An ID is always marked unique as well.
		 */
		public Builder setId()
		{
			isId = true;
			isUnique = true;
			return this;
		}

		/**
		 * Marking a feature as an interface also turns on prefer-context. A later setModel clears
		 * the interface flag but leaves prefer-context on.
		 */
		public Builder setInterface()
		{
			isInterface = true;
			isModel = !isInterface;
			setPreferContext();
			return this;
		}

		public Builder setModel()
		{
			isModel = true;
			isInterface = !isModel;
			return this;
		}

		public Builder setUnique()
		{
			isUnique = true;
			return this;
		}

		public Builder setCamelCase()
		{
			isCamelCase = true;
			return this;
		}

		public Builder setMultiLine()
		{
			isMultiLine = true;
			return this;
		}

		public Builder setPreferContext()
		{
			isPreferContext = true;
			return this;
		}

		public Builder setTag()
		{
			isTag = true;
			return this;
		}
	}
}
