/*
 * Keeps the feature values collected for a project's resources in MapDB files under the plugin
 * state location. Values come in three kinds (interface, model and model computed), and each kind
 * has a Guava cache of decoded values in front of it. An index database maps each resource path to
 * a long id, holds the set of invalidated ids, and maps each feature settings id string to an
 * integer; the three value databases key lists of FeatureValueCacheEntry by that long id. Every
 * data method calls checkOrOpen first, which opens the files lazily, rebuilds them after a failed
 * open, and falls back to concurrent in-memory maps if the files still cannot be used. Data
 * methods hold the read lock of initializationLock, while open, close and delete take the write
 * lock, so no call sees the maps being swapped.
 */
package com.e1c.langtool.internal.collector;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.ContextTranslationKeyImpl;
import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.PathSerializer;
import com.e1c.langtool.collector.PersistableFeatureValue;
import com.e1c.langtool.collector.SegmentFeatureKey;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.settings.FeatureSettings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.mapdb.Atomic;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public class ProjectCollectingCacheStore {

	/**
	 * Key of the atomic integer in the index database that holds the storage version; internalOpen
	 * compares it with STORAGE_VERSION and rebuilds the files when a nonzero stored value differs.
	 */
	private static final String VERSION_KEY = "version"; //$NON-NLS-1$
	/**
	 * storage version, for example if we change the storage format
	 */
	private static final int STORAGE_VERSION = 1;
	/**
	 * Milliseconds MapDB waits before flushing queued writes; openDb applies it, and openDb is
	 * used only for the index database.
	 */
	private static final int ASYNC_WRITE_DELAY = 500;
	/**
	 * Most entries each Guava cache keeps; with EXPIRE_DURATION an entry also leaves after five
	 * minutes without access, and the persistent maps still hold values dropped this way.
	 */
	private static final int CACHE_SIZE = 100;
	/**
	 * Name of the folder where caches of all projects are stored
	 */
	private static final String DB_FOLDER = "cache"; //$NON-NLS-1$
	/**
	 * Name of the main index database
	 */
	private static final String DB_FILE_NAME_INDEX = "index.db"; //$NON-NLS-1$
	/**
	 * Name of the database for storing feature values of the interface collector
	 */
	private static final String DB_FILE_NAME_INTERFACE = "interface.db"; //$NON-NLS-1$
	/**
	 * Name of the database for storing feature values of the model collector
	 */
	private static final String DB_FILE_NAME_MODEL = "model.db"; //$NON-NLS-1$
	/**
	 * Name of the database for storing feature values of the model computed collector
	 */
	private static final String DB_FILE_NAME_MODEL_COMPUTED = "modelComputed.db"; //$NON-NLS-1$

	/**
	 * Checks only whether the project's index database file exists; it neither opens the store nor
	 * looks at the three value files.
	 */
	public static boolean isCacheExist(IProject project) {
		File file = getStorageFileIndex(project);
		return file.exists();
	}

	private static final Duration EXPIRE_DURATION = Duration.ofMinutes(5);

	private final IProject project;

	/**
	 * Decoded values per path for the interface kind; a miss is filled from interfaceValues in
	 * getInterface, and putInterface writes both layers.
	 */
	private final Cache<IPath, Collection<FeatureValue>> interfaceCache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_SIZE).expireAfterAccess(EXPIRE_DURATION).build();
	private final Cache<IPath, Collection<FeatureValue>> modelCache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE)
			.expireAfterAccess(EXPIRE_DURATION).build();
	private final Cache<IPath, Collection<FeatureValue>> modelComputedCache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_SIZE).expireAfterAccess(EXPIRE_DURATION).build();
	/**
	 * Reverse of featureSettingsIds, filled lazily by createFeatureValue; close clears it because
	 * the integer ids belong to the files just closed.
	 */
	private final Map<Integer, String> featureSettingsIdsBackMap = new ConcurrentHashMap<>();

	private final CollectingServiceRegistry collectingServiceRegistry;

	/**
	 * Non-fair lock whose write lock is reentrant, which lets delete call close and checkOrOpen
	 * call open while already holding it.
	 */
	private final ReadWriteLock initializationLock = new ReentrantReadWriteLock(false);
	/**
	 * Volatile so the unlocked check at the start of open sees a store opened on another thread.
	 */
	private volatile boolean initialized;
	/**
	 * Chooses which counters newId and createFeatureValueCache use: the in-memory atomics when
	 * true, the MapDB atomics otherwise.
	 */
	private volatile boolean inMemory;

	private DB dbIndex;
	private DB dbInterface;
	private DB dbModel;

	private DB dbModelComputed;
	/**
	 * Persistent counter for resource ids; newId increments it before use, so the first id is 1.
	 */
	private Atomic.Long lastId;
	private AtomicLong inMemoryLastId;
	private AtomicInteger inMemoryLastFeatureId;
	/**
	 * ResourceId to long id mapping
	 */
	private Map<IPath, Long> resources;
	/**
	 * Maps a feature settings id string to the small integer stored in each FeatureValueCacheEntry
	 * in place of the string.
	 */
	private Map<String, Integer> featureSettingsIds;
	private Atomic.Integer lastFeatureId;
	/**
	 * invalidated ids
	 */
	private Set<Long> invalidated;
	/**
	 * Interface collector feature values
	 */
	private Map<Long, Collection<FeatureValueCacheEntry>> interfaceValues;
	/**
	 * Model collector feature values
	 */
	private Map<Long, Collection<FeatureValueCacheEntry>> model;
	/**
	 * Model computed collector feature values
	 */
	private Map<Long, Collection<FeatureValueCacheEntry>> modelComputed;

	/**
	 * Only stores the arguments; nothing is opened until open or the first data call.
	 */
	public ProjectCollectingCacheStore(IProject project, CollectingServiceRegistry collectingServiceRegistry) {
		Assert.isNotNull(project);
		this.project = project;
		this.collectingServiceRegistry = collectingServiceRegistry;
	}

	/**
	 * The quick return skips the lock when already open; otherwise the write lock is held across
	 * internalOpen so no reader sees half-built maps, and initialized stays false if internalOpen
	 * throws.
	 */
	public void open() {
		if (initialized) {
			return;
		}
		initializationLock.writeLock().lock();
		inMemory = false;
		// The caller's context class loader is saved so the finally block restores it even when
		// opening fails.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// Open the databases with this class's class loader as the context class loader
			Thread.currentThread().setContextClassLoader(ProjectCollectingCacheStore.class.getClassLoader());
			internalOpen();
			initialized = true;
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
			initializationLock.writeLock().unlock();
		}
	}

	/**
	 * Drops every map and counter reference and closes each database that is still open; the next
	 * data call then reopens through checkOrOpen. Fallback in-memory maps use the same fields, so
	 * they are released too.
	 */
	public void close() {
		initializationLock.writeLock().lock();
		try {
			resources = null;
			invalidated = null;
			interfaceValues = null;
			model = null;
			modelComputed = null;
			lastId = null;
			lastFeatureId = null;
			featureSettingsIds = null;
			featureSettingsIdsBackMap.clear();
			if (dbIndex != null && !dbIndex.isClosed()) {
				dbIndex.close();
			}
			dbIndex = null;
			if (dbInterface != null && !dbInterface.isClosed()) {
				dbInterface.close();
			}
			dbInterface = null;
			if (dbModel != null && !dbModel.isClosed()) {
				dbModel.close();
			}
			dbModel = null;
			if (dbModelComputed != null && !dbModelComputed.isClosed()) {
				dbModelComputed.close();
			}
			dbModelComputed = null;
			initialized = false;
		} finally {
			initializationLock.writeLock().unlock();
		}
	}

	/**
	 * Closes first so no open database holds the files, then passes each of the four storage files
	 * to the cleanup helper; initialized stays false, so the next data call reopens.
	 */
	public void delete() {
		initializationLock.writeLock().lock();
		try {
			close();
			TranslationUtils.cleanUpMabDbFiles(getStorageFileIndex(project));
			TranslationUtils.cleanUpMabDbFiles(getStorageFileInterface(project));
			TranslationUtils.cleanUpMabDbFiles(getStorageFileModel(project));
			TranslationUtils.cleanUpMabDbFiles(getStorageFileModelComputed(project));
		} finally {
			initializationLock.writeLock().unlock();
		}
	}

	/**
	 * invalidate collector feature values for single resource by path
	 * 
	 * @param path
	 *            {@link IPath} the id of the collector feature values
	 * @return <code>true</code> if the collector feature values were present in cache and been invalidated
	 */
	public boolean invalidate(IPath path) {
		// Null or empty paths are ignored here and in the other path-taking methods, before any
		// opening happens.
		if (path == null || path.isEmpty()) {
			return false;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			interfaceCache.invalidate(path);
			modelCache.invalidate(path);
			modelComputedCache.invalidate(path);
			// True only when the path is known and its id was not already marked. Example: the
			// first call on a stored path gives true and the second gives false, because add finds
			// the id present; an unknown path gives false, though its cache entries are still
			// dropped.
			return id != null && invalidated.add(id);
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * if resource is invalidated
	 *
	 * @param path
	 *            {@link IPath} the id of the collector feature values
	 * @return <code>true</code> if the collector feature values invalidated in cache
	 */
	public boolean isInvalidated(IPath path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			// A path with no id counts as invalidated, so a resource that was never stored reads
			// the same as a stale one.
			return id == null || invalidated.contains(id);
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * invalidate collector feature values for all resources
	 * 
	 * @return <code>true</code> if the collector feature values were present in cache and been invalidated
	 */
	public boolean invalidateAll() {
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			interfaceCache.invalidateAll();
			modelCache.invalidateAll();
			modelComputedCache.invalidateAll();
			// True when at least one id was newly marked; false on an empty store or when every id
			// was already marked.
			return invalidated.addAll(resources.values());
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * Returns paths whose ids are in the invalidated set.
	 */
	public Iterator<IPath> allInvalidated() {
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			// Collected under the read lock, so a close or delete afterwards does not break the
			// iteration.
			return resources.entrySet().stream().filter(e -> invalidated.contains(e.getValue())).map(Map.Entry::getKey)
					.collect(Collectors.toList()).iterator();
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	public Iterator<IPath> allResources() {
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			// Unlike allInvalidated, the returned iterator runs over the live key set of resources
			// rather than a copied list.
			return resources.keySet().iterator();
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * remove collector feature values for single resource by {@link IPath}
	 * 
	 * @return <code>true</code> if the collector feature values were present in cache and removed
	 */
	public boolean remove(IPath path) {
		// Removes a path entirely: its invalidated mark, its cache entries, all three kinds of
		// stored values, and finally its id. It returns false only for empty input or an unknown
		// path.
		if (path == null || path.isEmpty()) {
			return false;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			if (id == null) {
				return false;
			}
			invalidated.remove(id);
			interfaceCache.invalidate(path);
			modelCache.invalidate(path);
			modelComputedCache.invalidate(path);

			interfaceValues.remove(id);
			model.remove(id);
			modelComputed.remove(id);
			// Because the mapping is removed, a later put for this path gets a fresh id from newId
			// instead of reusing the old one.
			resources.remove(path);
		} finally {
			initializationLock.readLock().unlock();
		}
		return true;
	}

	/**
	 * return collector feature values for single {@link IPath} or <code>null</code>
	 */
	public Collection<FeatureValue> getInterface(IPath path) {
		// The id lookup comes first, so a path never stored returns null without touching the
		// cache; on a cache miss the loader decodes the stored entries with createFeatureValue.
		if (path == null || path.isEmpty()) {
			return null;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			if (id == null) {
				return null;
			}
			try {
				return interfaceCache.get(path, () -> {
					Collection<FeatureValueCacheEntry> values = interfaceValues.get(id);
					if (values != null) {
						return values.stream().map(v -> createFeatureValue(path, v, false)).collect(Collectors.toList());
					}
					// Guava's cache cannot hold a null result, so a missing stored value is
					// signalled with this exception, and the catch below turns it into null
					// without logging.
					throw new IllegalAccessException("Empty value"); //$NON-NLS-1$
				});
			} catch (ExecutionException e) {
				// This happens if there is no such value
				if (!(e.getCause() instanceof IllegalAccessException)) {
					// Any other cause wrapped in ExecutionException is logged before null is
					// returned.
					CorePlugin.logError(e);
				}
				return null;
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * return collector feature values for single {@link IPath} or <code>null</code>
	 */
	public Collection<FeatureValue> getModel(IPath path) {
		// Same lookup and miss handling as getInterface, but reads model and decodes values as not
		// computed.
		if (path == null || path.isEmpty()) {
			return null;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			if (id == null) {
				return null;
			}
			try {
				return modelCache.get(path, () -> {
					Collection<FeatureValueCacheEntry> values = model.get(id);
					if (values != null) {
						return values.stream().map(v -> createFeatureValue(path, v, false)).collect(Collectors.toList());
					}
					throw new IllegalAccessException("Empty value"); //$NON-NLS-1$
				});
			} catch (ExecutionException e) {
				// This happens if there is no such value
				if (!(e.getCause() instanceof IllegalAccessException)) {
					CorePlugin.logError(e);
				}
				return null;
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * return collector feature values for single {@link IPath} or <code>null</code>
	 */
	public Collection<FeatureValue> getModelComputed(IPath path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.get(path);
			if (id == null) {
				return null;
			}
			try {
				return modelComputedCache.get(path, () -> {
					Collection<FeatureValueCacheEntry> values = modelComputed.get(id);
					if (values != null) {
						// Only this kind passes true, so values read back from modelComputed are
						// marked computed.
						return values.stream().map(v -> createFeatureValue(path, v, true)).collect(Collectors.toList());
					}
					throw new IllegalAccessException("Empty value"); //$NON-NLS-1$
				});
			} catch (ExecutionException e) {
				// This happens if there is no such value
				if (!(e.getCause() instanceof IllegalAccessException)) {
					CorePlugin.logError(e);
				}
				return null;
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * Set cache entry for interface for path
	 */
	public void putInterface(IPath path, Collection<FeatureValue> values) {
		if (path == null || path.isEmpty()) {
			return;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			// The first put for a path assigns a new id; later puts for any kind reuse it.
			Long id = resources.computeIfAbsent(path, p -> newId());
			// An invalidated resource still has stale values of the other two kinds; they are
			// dropped from both layers and the mark is cleared. Example: after invalidate(p),
			// putInterface(p, v) leaves only v stored, and getModel(p) returns null until putModel
			// is called.
			if (invalidated.contains(id)) {
				model.remove(id);
				modelComputed.remove(id);
				invalidated.remove(id);
				modelCache.invalidate(path);
				modelComputedCache.invalidate(path);
			}
			// Null values clear this kind for the path, but its id stays in resources and other
			// kinds stay stored.
			if (values == null) {
				interfaceCache.invalidate(path);
				interfaceValues.remove(id);
			} else {
				// The cache receives an immutable copy of the given objects, while the persistent
				// map receives them flattened by createFeatureValueCache.
				interfaceCache.put(path, List.copyOf(values));
				interfaceValues.put(id, values.stream().map(this::createFeatureValueCache).collect(Collectors.toList()));
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * Set cache entry for model for path
	 */
	public void putModel(IPath path, Collection<FeatureValue> values) {
		// Same rule as putInterface with the roles swapped: an invalidated resource loses its
		// interface and model computed values.
		if (path == null || path.isEmpty()) {
			return;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.computeIfAbsent(path, p -> newId());
			if (invalidated.contains(id)) {
				interfaceValues.remove(id);
				modelComputed.remove(id);
				invalidated.remove(id);
				interfaceCache.invalidate(path);
				modelComputedCache.invalidate(path);
			}
			if (values == null) {
				modelCache.invalidate(path);
				model.remove(id);
			} else {
				modelCache.put(path, List.copyOf(values));
				model.put(id, values.stream().map(this::createFeatureValueCache).collect(Collectors.toList()));
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * Set cache entry for model computed for path
	 */
	public void putModelComputed(IPath path, Collection<FeatureValue> values) {
		// Same rule again: an invalidated resource loses its interface and model values before the
		// computed values are written.
		if (path == null || path.isEmpty()) {
			return;
		}
		checkOrOpen();
		initializationLock.readLock().lock();
		try {
			Long id = resources.computeIfAbsent(path, p -> newId());
			if (invalidated.contains(id)) {
				interfaceValues.remove(id);
				model.remove(id);
				invalidated.remove(id);
				interfaceCache.invalidate(path);
				modelCache.invalidate(path);
			}
			if (values == null) {
				modelComputedCache.invalidate(path);
				modelComputed.remove(id);
			} else {
				modelComputedCache.put(path, List.copyOf(values));
				modelComputed.put(id, values.stream().map(this::createFeatureValueCache).collect(Collectors.toList()));
			}
		} finally {
			initializationLock.readLock().unlock();
		}
	}

	/**
	 * ReentrantReadWriteLock cannot upgrade a read lock, so the fast check releases the read lock
	 * before the write lock is taken.
	 */
	private void checkOrOpen() {
		initializationLock.readLock().lock();
		try {
			if (initialized) {
				return;
			}
		} finally {
			initializationLock.readLock().unlock();
		}
		initializationLock.writeLock().lock();
		try {
			// double check
			synchronized (this) {
				// Another thread may have finished opening while this one waited for the write
				// lock.
				if (initialized) {
					return;
				}
				try {
					// open takes the write lock again; this succeeds because the lock is reentrant
					// for the thread that holds it.
					open();
				} catch (Throwable e) {
					String message = MessageFormat.format(
							"Restart collecting cache because cannot open for project: {0}", project.getName()); //$NON-NLS-1$
					IStatus status = CorePlugin.createErrorStatus(message, e);
					// always log this exception
					CorePlugin.log(status);
					// try to reopen after delete all caches
					try {
						// close drops any partly opened handles, delete removes the files, and the
						// second open starts from empty storage; a failure here is only logged.
						close();
						delete();
						open();
					} catch (Throwable e2) {
						CorePlugin.logError(e2);
					}
				}
				// When both attempts failed, the files are deleted again and the store switches to
				// in-memory maps, which hold nothing from earlier sessions.
				if (!initialized) {
					try {
						delete();
					} catch (Exception e2) {
						CorePlugin.logError(e2);
					}
					// Use in memory mode
					initImMemory();
				}
			}
		} finally {
			initializationLock.writeLock().unlock();
		}
	}

	/**
	 * Opens the index database first, because the version check and all id maps live there, then
	 * the three value databases. Errors while creating directories are only logged, and opening
	 * continues.
	 */
	@SuppressWarnings("nls")
	private void internalOpen() {
		File fileIndex = getStorageFileIndex(project);
		try {
			Files.createDirectories(fileIndex.getParentFile().toPath());
		} catch (IOException e) {
			CorePlugin.logError(e);
		}
		dbIndex = openDb(fileIndex);

		Serializer<IPath> pathSerializer = new PathSerializer();

		FeatureValueCacheEntryListSerializer keyListSerializer = new FeatureValueCacheEntryListSerializer();

		Atomic.Integer storageVersion = dbIndex.getAtomicInteger(VERSION_KEY);
		// A new file reads 0, so only a nonzero version other than STORAGE_VERSION triggers a
		// rebuild. Example: stored 1 is kept; stored 2 leads to delete, reopen and then 1; a fresh
		// file with 0 is set to 1.
		if (storageVersion.get() > 0 && storageVersion.get() != STORAGE_VERSION) {
			// another version of storage file, recreate everything
			delete();
			// delete closed dbIndex, so the index is reopened and the version handle is fetched
			// again from the new file.
			dbIndex = openDb(fileIndex);
			storageVersion = dbIndex.getAtomicInteger(VERSION_KEY);
		}
		storageVersion.set(STORAGE_VERSION);

		lastId = dbIndex.getAtomicLong("lastId");
		// makeOrGet reuses the collections written in earlier sessions, or creates them in a new
		// file.
		resources = dbIndex.createHashMap("resources").keySerializer(pathSerializer).valueSerializer(Serializer.LONG)
				.counterEnable().makeOrGet();
		invalidated = dbIndex.createHashSet("invalidated").serializer(Serializer.LONG).counterEnable().makeOrGet();
		lastFeatureId = dbIndex.getAtomicInteger("lastFeauteId");
		featureSettingsIds = dbIndex.createHashMap("featureSettingsIds").keySerializer(Serializer.STRING)
				.valueSerializer(Serializer.INTEGER).counterEnable().makeOrGet();

		File fileInterface = getStorageFileInterface(project);
		try {
			Files.createDirectories(fileInterface.getParentFile().toPath());
		} catch (IOException e) {
			CorePlugin.logError(e);
		}
		// Unlike openDb, the value databases are memory-mapped where supported and are written
		// without the async write queue.
		dbInterface = DBMaker.newFileDB(fileInterface).transactionDisable().mmapFileEnableIfSupported()
				.closeOnJvmShutdown().cacheDisable().cacheWeakRefEnable().make();
		// Keys are ids from newId, which start at 1, so they fit the non-negative key serializer;
		// values are stored outside the B-tree nodes.
		interfaceValues = dbInterface.createTreeMap("interfacevalues")
				.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG).valueSerializer(keyListSerializer)
				.valuesOutsideNodesEnable().counterEnable().makeOrGet();

		File fileModel = getStorageFileModel(project);
		dbModel = DBMaker.newFileDB(fileModel).transactionDisable().mmapFileEnableIfSupported().closeOnJvmShutdown()
				.cacheDisable().cacheWeakRefEnable().make();
		model = dbModel.createTreeMap("model").keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG)
				.valueSerializer(keyListSerializer).valuesOutsideNodesEnable().counterEnable().makeOrGet();

		File fileModelComputed = getStorageFileModelComputed(project);
		try {
			Files.createDirectories(fileModelComputed.getParentFile().toPath());
		} catch (IOException e) {
			CorePlugin.logError(e);
		}
		dbModelComputed = DBMaker.newFileDB(fileModelComputed).transactionDisable().mmapFileEnableIfSupported()
				.closeOnJvmShutdown().cacheDisable().cacheWeakRefEnable().make();
		modelComputed = dbModelComputed.createTreeMap("modelComputed")
				.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG).valueSerializer(keyListSerializer)
				.valuesOutsideNodesEnable().counterEnable().makeOrGet();
	}

	/**
	 * Fallback used by checkOrOpen: the same fields get concurrent collections, and both counters
	 * start at 0, so ids start at 1 again. The database and MapDB counter fields stay null, so
	 * only the in-memory branches may run.
	 */
	private void initImMemory() {
		inMemoryLastId = new AtomicLong();
		inMemoryLastFeatureId = new AtomicInteger();
		featureSettingsIds = new ConcurrentHashMap<>();
		resources = new ConcurrentHashMap<>();
		invalidated = new ConcurrentSkipListSet<>();
		interfaceValues = new ConcurrentHashMap<>();
		model = new ConcurrentHashMap<>();
		modelComputed = new ConcurrentHashMap<>();
		// inMemory is written before the volatile initialized flag, so a thread that sees the
		// store as open also sees the right counter choice.
		inMemory = true;
		initialized = true;
	}

	private DB openDb(File file) {
		return DBMaker.newFileDB(file).transactionDisable().closeOnJvmShutdown().asyncWriteEnable()
				.asyncWriteFlushDelay(ASYNC_WRITE_DELAY).make();
	}

	/**
	 * Resolves to <state location>/cache/<project name>/index.db; the three helpers below differ
	 * only in file name, so all four files of a project share one folder.
	 */
	private static File getStorageFileIndex(IProject project) {
		IPath path = Platform.getStateLocation(CorePlugin.getDefault().getBundle());
		IPath folder = path.append(DB_FOLDER).append(project.getName());
		return folder.append(DB_FILE_NAME_INDEX).toFile();
	}

	private static File getStorageFileInterface(IProject project) {
		IPath path = Platform.getStateLocation(CorePlugin.getDefault().getBundle());
		IPath folder = path.append(DB_FOLDER).append(project.getName());
		return folder.append(DB_FILE_NAME_INTERFACE).toFile();
	}

	private static File getStorageFileModel(IProject project) {
		IPath path = Platform.getStateLocation(CorePlugin.getDefault().getBundle());
		IPath folder = path.append(DB_FOLDER).append(project.getName());
		return folder.append(DB_FILE_NAME_MODEL).toFile();
	}

	private static File getStorageFileModelComputed(IProject project) {
		IPath path = Platform.getStateLocation(CorePlugin.getDefault().getBundle());
		IPath folder = path.append(DB_FOLDER).append(project.getName());
		return folder.append(DB_FILE_NAME_MODEL_COMPUTED).toFile();
	}

	/**
	 * incrementAndGet on either counter makes the first id 1.
	 */
	private Long newId() {
		if (inMemory) {
			return inMemoryLastId.incrementAndGet();
		}
		return lastId.incrementAndGet();
	}

	/**
	 * Rebuilds a FeatureValue from a stored entry. The integer settings id is turned back into its
	 * string through the back map, and the settings object is looked up in the registry. Those
	 * settings and the stored key parts then form a ContextTranslationKeyImpl.
	 */
	private FeatureValue createFeatureValue(IPath path, FeatureValueCacheEntry value, boolean computedValue) {
		FeatureSettings settings = null;
		// The first time an integer id is seen, featureSettingsIds is scanned for the matching
		// string; the result, including the empty string when nothing matches, is kept in the back
		// map until close.
		String featureSettingsId = featureSettingsIdsBackMap.computeIfAbsent(value.getFeatureSettingsId(), key -> {
			for (Map.Entry<String, Integer> entry : featureSettingsIds.entrySet()) {
				if (entry.getValue().equals(key)) {
					return entry.getKey();
				}
			}
			return ""; //$NON-NLS-1$
		});
		// An empty settings id leaves settings null in the rebuilt key.
		if (StringUtils.isNotEmpty(featureSettingsId)) {
			settings = collectingServiceRegistry.getFeatureSettings(featureSettingsId);
		}
		// The resource id was stored as a portable string by createFeatureValueCache and is parsed
		// back here.
		ContextTranslationKey contextKey = new ContextTranslationKeyImpl(project,
				Path.fromPortableString(value.getResourceId()), SegmentFeatureKey.create(value.getFeatureKey()),
				settings, value.getValue());
		return new PersistableFeatureValue(contextKey, value.getComment(), computedValue, value.isUnknown(),
				value.isTag());
	}

	/**
	 * Flattens a FeatureValue for storage. The settings object becomes a string through the
	 * registry, and that string becomes an integer through featureSettingsIds; the next counter
	 * value is assigned the first time a string is seen.
	 */
	private FeatureValueCacheEntry createFeatureValueCache(FeatureValue value) {
		String featureSettingsId = collectingServiceRegistry
				.getFeatureSettingsId(value.getContextKey().getFeatureSettings());
		int id = featureSettingsIds.computeIfAbsent(featureSettingsId,
				key -> inMemory ? inMemoryLastFeatureId.incrementAndGet() : lastFeatureId.incrementAndGet());
		// Feature key segments become a String array and the resource path a portable string, the
		// forms createFeatureValue reads back.
		return new FeatureValueCacheEntry(
				value.getContextKey().getFeatureKey().getSegments().toArray(new String[0]),
				id,
				value.getContextKey().getValue(),
				value.getComment(), value.getContextKey().getResourceId().toPortableString(),
				value.isUnknown(), value.isTag());
	}
}
