/*
 * Fixed switches that tell a collection run what to gather: model or interface strings,
 * sub-resources, child objects, empty values, the computed-value mode and the languages. Two
 * concurrent holders, an error list and a filter-parameter map, stay mutable during the run.
 * Instances come from the constructor or from Builder, and Builder's build step also decides
 * whether caching is allowed.
 */
package com.e1c.langtool.collector;

import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Translation collection parameters.
 * 
 */
public class CollectingParameters implements ICollectingParameters
{

	private final boolean collectModel;
	private final boolean collectInterface;
	private final boolean collectSubResources;
	private final CollectModelType collectModelType;
	private final Set<TranslateLanguage> languages;
	private final boolean collectEmptyValue;
	private final boolean collectChildObjects;
	private final boolean continueAfterFirstError;

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * A copy-on-write list, so errors can be added from several threads while others iterate; each
	 * add copies the list.
	 */
	private final Collection<Exception> errors = Lists.newCopyOnWriteArrayList();

	/**
	 * A concurrent map that rejects null keys and values, so a null entry in the builder's map
	 * makes build fail in putAll.
	 */
	private final Map<String, Object> filterParameters = Maps.newConcurrentMap();

	private final boolean useCache;

	public CollectingParameters(boolean collectChildObjects, boolean collectModel, boolean collectInterface,
    	boolean collectSubResources, CollectModelType collectModelType, boolean collectEmptyValue,
    	Set<TranslateLanguage> languages, boolean continueAfterFirstError, boolean useCache)
	{
		super();

		this.collectChildObjects = collectChildObjects;
		this.collectModel = collectModel;
		this.collectInterface = collectInterface;
		this.collectSubResources = collectSubResources;

		this.collectModelType = collectModelType;

		this.collectEmptyValue = collectEmptyValue;

		// A null set becomes an empty immutable set, so getLanguages never returns null. A
		// non-null set is kept by reference, not copied.
		if (languages == null)
		{
			this.languages = ImmutableSet.of();
		}
		else
		{

			this.languages = languages;
		}
		this.continueAfterFirstError = continueAfterFirstError;
		this.useCache = useCache;
	}

	@Override
	public boolean isCollectChildObjects()
	{
		return collectChildObjects;
	}

	@Override
	public boolean isCollectModelStrings()
	{
		return collectModel;
	}

	@Override
	public boolean isCollectInterfaceStrings()
	{
		return collectInterface;
	}

	@Override
	public CollectModelType getCollectModelType()
	{
		return collectModelType;
	}

	@Override
	public boolean isCollectSubResources()
	{
		return collectSubResources;
	}

	@Override
	public Set<TranslateLanguage> getLanguages()
	{
		return languages;
	}

	@Override
	public boolean isCollectEmptyValue()
	{
		return collectEmptyValue;
	}

	@Override
	public boolean isContinueAfterFirstError()
	{
		return continueAfterFirstError;
	}

	@Override
	public Collection<Exception> getErrors()
	{
		return errors;
	}

	@Override
	public Map<String, Object> getFilterParameters()
	{
		return filterParameters;
	}

	public static class Builder
	{

		private boolean collectModel;
		private boolean collectInterface;
		private boolean collectSubResources;
		/**
		 * Starts as NONE; only collectComputedStrings or setCollectModelType change it.
		 */
		private CollectModelType collectModelType = CollectModelType.NONE;

		private Set<TranslateLanguage> languages;
		private boolean collectEmptyValue;
		private boolean collectChildObjects;
		private boolean continueAfterFirstError;
		private Map<String, ? extends Object> filterParameters;
		private boolean useCache;

		/**
		 * Caching is on only when enableCache was called, child objects are collected and empty
		 * values are not. For example, enableCache().collectChildObjects().collectEmptyValue()
		 * still builds parameters whose useCache() is false.
		 */
		public CollectingParameters build()
		{
			var parameters = new CollectingParameters(collectChildObjects, collectModel, collectInterface,
			    collectSubResources, collectModelType, collectEmptyValue, languages, continueAfterFirstError,
			    useCache && collectChildObjects && !collectEmptyValue);
			// Entries are copied into the built object's own map, so later changes to the
			// builder's map do not reach it; a null or empty map is skipped.
			if (filterParameters != null && !filterParameters.isEmpty())
			{
				parameters.filterParameters.putAll(filterParameters);
			}
			return parameters;
		}

		public Builder collectModel()
		{
			this.collectModel = true;
			return this;
		}

		public Builder collectInterface()
		{
			this.collectInterface = true;
			return this;
		}

		public Builder collectSubResources()
		{
			this.collectSubResources = true;
			return this;
		}

		/**
		 * Sets ANY, which accepts computed, unknown-method and tag values alike.
		 */
		public Builder collectComputedStrings()
		{
			this.collectModelType = CollectModelType.ANY;
			return this;
		}

		public Builder collectEmptyValue()
		{
			this.collectEmptyValue = true;
			return this;
		}

		public Builder collectChildObjects()
		{
			this.collectChildObjects = true;
			return this;
		}

		public Builder continueAfterFirstError()
		{
			this.continueAfterFirstError = true;
			return this;
		}

		/**
		 * Creates the set lazily so callers can add languages to it directly. build passes this
		 * same set, not a copy.
		 */
		public Set<TranslateLanguage> getLanguages()
		{
			if (languages == null)
			{
				languages = new HashSet<>();
			}
			return languages;
		}

		/**
		 * Passing null here makes the built parameters use an empty set.
		 */
		public Builder setLanguages(Set<TranslateLanguage> languages)
		{
			this.languages = languages;
			return this;
		}

		public Builder setFilterParameters(Map<String, ? extends Object> filterParameters)
		{
			this.filterParameters = filterParameters;
			return this;
		}

		/**
		 * This only requests caching; build also requires collectChildObjects and no
		 * collectEmptyValue.
		 */
		public Builder enableCache()
		{
			this.useCache = true;
			return this;
		}

		public Builder disableCache()
		{
			this.useCache = false;
			return this;
		}

		/**
		 * Null becomes NONE, so the builder never passes a null mode.
		 */
		public Builder setCollectModelType(CollectModelType modelType)
		{
			if (modelType == null)
			{
				modelType = CollectModelType.NONE;
			}
			this.collectModelType = modelType;
			return this;
		}
	}

	/**
	 * Through Builder this flag is already combined with the child-object and empty-value
	 * switches; a direct constructor call keeps the flag as passed.
	 */
	@Override
	public boolean useCache()
	{
		return useCache;
	}

}
