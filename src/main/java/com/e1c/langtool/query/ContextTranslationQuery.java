/*
 * Immutable value object for one text to translate, with its language pair, processing flag,
 * feature value, storage ID and project name. Instances come only from the nested Builder, whose
 * current fields the private constructor copies one for one. valueOf starts a builder from any
 * IContextTranslationQuery, so a caller can change a few fields and build a new query. equals and
 * hashCode cover all seven fields and treat two nulls as equal.
 */
package com.e1c.langtool.query;

import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.storage.StorageID;

public final class ContextTranslationQuery implements IContextTranslationQuery
{
	private final String text;
	private final String sourceLanguage;
	private final String targetLanguage;
	private final boolean isProcessing;
	private final FeatureValue featureValue;
	private final StorageID storageId;
	private final String projectName;

	/**
	 * The builder's values are copied into final fields, so later builder calls do not change this
	 * instance, but the FeatureValue reference is shared with the builder.
	 */
	private ContextTranslationQuery(Builder builder)
	{
		text = builder.text;
		sourceLanguage = builder.sourceLanguage;
		targetLanguage = builder.targetLanguage;
		isProcessing = builder.isProcessing;
		featureValue = builder.featureValue;
		storageId = builder.storageId;
		projectName = builder.projectName;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public String getSourceLanguage()
	{
		return sourceLanguage;
	}

	@Override
	public String getTargetLanguage()
	{
		return targetLanguage;
	}

	@Override
	public boolean isProcessingNeeded()
	{
		return isProcessing;
	}

	@Override
	public FeatureValue getFeatureValue()
	{
		return featureValue;
	}

	@Override
	public StorageID getStorageId()
	{
		return storageId;
	}

	@Override
	public String getProjectName()
	{
		return projectName;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((featureValue == null) ? 0 : featureValue.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isProcessing ? 1231 : 1237);
		result = prime * result + ((projectName == null) ? 0 : projectName.hashCode());
		result = prime * result + ((sourceLanguage == null) ? 0 : sourceLanguage.hashCode());
		result = prime * result + ((storageId == null) ? 0 : storageId.hashCode());
		result = prime * result + ((targetLanguage == null) ? 0 : targetLanguage.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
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
		// The check needs the exact class rather than instanceof, so another
		// IContextTranslationQuery implementation with the same values is never equal to this one.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		ContextTranslationQuery other = (ContextTranslationQuery)obj;
		if (featureValue == null)
		{
			if (other.featureValue != null)
				return false;
		}
		else if (!featureValue.equals(other.featureValue))
			return false;
		if (isProcessing != other.isProcessing)
			return false;
		if (projectName == null)
		{
			if (other.projectName != null)
				return false;
		}
		else if (!projectName.equals(other.projectName))
			return false;
		if (sourceLanguage == null)
		{
			if (other.sourceLanguage != null)
				return false;
		}
		else if (!sourceLanguage.equals(other.sourceLanguage))
			return false;
		if (storageId == null)
		{
			if (other.storageId != null)
				return false;
		}
		else if (!storageId.equals(other.storageId))
			return false;
		if (targetLanguage == null)
		{
			if (other.targetLanguage != null)
				return false;
		}
		else if (!targetLanguage.equals(other.targetLanguage))
			return false;
		if (text == null)
		{
			if (other.text != null)
				return false;
		}
		else if (!text.equals(other.text))
			return false;
		return true;
	}

	public static class Builder
	{
		private String text;
		/**
		 * Source language starts as an empty string and its setter rejects null, so a built query
		 * never has a null source language.
		 */
		private String sourceLanguage = ""; //$NON-NLS-1$
		private String targetLanguage;
		/**
		 * Queries run the default translation process unless isProcessing(false) is called.
		 */
		private boolean isProcessing = true;
		private FeatureValue featureValue = null;
		private StorageID storageId = null;
		private String projectName = null;

		/**
		 * Copies every field of the given query. It throws IllegalArgumentException if the query's
		 * text or source language is null, because the constructor and the chained setter reject
		 * null.
		 */
		public static Builder valueOf(IContextTranslationQuery query)
		{
			return new Builder(query.getText(), query.getTargetLanguage())
				.sourceLanguage(query.getSourceLanguage()).featureValue(query.getFeatureValue())
				.projectName(query.getProjectName()).isProcessing(query.isProcessingNeeded())
				.storageId(query.getStorageId());
		}

		/**
		 * Text is required and checked here, but the target language is stored without a check, so
		 * a null target passes through to build.
		 */
		public Builder(String text, String targetLanguage)
		{
			if (text == null)
				throw new IllegalArgumentException("Query text must not be null"); //$NON-NLS-1$
			this.text = text;
			this.targetLanguage = targetLanguage;
		}

		public Builder text(String val)
		{
			if (val == null)
				throw new IllegalArgumentException("Query text must not be null"); //$NON-NLS-1$
			text = val;
			return this;
		}

		public Builder sourceLanguage(String val)
		{
			if (val == null)
				throw new IllegalArgumentException("Query source language must not be null"); //$NON-NLS-1$
			sourceLanguage = val;
			return this;
		}

		public Builder targetLanguage(String val)
		{
			if (val == null)
				throw new IllegalArgumentException("Query target language must not be null"); //$NON-NLS-1$
			targetLanguage = val;
			return this;
		}

		public Builder isProcessing(boolean val)
		{
			isProcessing = val;
			return this;
		}

		public Builder featureValue(FeatureValue val)
		{
			featureValue = val;
			return this;
		}

		/**
		 * Stores a new StorageID rebuilt from the argument's provider ID and segment rather than
		 * the argument itself. A null argument leaves the previous value in place, so this setter
		 * cannot clear an ID once set.
		 */
		public Builder storageId(StorageID val)
		{
			if (val != null)
			{
				storageId = new StorageID(val.getProviderId(), val.getSegment());
			}
			return this;
		}

		public Builder projectName(String val)
		{
			projectName = val;
			return this;
		}

		public ContextTranslationQuery build()
		{
			return new ContextTranslationQuery(this);
		}
	}
}
