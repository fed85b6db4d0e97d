/*
 * Collects translatable feature values from workspace files by running collectors made by
 * registered factories, either directly or through a per-file cache. Project-wide methods walk
 * every resource and submit one executor task per file, sharing a monitor wrapper that forwards
 * only cancellation. Per file, collectFileInternal resolves the translation source and picks the
 * cached or direct path, while forEachCollected builds collectors and runs them, routing each raw
 * value through filter participants. Cached lists are computed with filter-free, broadened
 * parameters and then filtered on each call, so one cache entry can serve differing filter
 * settings.
 */
package com.e1c.langtool.internal.collector;

import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.collector.CollectingException;
import com.e1c.langtool.collector.CollectingFilterParticipant;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureCollectorFactory;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.FeatureValueCollector;
import com.e1c.langtool.collector.ICollectingCacheManager;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.collector.IFeatureValueCollectingService;
import com.e1c.langtool.ignore.IgnoreTranslationCheckingService;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

@SuppressWarnings("nls")
public class FeatureValueCollectingService implements IFeatureValueCollectingService {

    private static final String EXTENSION_POINT_ID = "com.e1c.langtool.featureCollectorFactories"; //$NON-NLS-1$

    private static final String ATT_CLASS = "class"; //$NON-NLS-1$

    @Inject
    private CollectingServiceRegistry registry;

    @Inject
    private ICollectingCacheManager cacheManager;

    @Inject
    private IgnoreTranslationCheckingService ignoreService;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCollector(Object source) {
        // A TranslationSource is unwrapped so factories test its source object, the same object
        // createCollectors hands them; other inputs are tested as given.
        Object obj = source instanceof TranslationSource ? ((TranslationSource)source).getSourceObject() : source;
        for (FeatureCollectorFactory featureCollectorFactory : registry.allFactories()) {
            if (featureCollectorFactory.isSupport(obj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<FeatureValueCollector> createCollectors(TranslationSource source, ICollectingParameters parameters,
        BiConsumer<Object, FeatureValue> addAction) {
        // A NullProgressMonitor never reports cancellation, so only the project, ignore and filter
        // checks can stop collection here.
        return createCollectors(source, parameters, addAction, new NullProgressMonitor());
    }

    public Set<FeatureValueCollector> createCollectors(TranslationSource source, ICollectingParameters parameters,
        BiConsumer<Object, FeatureValue> addAction, IProgressMonitor monitor) {
        // The linked set keeps factory order and drops a collector returned twice; every early
        // return below yields it empty.
        Set<FeatureValueCollector> allCollectors = Sets.newLinkedHashSet();
        if (monitor.isCanceled() || source.getProject() == null
            || ignoreService.ignoreTranslation(source.getProject(), source, monitor)) {
            return allCollectors;
        }

        // Every filter participant must agree; one refusal or a cancel returns the empty set
        // before any factory is asked.
        for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
            if (monitor.isCanceled() || !filter.canCollect(source, parameters.getFilterParameters(), monitor)) {
                return allCollectors;
            }
        }

        for (FeatureCollectorFactory featureCollectorFactory : registry.allFactories()) {
            if (!featureCollectorFactory.isSupport(source.getSourceObject())) {
                continue;
            }
            if (monitor.isCanceled()) {
                return allCollectors;
            }
            Set<FeatureValueCollector> collectors = featureCollectorFactory.createCollectors(source.getSourceObject(),
                parameters, addAction);
            // A factory may return null or an empty set for a supported object; both add nothing.
            if (collectors != null && !collectors.isEmpty()) {
                allCollectors.addAll(collectors);
            }
        }
        return allCollectors;
    }

    /**
     * Instantiates the class attribute of each contribution to the extension point; a contribution
     * that fails with CoreException is logged and left out, so the list may be shorter than the
     * contributions. Locking on the class object serializes concurrent loads.
     */
    static List<FeatureCollectorFactory> loadDeprecatedFactories() {
        synchronized (FeatureValueCollectingService.class) {
            List<FeatureCollectorFactory> allFactories = Lists.newLinkedList();
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            final IConfigurationElement[] configElements = registry
                .getConfigurationElementsFor(EXTENSION_POINT_ID);
            for (final IConfigurationElement configElement : configElements) {
                try {
                    final FeatureCollectorFactory e = (FeatureCollectorFactory)configElement
                        .createExecutableExtension(ATT_CLASS);
                    allFactories.add(e);
                } catch (final CoreException e) {
                    CorePlugin.logError(e);
                }
            }
            return allFactories;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectAll(IProject project, ICollectingParameters parameters, Consumer<FeatureValue> action,
        ExecutorService executorService,
        IProgressMonitor monitor) {
        // Project walks need both child objects and sub-resources enabled; otherwise nothing is
        // collected and no task is submitted.
        if (!parameters.isCollectChildObjects() || !parameters.isCollectSubResources()) {
            return;
        }
        // The cache is turned off when the caller disables it or any single filter participant
        // refuses it, e.g. three filters with one refusing give disableCache true.
        boolean disableCache = !parameters.useCache();
        for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
            disableCache |= !filter.canUseCollectingCache(parameters.getFilterParameters());
        }
        // fileParameters keep the caller's filters for per-call filtering; cacheParameters drop
        // them and broaden what is collected so a cache entry does not depend on them.
        ICollectingParameters fileParameters = new FileCollectingParameters(parameters, !disableCache, false);
        ICollectingParameters cacheParameters = new FileCollectingParameters(parameters, !disableCache, true);
        // Executor tasks get this wrapper so they observe the caller's cancellation without
        // reporting progress to the caller's monitor.
        IProgressMonitor subMonitor = new NullProgressMonitor() {

            @Override
            public boolean isCanceled() {
                return monitor.isCanceled();
            }
        };
        try {
            // Returning false on cancel stops the visitor from entering that resource's children;
            // files are submitted but not awaited, so the method returns while tasks may still run
            // and call action from executor threads.
            project.accept(r -> {
                if (monitor.isCanceled()) {
                    return false;
                }
                if (r instanceof IFile) {
                    // Each file becomes a separate task sharing fileParameters, cacheParameters
                    // and subMonitor.
                    executorService.submit(() -> {
                        collectFileInternal((IFile)r, fileParameters, cacheParameters, action, subMonitor);
                    });
                    return true;
                }
                return true;
            });
        } catch (CoreException e) {
            CorePlugin.logError(e);
        }
    }

    @Override
    public void collectAllByFile(IProject project, ICollectingParameters parameters,
        BiConsumer<IFile, Collection<FeatureValue>> action, ExecutorService executorService, IProgressMonitor monitor) {
        // Same preconditions and cache decision as collectAll; the difference is that values are
        // batched per file.
        if (!parameters.isCollectChildObjects() || !parameters.isCollectSubResources()) {
            return;
        }
        boolean disableCache = !parameters.useCache();
        for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
            disableCache |= !filter.canUseCollectingCache(parameters.getFilterParameters());
        }
        ICollectingParameters fileParameters = new FileCollectingParameters(parameters, !disableCache, false);
        ICollectingParameters cacheParameters = new FileCollectingParameters(parameters, !disableCache, true);

        IProgressMonitor subMonitor = new NullProgressMonitor() {

            @Override
            public boolean isCanceled() {
                return monitor.isCanceled();
            }
        };
        try {
            project.accept(r -> {
                if (monitor.isCanceled()) {
                    return false;
                }
                if (r instanceof IFile) {
                    executorService.submit(() -> {
                        // Each task buffers its own file's values and hands them over in one call,
                        // with an empty list when the file is skipped, ignored or canceled.
                        List<FeatureValue> result = new ArrayList<>();
                        Consumer<FeatureValue> fileAction = fv -> result.add(fv);
                        collectFileInternal((IFile)r, fileParameters, cacheParameters, fileAction, subMonitor);
                        action.accept((IFile)r, result);
                    });
                    return true;
                }
                return true;
            });
        } catch (CoreException e) {
            CorePlugin.logError(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectFile(IFile file, ICollectingParameters parameters, Consumer<FeatureValue> action,
        IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            return;
        }
        // Filter participants here only shape cacheParameters; the caller's own parameters go in
        // as file parameters, so their useCache decides whether the cache is used.
        boolean disableCache = !parameters.useCache();
        for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
            disableCache |= !filter.canUseCollectingCache(parameters.getFilterParameters());
        }
        ICollectingParameters cacheParameters = new FileCollectingParameters(parameters, !disableCache, true);
        collectFileInternal(file, parameters, cacheParameters, action, monitor);
    }

    @Override
    public void forEachCollected(TranslationSource source, ICollectingParameters parameters, IProgressMonitor monitor,
        BiConsumer<Object, FeatureValue> action) {
        if (monitor.isCanceled()) {
            return;
        }
        // Each raw value reaches action only if every filter participant's needCollectRaw accepts
        // it; the first refusal or a cancel drops that value.
        Set<FeatureValueCollector> allCollectors = createCollectors(source, parameters, (sourceObject, value) -> {
            for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
                if (monitor.isCanceled()) {
                    return;
                }
                if (!filter.needCollectRaw(source, sourceObject, value, parameters.getFilterParameters(), monitor)) {
                    return;
                }
            }
            action.accept(sourceObject, value);
        }, monitor);

        // One tick per collector, so with four collectors each finished process call advances a
        // quarter of the work.
        SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.FeatureValueCollectingService_Collecting_translating_features,
            allCollectors.size());
        for (Iterator<FeatureValueCollector> iterator = allCollectors.iterator(); iterator.hasNext();) {
            if (monitor.isCanceled()) {
                return;
            }
            FeatureValueCollector collector = iterator.next();
            if (collector != null) {
                try {
                    collector.process(subMonitor.newChild(1));
                } catch (CollectingException e) {
                    // With continuation allowed the error is recorded and later collectors still
                    // run; otherwise it propagates and stops the loop.
                    if (parameters.isContinueAfterFirstError()) {
                        parameters.getErrors().add(e);
                    } else {
                        // CollectingException is thrown without a throws clause, so it reaches the
                        // caller as an unchecked exception.
                        throw e;
                    }
                } catch (Exception e) {
                    // Any other exception is wrapped with the source, logged, and then handled
                    // like a collecting error.
                    CollectingException wrapped = new CollectingException(source, e, true, true);
                    CorePlugin.logError(wrapped);
                    if (parameters.isContinueAfterFirstError()) {
                        parameters.getErrors().add(wrapped);
                    } else {
                        throw wrapped;
                    }
                }
            }
        }
        subMonitor.done();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectAll(IProject project, ICollectingParameters parameters, BiConsumer<Object, FeatureValue> action,
        ExecutorService executorService, IProgressMonitor monitor) {
        // Unlike the other project walks, this one uses no cache and passes the caller's
        // parameters unchanged, so the action also receives the source object of each value.
        if (!parameters.isCollectChildObjects() || !parameters.isCollectSubResources()) {
            return;
        }
        IProgressMonitor subMonitor = new NullProgressMonitor() {

            @Override
            public boolean isCanceled() {
                return monitor.isCanceled();
            }
        };
        try {
            project.accept(r -> {
                if (monitor.isCanceled()) {
                    return false;
                }
                if (r instanceof IFile) {
                    executorService.submit(() -> {
                        IFile file = (IFile)r;
                        TranslationSource source = TranslationUtils.getTranslationSource(file);
                        // Files without a translation source or ignored for their project are
                        // skipped; an exception from forEachCollected ends only this file's task.
                        if (source == null
                            || ignoreService.ignoreTranslation(file.getProject(), source, monitor)) {
                            return;
                        }
                        forEachCollected(source,
                            parameters, subMonitor, action);
                    });
                    return true;
                }
                return true;
            });
        } catch (CoreException e) {
            CorePlugin.logError(e);
        }
    }

    /**
     * Shared entry for one file: cancellation and ignore checks come first, then
     * parameters.useCache picks the cached path or a direct run whose exceptions are logged
     * instead of propagated.
     */
    private void collectFileInternal(IFile file, ICollectingParameters parameters,
        ICollectingParameters cacheParameters, Consumer<FeatureValue> action, IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            return;
        }
        TranslationSource source = TranslationUtils.getTranslationSource(file);
        if (source == null || ignoreService.ignoreTranslation(file.getProject(), source, monitor)) {
            return;
        }
        if (parameters.useCache()) {
            collectFileWithCache(file, source, parameters, cacheParameters, action, monitor);
        } else {
            try {
                forEachCollected(source, parameters, monitor, (sourceObject, value) -> action.accept(value));
            } catch (Exception e) {
                CorePlugin.logError(e);
            }
        }
    }

    private void collectFileWithCache(IFile file, TranslationSource source, ICollectingParameters parameters,
        ICollectingParameters cacheParameters, Consumer<FeatureValue> action, IProgressMonitor monitor) {
        // Filters are checked with the caller's real filter parameters before touching the cache,
        // since the cached collection itself is built without them.
        for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
            if (monitor.isCanceled() || !filter.canCollect(source, parameters.getFilterParameters(), monitor)) {
                return;
            }
        }
        // Interface-only requests use a separate cache entry; any request involving model strings
        // uses the all-types entry and filters it afterward.
        if (parameters.isCollectInterfaceStrings() && !parameters.isCollectModelStrings()) {
            collectFileWithCacheInterfaceOnly(file, source, parameters, cacheParameters, action, monitor);
        } else {
            collectFileWithCacheAllTypes(file, source, parameters, cacheParameters, action, monitor);
        }
    }

    private void collectFileWithCacheInterfaceOnly(IFile file, TranslationSource source,
        ICollectingParameters parameters,
        ICollectingParameters cacheParameters,
        Consumer<FeatureValue> action, IProgressMonitor monitor) {
        // Cached values are unfiltered, so each is checked against every filter participant's
        // needCollect for this call before reaching action.
        Consumer<FeatureValue> filteringAction = value -> {
            for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
                if (monitor.isCanceled()) {
                    return;
                }
                if (!filter.needCollect(source, value, parameters.getFilterParameters(), monitor)) {
                    return;
                }
            }
            action.accept(value);
        };
        // The compute function runs forEachCollected with cacheParameters and keeps values not
        // ignored for the project; on an exception or a cancel it returns null rather than a
        // partial list.
        Collection<FeatureValue> cache = cacheManager.computeIfAbsentInterface(file, f -> {
            Collection<FeatureValue> result = new ArrayList<>();
            try {
                forEachCollected(source, cacheParameters, monitor, (sourceObject, value) -> {
                    if (!ignoreService.ignoreTranslation(file.getProject(), value, monitor)) {
                        result.add(value);
                    }
                });
            } catch (Exception e) {
                CorePlugin.logError(e);
                return null;
            }
            if (monitor.isCanceled()) {
                return null;
            }
            return result;
        });
        // A null result or a cancel delivers nothing; otherwise the whole cached collection is
        // replayed through the filters.
        if (!monitor.isCanceled() && cache != null) {
            cache.forEach(filteringAction);
        }
    }

    private void collectFileWithCacheAllTypes(IFile file, TranslationSource source, ICollectingParameters parameters,
        ICollectingParameters cacheParameters,
        Consumer<FeatureValue> action, IProgressMonitor monitor) {
        Consumer<FeatureValue> filteringAction = value -> {
            // The all-types cache may hold interface strings and every model type, so each value
            // is first checked against what this call asked for.
            boolean isInterface = value.getContextKey().getFeatureSettings().isInterface();
            if (notCollectInterfaceOrNotValidModelValue(parameters, value, isInterface)) {
                return;
            }
            for (CollectingFilterParticipant filter : registry.allFilterParticipants()) {
                if (monitor.isCanceled()) {
                    return;
                }
                if (!filter.needCollect(source, value, parameters.getFilterParameters(), monitor)) {
                    return;
                }
            }
            action.accept(value);
        };
        // Same compute rules as the interface-only path, but stored through computeIfAbsent
        // instead of computeIfAbsentInterface.
        Collection<FeatureValue> cache = cacheManager.computeIfAbsent(file, f -> {
            Collection<FeatureValue> result = new ArrayList<>();
            try {
                forEachCollected(source, cacheParameters, monitor, (sourceObject, value) -> {
                    if (!ignoreService.ignoreTranslation(file.getProject(), value, monitor)) {
                        result.add(value);
                    }
                });
            } catch (Exception e) {
                CorePlugin.logError(e);
                return null;
            }
            if (monitor.isCanceled()) {
                return null;
            }
            return result;
        });
        if (!monitor.isCanceled() && cache != null) {
            cache.forEach(filteringAction);
        }
    }

    /**
     * True means drop: an interface value when interface strings are off, or a non-interface value
     * that TranslationUtils rejects for the requested model type given its computed, unknown and
     * tag flags. With interface strings on, an interface value always passes this check.
     */
    private boolean notCollectInterfaceOrNotValidModelValue(ICollectingParameters parameters, FeatureValue value,
        boolean isInterface) {
        return !parameters.isCollectInterfaceStrings() && isInterface
            || (!isInterface && !TranslationUtils.isValidValueForCollectModelType(value.isComputedValue(),
                value.isUnknown(), value.isTag(),
                parameters.getCollectModelType()));
    }

    /**
     * Per-file view of the caller's parameters: most calls delegate to root, while useCache comes
     * from the constructor and forCache switches to the broadened, filter-free settings used to
     * fill the cache.
     */
    private final class FileCollectingParameters implements ICollectingParameters {

        private final ICollectingParameters root;
        private final boolean useCache;
        private final boolean forCache;

        public FileCollectingParameters(ICollectingParameters root, boolean useCache, boolean forCache) {
            super();
            this.root = root;
            this.useCache = useCache;
            this.forCache = forCache;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCollectChildObjects() {
            return root.isCollectChildObjects();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCollectModelStrings() {
            return root.isCollectModelStrings();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCollectInterfaceStrings() {
            // When filling the cache with model strings on, interface strings are forced on too,
            // so the all-types entry also covers later calls that want them.
            if (forCache && isCollectModelStrings()) {
                return true;
            }
            return root.isCollectInterfaceStrings();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CollectModelType getCollectModelType() {
            // Likewise ANY keeps every model value in the cache; collectFileWithCacheAllTypes
            // narrows to the caller's model type when replaying.
            if (forCache && isCollectModelStrings()) {
                return CollectModelType.ANY;
            }
            return root.getCollectModelType();
        }

        /**
         * {@inheritDoc}
         * <p>
         * For collecting per file false always.
         * </p>
         */
        @Override
        public boolean isCollectSubResources() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<TranslateLanguage> getLanguages() {
            return root.getLanguages();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCollectEmptyValue() {
            return root.isCollectEmptyValue();
        }

        /**
         * {@inheritDoc}
         * <p>
         * Always continues, as collecting is done per resource.
         * </p>
         */
        @Override
        public boolean isContinueAfterFirstError() {
            // So forEachCollected records each file's collecting errors in the root's error
            // collection instead of throwing them out of the task.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<Exception> getErrors() {
            // Delegates to root, so all file tasks created from one call add to the same
            // collection.
            return root.getErrors();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, Object> getFilterParameters() {
            // Filter participants consulted while filling the cache get an empty map, keeping the
            // cached content independent of any caller's filter settings.
            if (forCache) {
                return Collections.emptyMap();
            }
            return root.getFilterParameters();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean useCache() {
            // The value computed from the caller's flag and every filter participant's consent,
            // not root's own useCache.
            return useCache;
        }

    }

}
