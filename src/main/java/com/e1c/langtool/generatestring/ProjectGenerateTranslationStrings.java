/*
 * Collects translatable strings from a project into a temporary-file-backed collection, fills in
 * missing translations, and writes them to a chosen translation storage. The flow is
 * collectStrings, then fillUpCollectedValues, then saveCollectedStrings; collectAndSaveStrings
 * runs them in that order. Fill-up hands each resource bucket to a fixed thread pool, whose
 * workers edit and remove collected values. Errors from every stage go into one synchronized list.
 * canProcess reads that list to stop early unless continue-after-first-error is set. checkSettings
 * must pass before collecting or saving.
 */
package com.e1c.langtool.generatestring;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.collector.CollectingFilterParticipant;
import com.e1c.langtool.collector.CollectingParameters;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.collector.IFeatureValueCollectingService;
import com.e1c.langtool.collector.ProjectMultiThreadCollectingOperation;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.external.IExternalTranslationManager;
import com.e1c.langtool.external.InvalidLanguagesException;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslationOption;
import com.e1c.langtool.query.ContextTranslationQuery;
import com.e1c.langtool.query.IContextTranslationQuery;
import com.e1c.langtool.settings.FeatureValueValidator;
import com.e1c.langtool.settings.ValidatorRegistry;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.ModelValueAlreadyInUseException;
import com.e1c.langtool.storage.StorageID;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The main class for generating translation strings in project.
 *
 * Note: Handle collected values with care as this usually is very big collection that created using temporary
 * files.
 * Collected values map can be cleaned by disposing of return value of {@link #getCollectedValues()} or
 * {@link #dispose()} of this class.
 *
 */
public class ProjectGenerateTranslationStrings implements TranslationStringsGenerator {

	@Inject
	protected ITranslationStorageManager storageManager;
	@Inject
	protected IFeatureValueCollectingService collectingService;
	@Inject
	private IExternalTranslationManager translationManager;
	@Inject
	private CollectingServiceRegistry collectingServiceRegistry;
	@Inject
	private ValidatorRegistry registry;

	/**
	 * Raw user switches; the effective answers come from isCollectModelStrings and
	 * isCollectInterfaceStrings, which also look at the language list.
	 */
	private boolean collectModelStrings = true;
	private boolean collectInterfaceStrings = true;
	private ICollectingParameters.CollectModelType collectModelType = ICollectingParameters.CollectModelType.NONE;
	private List<TranslateLanguage> languages = Lists.newArrayList();
	private StorageID storageId;
	private FillUpType fillUpType = FillUpType.NOT_FILLUP;
	private boolean checkTranslationsInAnyAvailableStorage = false;
	/**
	 * Volatile so the double-checked lazy creation in getCollectedValues publishes a fully built
	 * collection to worker threads; dispose resets it to null.
	 */
	private volatile TempFileFeatureCollection tempValuesStorage = null;
	private ITranslatingProject translatingProject;
	private String translationProviderId;
	/**
	 * Shared by the caller and the pool workers; canProcess treats any entry as a stop signal
	 * unless continueAfterFirstError is set.
	 */
	private List<Exception> errors = Collections.synchronizedList(Lists.newArrayList());
	private boolean continueAfterFirstError = false;
	protected Map<String, ? extends Object> filterParameters = Collections.emptyMap();
	private IProjectTranslationReader projectTranslationReader;
	private boolean useCache = true;

	@Override
	public List<TranslateLanguage> getLanguages() {
		return languages;
	}

	@Override
	public void setLanguages(List<TranslateLanguage> languages) {
		this.languages = languages;
		// Once no language has the MODEL_AND_INTERFACE option, the raw model flag is switched off
		// for good. Adding such a language later does not switch it back on; only an explicit
		// setCollectModelStrings(true) does.
		if (collectModelStrings && !isCollectModelStrings()) {
			setCollectModelStrings(isCollectModelStrings());
		}
	}

	@Override
	public void addLanguage(TranslateLanguage language) {
		if (!languages.contains(language)) {
			languages.add(language);
		}

		if (collectModelStrings && !isCollectModelStrings()) {
			setCollectModelStrings(isCollectModelStrings());
		}
	}

	@Override
	public void removeLanguage(TranslateLanguage language) {
		if (languages.contains(language)) {
			languages.remove(language);
		}
		if (collectModelStrings && !isCollectModelStrings()) {
			setCollectModelStrings(isCollectModelStrings());
		}
	}

	@Override
	public synchronized IProject getProject() {
		return getTranslatingProject().getProject();
	}

	@Override
	public boolean isCollectModelStrings() {
		// Model strings are collected only if the flag is on and at least one language asks for
		// MODEL_AND_INTERFACE. With languages whose options are all something else, this returns
		// false even when the flag is true.
		if (collectModelStrings && languages
				.stream()
				.anyMatch(l -> l.getOption().equals(TranslationOption.MODEL_AND_INTERFACE))) {
			return true;
		}
		return false;
	}

	@Override
	public void setCollectModelStrings(boolean collectModelStrings) {
		this.collectModelStrings = collectModelStrings;
	}

	@Override
	public boolean isCollectInterfaceStrings() {
		// An empty language list disables interface collection regardless of the flag.
		if (collectInterfaceStrings && !languages.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public void setCollectInterfaceStrings(boolean collectInterfaceStrings) {
		this.collectInterfaceStrings = collectInterfaceStrings;
	}

	@Override
	public ICollectingParameters.CollectModelType getCollectModelType() {
		return collectModelType;
	}

	@Override
	public void setCollectModelType(ICollectingParameters.CollectModelType collectModelType) {
		this.collectModelType = collectModelType;
	}

	@Override
	public synchronized StorageID getStorageId() {
		return storageId;
	}

	@Override
	public synchronized void setStorageId(StorageID storageId) {
		this.storageId = storageId;
	}

	@Override
	public FillUpType getFillUpType() {
		return fillUpType;
	}

	@Override
	public void setFillUpType(FillUpType fillUpType) {
		this.fillUpType = fillUpType;
	}

	@Override
	public boolean isCheckTranslationsInAnyAvailableStorage() {
		return checkTranslationsInAnyAvailableStorage;
	}

	@Override
	public void setCheckTranslationsInAnyAvailableStorage(boolean checkTranslationsInAnyAvailableStorage) {
		this.checkTranslationsInAnyAvailableStorage = checkTranslationsInAnyAvailableStorage;
	}

	@Override
	public void setTranslationProviderId(String providerId) {
		translationProviderId = providerId;
	}

	/**
	 * Returns id of translation provider.
	 *
	 * @return the id of translation provider, may be {@code null}.
	 */
	@Override
	public String getTranslationProviderId() {
		return translationProviderId;
	}

	@Override
	public ITranslatingProject getTranslatingProject() {
		return translatingProject;
	}

	@Override
	public void setTranslatingProject(ITranslatingProject translatingProject) {
		this.translatingProject = translatingProject;
	}

	@Override
	public TempFileFeatureCollection getCollectedValues() {
		// Double-checked lazy init: the unlocked read skips locking once the collection exists,
		// and the second check inside the lock stops two threads from each creating one.
		if (tempValuesStorage == null) {
			synchronized (this) {
				if (tempValuesStorage == null) {
					tempValuesStorage = new TempFileFeatureCollection();
				}
			}
		}
		return tempValuesStorage;
	}

	@Override
	public void setContinueAfterFirstError(boolean isContinue) {
		continueAfterFirstError = isContinue;
	}

	@Override
	public boolean isContinueAfterFirstError() {
		return continueAfterFirstError;
	}

	@Override
	public boolean canProcess() {
		// With continueAfterFirstError false, one recorded error of any stage stops all further
		// processing, including work in other pool threads.
		if (!continueAfterFirstError && !getErrors().isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public Collection<Exception> getErrors() {
		synchronized (errors) {
			return errors;
		}
	}

	@Override
	public boolean checkSettings() {

		// FROM_PROVIDER needs a provider id, and every language must be supported by that
		// provider. This check calls the translation service and may add errors as a side effect.
		if (getFillUpType().equals(FillUpType.FROM_PROVIDER)
				&& (StringUtils.isNullOrEmpty(getTranslationProviderId())
						|| !checkLanguagesByTranslationService())) {
			return false;
		}

		// Parsed as (neither kind of string requested) OR (no languages); either case alone fails
		// the settings.
		if (!collectModelStrings && !collectInterfaceStrings || languages.isEmpty()) {
			return false;
		}

		// Requesting model strings is invalid unless some language carries MODEL_AND_INTERFACE,
		// which is the same condition isCollectModelStrings uses.
		if (collectModelStrings && languages.stream().noneMatch(l ->
			l.getOption() == TranslationOption.MODEL_AND_INTERFACE))
		{
			return false;
		}

		if (storageId == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean collectStrings(IProgressMonitor monitor) {
		if (!checkSettings()) {
			return false;
		}

		ICollectingParameters parameters = createCollectingParameters();
		String beforeOperationTaskName = MessageFormat.format(
				Messages.ProjectGenerateTranslationStrings_CollectingStringsFrom,
				getProject().getName());

		Collection<FeatureValue> collectedValues = getCollectedValues();
		// The operation clears the shared collection before it runs, so values from an earlier
		// collectStrings call do not mix with this run.
		ProjectMultiThreadCollectingOperation operation = ProjectMultiThreadCollectingOperation.Builder.newBuilder()
				.project(getProject())
				.collectingService(collectingService)
				.beforeOperationTaskName(beforeOperationTaskName)
				.threadNamePrefix("Project-string-generator-(" + getProject().getName() + ")-") //$NON-NLS-1$ //$NON-NLS-2$
				.beforeOperationRun(collectedValues::clear)
				.parameters(parameters)
				.build();

		operation.process(collectedValues::add, monitor);

		// A cancelled collection skips fill-up and returns false, so collectAndSaveStrings will
		// not save partial results.
		if (monitor.isCanceled()) {
			return false;
		}

		// Errors the collectors recorded in the parameters are copied to this generator's list,
		// where canProcess can see them.
		if (!parameters.getErrors().isEmpty()) {
			getErrors().addAll(parameters.getErrors());
		}

		return fillUpCollectedValues(monitor);
	}

	@Override
	public void saveCollectedStrings(IProgressMonitor monitor) {
		if (!checkSettings()) {
			return;
		}

		// Saving silently does nothing if the provider is missing or inactive, or the project
		// storage is missing or read-only; no error is recorded.
		ITranslationStorageProvider provider = storageManager.getStorageProvider(getStorageId());
		if (provider == null || !provider.isActive()) {
			return;
		}
		ITranslationStorageProvider.Storage storage = storageManager.getStorage(getProject(), getStorageId());
		if (storage == null || storage.isReadOnly()) {
			return;
		}

		long millis = System.currentTimeMillis();
		if (CorePlugin.getDefault().isDebugging()) {
			CorePlugin.log(CorePlugin.createWarningStatus("[saveCollectedStrings] Begin loop over collected values.")); //$NON-NLS-1$
		}

		// The finally block makes endBatchUpdate run even when the loop returns on cancel or
		// rethrows, so the batch is always closed.
		storage.beginBatchUpdate();
		try {
			for (FeatureValue featureValue : getCollectedValues()) {
				if (monitor.isCanceled()) {
					return;
				}
				Map<String, String> featureValueStrings = featureValue.getLocalStrings();
				for (TranslateLanguage language : getLanguages()) {
					// Languages not valid for this feature's settings are skipped entirely; valid
					// ones are written even without a translation, as an empty string.
					if (TranslationUtils.isValidFeatureForLanguage(
							featureValue.getContextKey().getFeatureSettings(),
							language))
					{
						String languageCode = language.getLanguageCode();
						String translation = featureValueStrings.get(languageCode);
						if (StringUtils.isNullOrEmpty(translation)) {
							translation = ""; //$NON-NLS-1$
						}
						try {
							storage.setTranslation(featureValue, language, translation, true);
						} catch (ModelValueAlreadyInUseException e) {
							getErrors().add(e);
							// The conflict is recorded first; if that makes canProcess false, the
							// exception is logged and rethrown, ending the save after the batch is
							// closed.
							if (!canProcess()) {
								CorePlugin.logError(e);
								throw e;
							}
						}
					}
				}
				monitor.worked(1);
			}
		} finally {
			storage.endBatchUpdate();
			if (CorePlugin.getDefault().isDebugging()) {
				CorePlugin.log(CorePlugin.createWarningStatus(
						"[saveCollectedStrings] End loop over collected values. Time = " //$NON-NLS-1$
						+ (System.currentTimeMillis() - millis)));
			}
		}

		// Reached only when the loop completes; a cancelled save returns earlier without calling
		// done.
		monitor.done();
	}

	@Override
	public void dispose() {
		// After disposal the next getCollectedValues call creates a new, empty collection.
		if (tempValuesStorage != null) {
			tempValuesStorage.dispose();
			tempValuesStorage = null;
		}
	}

	/**
	 * Collects from a single source instead of the whole project, then fills up the result like
	 * the project-wide variant. It does not call checkSettings and does not clear earlier
	 * collected values.
	 */
	protected boolean collectStrings(TranslationSource object, IProgressMonitor monitor) {
		ICollectingParameters parameters = createCollectingParameters();
		monitor.beginTask(MessageFormat.format(
				Messages.ProjectGenerateTranslationStrings_CollectingStringsFrom,
				object.getId()), IProgressMonitor.UNKNOWN);

		Collection<FeatureValue> collectedValues = getCollectedValues();
		long collectMillis = System.currentTimeMillis();
		BiConsumer<Object, FeatureValue> filteringAction = (sourceObject, feature) -> {
			// the value is collected only if every filter participant accepts it
			for (CollectingFilterParticipant filter : collectingServiceRegistry.allFilterParticipants()) {
				// On cancel the value is dropped instead of being added, as if a filter had
				// rejected it.
				if (monitor.isCanceled()) {
					return;
				}
				if (!filter.needCollect(object, feature, parameters.getFilterParameters(), monitor)) {
					return;
				}
			}
			collectedValues.add(feature);
		};
		collectingService.forEachCollected(object, parameters, monitor, filteringAction);

		if (CorePlugin.getDefault().isDebugging()) {
			CorePlugin.log(CorePlugin.createWarningStatus(
					"[collectString] Foreach time: " + (System.currentTimeMillis() - collectMillis))); //$NON-NLS-1$
		}

		if (!parameters.getErrors().isEmpty()) {
			getErrors().addAll(parameters.getErrors());
		}

		long millis = System.currentTimeMillis();
		boolean fillupResult = fillUpCollectedValues(monitor);
		if (CorePlugin.getDefault().isDebugging()) {
			CorePlugin.log(CorePlugin.createWarningStatus(
					"[collectString] fillUpCollectedValues time: " //$NON-NLS-1$
							+ (System.currentTimeMillis() - millis)));
		}
		return fillupResult;
	}

	/**
	 * Builds collection parameters from a snapshot of the current languages. Model and interface
	 * collection are requested only when their effective checks pass. After the chain, the
	 * useCache switch calls enableCache or disableCache.
	 */
	protected ICollectingParameters createCollectingParameters() {
		Set<TranslateLanguage> translateLanguages = Sets.newHashSet(languages);
		CollectingParameters.Builder builder = CollectingParameters.builder();
		builder
			.collectChildObjects()
			.enableCache()
			.collectSubResources()
			.setLanguages(translateLanguages)
			.setFilterParameters(filterParameters)
			.setCollectModelType(getCollectModelType());
		if (isCollectModelStrings()) {
			builder.collectModel();
		}
		if (isCollectInterfaceStrings()) {
			builder.collectInterface();
		}

		if (isContinueAfterFirstError()) {
			builder.continueAfterFirstError();
		}
		if (useCache) {
			builder.enableCache();
		} else {
			builder.disableCache();
		}
		return builder.build();
	}

	/**
	 * Fills up collected values in parallel, one task per resource bucket id. Returns false if the
	 * storage id is unknown, an error stops processing, the thread is interrupted, or the monitor
	 * is cancelled; otherwise it returns true.
	 */
	protected boolean fillUpCollectedValues(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return false;
		}
		ITranslationStorageProvider.Storage storage = storageManager.getStorage(getProject(), getStorageId());
		if (storage == null) {
			InvalidStorageIdException e = new InvalidStorageIdException(
					MessageFormat.format(Messages.ProjectGenerateTranslationStrings_UnknownStorageId, getStorageId()));
			getErrors().add(e);
			return false;
		}

		// The sub-monitor is sized to the value count because each value processed consumes one
		// tick via newChild(1).
		int total = getCollectedValues().size();
		SubMonitor iterSubMonitor = SubMonitor.convert(monitor, total);
		iterSubMonitor.setTaskName(Messages.ProjectGenerateTranslationStrings_GettingTranslationFor);
		ExecutorService pool = Executors.newFixedThreadPool(TranslationUtils.computePoolSize(false));

		Iterator<Long> iterator = getCollectedValues().resourceIterator();
		while (iterator.hasNext()) {
			Long id = iterator.next();
			pool.submit(() -> {
				if (iterSubMonitor.isCanceled()) {
					return;
				}
				processResourceBucket(id, storage, iterSubMonitor);
			});
			// Checked after each submit; an error already recorded by a running task stops
			// submitting and interrupts workers via shutdownNow.
			if (!canProcess()) {
				if (!pool.isTerminated()) {
					pool.shutdownNow();
				}
				return false;
			}
		}

		pool.shutdown();
		boolean terminated = false;
		do {
			try {
				// Waits in 100 ms slices instead of indefinitely so that cancellation is noticed
				// within about a tenth of a second.
				terminated = pool.awaitTermination(100L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				CorePlugin.logError(e);
				// Restores the interrupt flag that catching InterruptedException cleared, so
				// callers further up can still see it.
				Thread.currentThread().interrupt();
				pool.shutdownNow();
				return false;
			}
			// проверяем на каждой итерации на то, что нас просят закончить операцию.
			if (terminated || monitor.isCanceled()) {
				break;
			}
		} while (true);

		if (monitor.isCanceled()) {
			if (!pool.isTerminated()) {
				pool.shutdownNow();
			}
			return false;
		}
		iterSubMonitor.done();
		return true;
	}

	/**
	 * Fills up every value of one bucket, then deletes those that fill-up marked for removal.
	 * Removal happens after the loop, not while iterating the bucket. A failed canProcess check
	 * returns at once, leaving the bucket neither stored back nor pruned.
	 */
	private void processResourceBucket(Long id, ITranslationStorageProvider.Storage storage, SubMonitor iterSubMonitor) {
		Collection<FeatureValue> toRemove = new HashSet<>();
		Collection<FeatureValue> bucket = getCollectedValues().getResourceBucket(id);
		for (Iterator<FeatureValue> iterator2 = bucket.iterator(); iterator2.hasNext();) {
			if (!canProcess()) {
				return;
			}

			FeatureValue featureValue = iterator2.next();
			if (featureValue == null) {
				continue;
			}

			if (fillUpOrRemoveFeatureValue(featureValue, storage, iterSubMonitor.newChild(1))) {
				toRemove.add(featureValue);
			}
		}

		// putResourceBucket is called after the loop and before removal, so values filled in above
		// are handed back under the same id.
		getCollectedValues().putResourceBucket(id, bucket);

		for (FeatureValue featureValue : toRemove) {
			if (iterSubMonitor.isCanceled()) {
				return;
			}
			getCollectedValues().remove(featureValue);
		}
	}

	/**
	 * Puts a value for each valid language into the value's local strings and returns whether the
	 * value should be dropped from the collection. Removal is possible only in a fill-up mode, and
	 * only when no language still needs a translation. Example: with FROM_SOURCE_LANGUAGE and
	 * languages en and de, if storage has en but not de, en gets the stored text and de the source
	 * text; de clears the removal flag, so the value stays.
	 */
	private boolean fillUpOrRemoveFeatureValue(
			FeatureValue featureValue,
			ITranslationStorageProvider.Storage storage,
			IProgressMonitor monitor)
	{

		FeatureValueValidator validator = registry.getValidator(
				featureValue.getContextKey().getFeatureSettings());
		// NOT_FILLUP never removes a value; in any other mode a value is removed unless some
		// language below clears this flag.
		boolean shouldRemove = !getFillUpType().equals(FillUpType.NOT_FILLUP);
		for (TranslateLanguage language : languages) {

			if (monitor.isCanceled()) {
				return false;
			}

			if (!TranslationUtils.isValidFeatureForLanguage(
					featureValue.getContextKey().getFeatureSettings(),
					language))
			{
				continue;
			}

			String languageCode = language.getLanguageCode();
			FeatureValueValidator.ValidationContext context = new FeatureValueValidator.ValidationContext() {

				@Override
				public IProject getProject() {
					return ProjectGenerateTranslationStrings.this.getProject();
				}

				@Override
				public ITranslationStorageProvider.Storage getStorage() {
					return storage;
				}

				@Override
				public TranslateLanguage getLanguage() {
					return language;
				}

				@Override
				public TranslationKey getTranslationKey() {
					return featureValue.getContextKey();
				}
			};
			String value = featureValue.getLocalStrings().get(languageCode);

			if (StringUtils.isNullOrEmpty(value)) {

				String translation = storage.getTranslation(featureValue, language);
				// When another storage of the project already has a translation, this language is
				// skipped entirely. It neither gets a value nor clears the removal flag.
				if (checkTranslationsInAnyAvailableStorage
						&& StringUtils.isNullOrEmpty(translation)
						&& !getFillUpType().equals(FillUpType.NOT_FILLUP))
				{
					String other = getReader().getStoredTranslation(featureValue.getContextKey(), language);
					if (StringUtils.isNotEmpty(other)) {
						continue;
					}
				}

				// A translation already in the target storage is reused, and the removal flag is
				// left as it is, since nothing is missing for this language.
				if (StringUtils.isNotEmpty(translation)) {
					value = translation;
				} else if (getFillUpType().equals(FillUpType.FROM_SOURCE_LANGUAGE)) {
					shouldRemove = false;
					value = featureValue.getContextKey().getValue();
				} else if (getFillUpType().equals(FillUpType.FROM_PROVIDER)) {

					shouldRemove = false;
					IContextTranslationQuery query = new ContextTranslationQuery.Builder(
							featureValue.getContextKey().getValue(),
							languageCode)
									.featureValue(featureValue)
									.projectName(getProject().getName())
									.sourceLanguage(translatingProject.getDefaultLanguage().getLanguageCode())
									.isProcessing(featureValue.getContextKey().getFeatureSettings().isCamelCase())
									.storageId(storageId)
									.build();
					try {
						// Only the first result from the provider is used; no result gives an
						// empty string, which is then not stored.
						value = translateByProvider(query).orElse(""); //$NON-NLS-1$
					} catch (TranslationServiceException exc) {
						getErrors().add(exc);
						// On a provider failure the value keeps its empty local string for this
						// language; returning false here also means the value is not removed.
						if (!canProcess()) {
							return false;
						}
					}
				}
			} else if (!getFillUpType().equals(FillUpType.NOT_FILLUP)) {
				String translation = storage.getTranslation(featureValue, language);

				if (StringUtils.isNullOrEmpty(translation)) {
					if (checkTranslationsInAnyAvailableStorage) {
						String other = getReader().getStoredTranslation(featureValue.getContextKey(), language);
						if (StringUtils.isNullOrEmpty(other)) {
							shouldRemove = false;
						}
					} else {
						shouldRemove = false;
					}
				}
			}

			value = validator.preprocessValue(value, context);

			// Only non-empty results that the feature's validator accepts are written back;
			// anything else leaves the existing local string in place.
			if (StringUtils.isNotEmpty(value) && validator.isValid(value, context).isOK()) {
				featureValue.getLocalStrings().put(languageCode, value);
			}
		}

		return shouldRemove;
	}

	private Optional<String> translateByProvider(IContextTranslationQuery query) {
		String providerId = getTranslationProviderId();
		// Runs with a NullProgressMonitor, so a provider call cannot be cancelled through the
		// generator's monitor.
		return translationManager.translate(query, providerId,
				new NullProgressMonitor())
				.stream().findFirst();
	}

	private boolean checkLanguagesByTranslationService() {
		Set<String> supportedLangs;

		try {
			supportedLangs = new HashSet<>(translationManager.getSupportedLanguages(translationProviderId,
					new NullProgressMonitor()));
		} catch (TranslationServiceException exc) {
			getErrors().add(exc);
			return false;
		}

		// Example: with languages coded en and xx and a provider supporting only en, the error
		// message lists the name of the xx language.
		List<String> unsupportedLangs = languages.stream()
				.filter(lang -> !supportedLangs.contains(lang.getLanguageCode()))
				.map(TranslateLanguage::getName)
				.collect(Collectors.toList());

		if (!unsupportedLangs.isEmpty()) {
			Exception e = new InvalidLanguagesException(MessageFormat.format(
					Messages.ProjectGenerateTranslationStrings_ErrorDialogStatusMsgWhileLangsChecking,
					unsupportedLangs.toString()));
			getErrors().add(e);
			return false;
		}

		return true;
	}

	@Override
	public void collectAndSaveStrings(IProgressMonitor monitor) {
		monitor.beginTask(Messages.ProjectGenerateTranslationStrings_Collecting_source_strings, 1);
		// Saving happens only if collection and fill-up both returned true; the save monitor is
		// sized to the number of collected values.
		if (collectStrings(monitor)) {
			monitor.beginTask(Messages.ProjectGenerateTranslationStrings_Saving_translations,
					getCollectedValues().size());
			saveCollectedStrings(SubMonitor.convert(monitor, getCollectedValues().size()));
		}
	}

	@Override
	public void addOrUpdateValue(FeatureValue value) {
		getCollectedValues().updateValue(value);
	}

	@Override
	public void setFilterParameters(Map<String, ? extends Object> filterParameters) {
		this.filterParameters = filterParameters;
	}

	private IProjectTranslationReader getReader() {
		// The reader is created from the storage manager on first use and reused afterwards; only
		// fill-up with the check-any-storage option asks for it.
		if (projectTranslationReader == null) {
			synchronized (this) {
				if (projectTranslationReader == null) {
					projectTranslationReader = storageManager.getTranslationReader(getProject());
				}
			}
		}
		return projectTranslationReader;
	}

	@Override
	public void disableCache() {
		// Takes effect the next time collection parameters are built; parameters already created
		// keep their cache setting.
		useCache = false;
	}

	@Override
	public void enableCache() {
		useCache = true;
	}

}
