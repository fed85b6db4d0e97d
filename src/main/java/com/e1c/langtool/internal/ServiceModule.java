/*
 * Declares the Guice bindings from the plug-in's service interfaces to their internal
 * implementations. Most bindings are singleton-scoped, so one injector shares one instance per
 * service. The translation cache is set up so that two interfaces resolve to one object, and the
 * name processor is left unscoped.
 */
package com.e1c.langtool.internal;

import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.ICollectingCacheManager;
import com.e1c.langtool.collector.IFeatureValueCollectingService;
import com.e1c.langtool.external.IExternalTranslationManager;
import com.e1c.langtool.external.INameProcessor;
import com.e1c.langtool.external.ITranslationProviderRegistry;
import com.e1c.langtool.external.cache.ITranslationCacheManager;
import com.e1c.langtool.ignore.IgnoreTranslationCheckingService;
import com.e1c.langtool.internal.collector.CollectingCacheManager;
import com.e1c.langtool.internal.collector.CollectingServiceRegistryImpl;
import com.e1c.langtool.internal.collector.FeatureValueCollectingService;
import com.e1c.langtool.internal.external.CamelCaseNameProcessor;
import com.e1c.langtool.internal.external.ExternalTranslationManager;
import com.e1c.langtool.internal.external.TranslationProviderRegistry;
import com.e1c.langtool.internal.external.cache.SharedTranslationCache;
import com.e1c.langtool.internal.ignore.IgnoreCheckingService;
import com.e1c.langtool.internal.platform.TranslateProjectFactoryService;
import com.e1c.langtool.internal.platform.TranslatedProjectManager;
import com.e1c.langtool.internal.platform.TranslatingProjectManager;
import com.e1c.langtool.internal.settings.ValidatorRegistryImpl;
import com.e1c.langtool.internal.storage.StorageSettingsManager;
import com.e1c.langtool.internal.storage.TranslationStorageManager;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.settings.ValidatorRegistry;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds all services to its implementations
 */
public class ServiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Adding in(Singleton.class) to a linked binding scopes the interface key, so every
        // injection of ITranslationStorageManager from one injector yields the same
        // TranslationStorageManager.
        bind(ITranslationStorageManager.class).to(TranslationStorageManager.class).in(Singleton.class);
        bind(IStorageSettingsManager.class).to(StorageSettingsManager.class).in(Singleton.class);
        bind(IFeatureValueCollectingService.class).to(FeatureValueCollectingService.class).in(Singleton.class);
        bind(ValidatorRegistry.class).to(ValidatorRegistryImpl.class).in(Singleton.class);
        bind(IgnoreTranslationCheckingService.class).to(IgnoreCheckingService.class).in(Singleton.class);
        bind(ITranslatingProjectManager.class).to(TranslatingProjectManager.class).in(Singleton.class);
        bind(ITranslatedProjectManager.class).to(TranslatedProjectManager.class).in(Singleton.class);
        bind(CollectingServiceRegistry.class).to(CollectingServiceRegistryImpl.class).in(Singleton.class);
        bind(ICollectingCacheManager.class).to(CollectingCacheManager.class).in(Singleton.class);
        // Untargeted binding: the concrete class is injected directly and scoped as a singleton,
        // with no interface key.
        bind(TranslateProjectFactoryService.class).in(Singleton.class);

        //External translation services
        bind(ITranslationProviderRegistry.class).to(TranslationProviderRegistry.class).in(Singleton.class);
        // The concrete class is made a singleton here, and the two linked bindings below carry no
        // scope of their own, so they delegate to this key and both ITranslationCache and
        // ITranslationCacheManager resolve to the same shared instance.
        bind(SharedTranslationCache.class).in(Singleton.class);
        bind(ITranslationCacheManager.ITranslationCache.class).to(SharedTranslationCache.class);
        bind(ITranslationCacheManager.class).to(SharedTranslationCache.class);
        // Unscoped, so every injection point receives a new CamelCaseNameProcessor.
        bind(INameProcessor.class).to(CamelCaseNameProcessor.class);
        bind(IExternalTranslationManager.class).to(ExternalTranslationManager.class).in(Singleton.class);
    }

}
