package com.e1c.langtool.external;

/**
 * An immutable class representing the attributes of the external translation provider
 * <p>
 * The instances of this class are constructed using the {@code ExternalTranslationProviderAttrs.Builder} class
 * </p>
 */
public class ExternalTranslationProviderAttrs {
	
	private final String id;
	private final String name;
	private final int order;
	private final boolean cacheable;
	private final boolean textProcessable;
	private final IExternalTranslationProvider provider;
	
	/**
	 * All fields are final and copied from the builder, so later builder calls do not change a
	 * built instance.
	 */
	private ExternalTranslationProviderAttrs(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.order = builder.order;
		this.cacheable = builder.cacheable;
		this.provider = builder.provider;
		this.textProcessable = builder.textProcessable;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}
	
	/**
	 * @return the cacheable
	 */
	public boolean isCacheable() {
		return cacheable;
	}
	
	/**
	 * @return {@code true} if provider supports processable text
	 */
	public boolean isTextProcessable() {
		return textProcessable;
	}
	
	/**
	 * @return the provider
	 */
	public IExternalTranslationProvider getProvider() {
		return provider;
	}
	
	/**
	 * Builder that can create an instance of {@code ExternalTranslationProviderAttrs}
	 */
	public static class Builder {
		
		private final String id;
		private final String name;
		/**
		 * -1 means no order was set. Cacheable and text-processable default to true unless the
		 * builder sets them.
		 */
		private int order = -1;
		private boolean cacheable = true;
		private boolean textProcessable = true;
		private final IExternalTranslationProvider provider;
		
		/**
		 * Builder for {@link ExternalTranslationProviderAttrs}
		 * 
		 * @param id
		 *            the id
		 * @param name
		 *            the name
		 * @param provider
		 *            the provider
		 */
		public Builder(String id, String name, IExternalTranslationProvider provider) {
			// The values are stored as given, without null checks.
			this.id = id;
			this.name = name;
			this.provider = provider;
		}
		
		/**
		 * Set the order
		 * 
		 * @param order
		 *            the order
		 * @return {@code Builder}
		 */
		public Builder order(int order) {
			// Any negative order is normalized to -1, so order(-5) and order(-1) give the same
			// result.
			if (order < 0) {
				order = -1;
			}
			this.order = order;
			return this;
		}
		
		/**
		 * Set the cacheable attribute
		 * 
		 * @param cacheable
		 *            the cacheable attribute
		 * @return {@code Builder}
		 */
		public Builder cacheable(boolean cacheable) {
			this.cacheable = cacheable;
			return this;
		}
		
		/**
		 * Whether the translation provider supports processable text
		 * 
		 * @param value
		 *            the value
		 * @return {@code Builder}
		 */
		public Builder textProcessable(boolean value) {
			this.textProcessable = value;
			return this;
		}
		
		/**
		 * Build {@link ExternalTranslationProviderAttrs}
		 * 
		 * @return {@link ExternalTranslationProviderAttrs}
		 */
		public ExternalTranslationProviderAttrs build() {
			// Each call creates a new instance, and the builder can be reused for further builds.
			return new ExternalTranslationProviderAttrs(this);
		}
	}
	
}
