/*
 * Holds FeatureValue objects grouped into buckets per resource, and keeps those buckets in two
 * temporary MapDB files so that a large collection does not have to stay in memory. The index map
 * turns a resource's portable string into a numeric bucket id taken from a counter, and the bucket
 * map stores each serialized bucket under that id. All reads and writes go through a Guava cache
 * of mutable concurrent sets: getResourceBucket loads a missing bucket from the file into the
 * cache, and cacheRemoved writes a bucket back, or deletes it when empty, as it leaves the cache.
 * The size is kept in a separate atomic counter that add and remove update. clear disposes the
 * current files and opens fresh ones.
 */
package com.e1c.langtool.generatestring;

import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.internal.collector.FeatureValueListSerializer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Реализует работу с коллекцией объектов {@link FeatureValue} и предоставлением возможности их итерирования во времо сбора данных.
 */
public class TempFileFeatureCollection implements Collection<FeatureValue> {

	/**
	 * Bounds both the Guava cache, counted in buckets, and MapDB's own cache for the index
	 * database.
	 */
	private static final int CACHE_SIZE = 1000;
	/**
	 * Milliseconds that MapDB waits before flushing queued asynchronous writes.
	 */
	private static final int ASYNC_WRITE_DELAY = 500;
	private static final Duration EXPIRE_DURATION = Duration.ofMinutes(5);

	/**
	 * Holds the working copies of the buckets; an entry leaving the cache through the size limit,
	 * five minutes without access, invalidation or replacement by put is persisted by
	 * cacheRemoved.
	 */
	private final Cache<Long, Collection<FeatureValue>> cache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_SIZE)
			.removalListener(this::cacheRemoved)
			.expireAfterAccess(EXPIRE_DURATION)
			.build();

	private DB dbIndex;
	/**
	 * Maps a resource string to a bucket id; ids come from lastTopId, so the first resource gets
	 * id 1.
	 */
	private Map<String, Long> index;
	private AtomicLong lastTopId;
	/**
	 * Counts the values accepted by add minus those removed; it is never recomputed from the files
	 * and is reset to 0 only by clear.
	 */
	private final AtomicInteger size = new AtomicInteger();

	private DB db;
	private Map<Long, Collection<FeatureValue>> map;

	private File indexFile;
	private File dbFile;

	public TempFileFeatureCollection() {
		initNewDb();
	}

	/**
	 * Сбрасывает данные коллекции
	 */
	public synchronized void dispose() {

		// Covers repeated calls, for example clear followed by finalize, after the databases are
		// already closed.
		if (dbIndex == null || db == null) {
			return;
		}

		dbIndex.close();
		db.close();

		map = null;
		index = null;
		lastTopId = null;

		dbIndex = null;
		db = null;

		// Runs after db and map are nulled, so cacheRemoved returns early and the cached buckets
		// are dropped without being written.
		cache.invalidateAll();

		if (indexFile.exists() || dbFile.exists()) {
			TranslationUtils.startCleanUpMapDbFiles(indexFile);
			TranslationUtils.startCleanUpMapDbFiles(dbFile);
		}

	}

	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	@Override
	public int size() {
		return size.get();
	}

	@Override
	public boolean isEmpty() {
		if (size.get() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean contains(Object o) {

		if (o instanceof FeatureValue) {

			FeatureValue fv = (FeatureValue) o;
			// A null id means the resource was never added, so no bucket is loaded.
			Long id = getIndexId(fv);

			if (id != null) {
				Collection<FeatureValue> bucket = getResourceBucket(id);
				return bucket.contains(o);
			}

		}

		return false;

	}

	/**
	 * Возвращает итератор по объектам верхнего уровня
	 */
	public Iterator<Long> resourceIterator() {
		// Yields bucket ids in the order of the sorted resource strings in the index tree.
		return index.values().iterator();
	}

	/**
	 * Возвращает итератор по объектам {@link FeatureValue}
	 */
	@Override
	public Iterator<FeatureValue> iterator() {

		// The returned iterator walks the resources in index order and flattens their buckets; the
		// same top-level iterator is shared by its methods under the lock.
		Iterator<Map.Entry<String, Long>> topIterator = index.entrySet().iterator();

		return new Iterator<FeatureValue>() {

			private final ReadWriteLock lock = new ReentrantReadWriteLock();
			private volatile Iterator<FeatureValue> featureIterator;

			@Override
			public boolean hasNext() {

				// Fast path under the read lock while the current bucket iterator still has
				// elements; otherwise the write lock is taken to move on to the next bucket.
				lock.readLock().lock();
				try {
					if (featureIterator != null && featureIterator.hasNext()) {
						return featureIterator.hasNext();
					}
				} finally {
					lock.readLock().unlock();
				}

				lock.writeLock().lock();
				try {

					// Checks again under the write lock, since another thread may have advanced
					// the iterator between the unlock and the lock.
					if (featureIterator == null || !featureIterator.hasNext()) {

						if (topIterator.hasNext()) {
							featureIterator = getNextFeatureIterator();
						}

					}

					return featureIterator != null && featureIterator.hasNext();

				} finally {
					lock.writeLock().unlock();
				}

			}

			@Override
			public FeatureValue next() {

				lock.readLock().lock();
				try {
					if (featureIterator != null && featureIterator.hasNext()) {
						return featureIterator.next();
					}
				} finally {
					lock.readLock().unlock();
				}

				lock.writeLock().lock();
				try {

					if (featureIterator == null || !featureIterator.hasNext()) {
						if (topIterator.hasNext()) {
							featureIterator = getNextFeatureIterator();
						}
					}

					if (featureIterator == null || !featureIterator.hasNext()) {
						// Once everything is exhausted, next returns null instead of throwing
						// NoSuchElementException.
						return null;
					}

					return featureIterator.next();

				} finally {
					lock.writeLock().unlock();
				}

			}

			// Skips resources whose buckets are empty, so hasNext is false only when every
			// remaining bucket is empty.
			private Iterator<FeatureValue> getNextFeatureIterator() {

				while (topIterator.hasNext()) {

					Map.Entry<String, Long> entry = topIterator.next();
					long id = entry.getValue();

					Collection<FeatureValue> bucket = getResourceBucket(id);
					if (bucket != null) {
						Iterator<FeatureValue> iterator = bucket.iterator();
						if (iterator.hasNext()) {
							return iterator;
						}
					}
				}

				return null;

			}

		};
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("Cannot convert to Array"); //$NON-NLS-1$
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("Cannot convert to Array"); //$NON-NLS-1$
	}

	@Override
	public boolean add(FeatureValue e) {

		// The index entry for a new resource is created even if the add then returns false.
		long id = getOrNewIndexId(e);
		
		boolean result = false;
		Collection<FeatureValue> bucket = getResourceBucket(id);		
		try {
		    // A bucket placed by putResourceBucket may not support add; in that case its contents
		    // are copied into a new concurrent set that replaces the cache entry.
		    result = bucket.add(e);
		} catch (UnsupportedOperationException uoe) {	 
		    Collection<FeatureValue> newBucket = ConcurrentHashMap.newKeySet(bucket.size() + 1);
		    newBucket.addAll(bucket);
		    result = newBucket.add(e);
		    cache.put(id, newBucket);
		}

		// Bucket sets ignore an equal value that is already present, so a duplicate leaves the
		// size unchanged.
		if (result) {			
			size.incrementAndGet();
		}

		return result;

	}

	@Override
	public boolean remove(Object o) {

		if (o instanceof FeatureValue) {

			FeatureValue fv = (FeatureValue) o;

			Long id = getIndexId(fv);
			if (id != null) {

				Collection<FeatureValue> bucket = getResourceBucket(id);
				
				boolean result = false;
				try {				    
		            result = bucket.remove(o);
				} catch (UnsupportedOperationException uoe) {
				    
				    // Copies only when the value is present, so an unmodifiable bucket without the
				    // value stays as it is.
				    if (bucket.contains(o)) {
				        Collection<FeatureValue> newBucket = ConcurrentHashMap.newKeySet(bucket.size());
				        newBucket.addAll(bucket);
				        result = newBucket.remove(o);				        
	                    cache.put(id, newBucket);
				    }
				}
				
				if (result) {
					size.decrementAndGet();
				}

				return result;
			}

		}

		return false;

	}

	/**
	 * Обновляет строку в коллекции
	 */
	public void updateValue(FeatureValue value) {
		// Swaps the stored equal instance for this one; the size is unchanged if the value was
		// present and grows by 1 if it was not.
		remove(value);
		add(value);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("Cannot check collection"); //$NON-NLS-1$
	}

	@Override
	public boolean addAll(Collection<? extends FeatureValue> c) {

		boolean result = false;

		Iterator<? extends FeatureValue> iterator = c.iterator();
		while (iterator.hasNext()) {
			FeatureValue featureValue = (FeatureValue) iterator.next();
			// Every element is tried, and the result is true if any one of them was added.
			result |= add(featureValue);

		}

		return result;

	}

	@Override
	public boolean removeAll(Collection<?> c) {

		boolean result = false;

		Iterator<?> iterator = c.iterator();
		while (iterator.hasNext()) {

			result |= remove(iterator.next());

		}

		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Cannot retain all"); //$NON-NLS-1$
	}

	@Override
	public void clear() {
		// Old files and cached buckets are dropped first, then the count is reset, and a new
		// counter restarts bucket ids at 1.
		dispose();
		size.set(0);
		initNewDb();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initNewDb() {

		Serializer<Collection<FeatureValue>> serializer = (Serializer) CorePlugin.getDefault()
				.getInjector()
				.getInstance(FeatureValueListSerializer.class);

		try {
			// Each database gets its own temporary file.
			indexFile = File.createTempFile("LT-collecting-temp", "db"); //$NON-NLS-1$ //$NON-NLS-2$
			dbFile = File.createTempFile("LT-collecting-temp", "db"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		// Index database: transactions off, memory-mapped where supported, files deleted on close
		// or at JVM shutdown, and its own LRU cache.
		dbIndex = DBMaker
				.newFileDB(indexFile)
				.transactionDisable()
				.mmapFileEnableIfSupported()
				.closeOnJvmShutdown()
				.deleteFilesAfterClose()
				.cacheSize(CACHE_SIZE)
				.cacheWeakRefEnable()
				.cacheLRUEnable()
				.asyncWriteEnable()
				.asyncWriteFlushDelay(ASYNC_WRITE_DELAY)
				.snapshotEnable()
				.make();
		index = dbIndex.createTreeMap("index") //$NON-NLS-1$
				.keySerializer(BTreeKeySerializer.STRING)
				.valueSerializer(Serializer.LONG)
				.counterEnable()
				.makeOrGet();
		lastTopId = new AtomicLong();

		// MapDB caching is disabled here because the Guava cache already holds the live buckets.
		db = DBMaker
				.newFileDB(dbFile)
				.mmapFileEnableIfSupported()
				.transactionDisable()
				.closeOnJvmShutdown()
				.deleteFilesAfterClose()
				.cacheDisable()
				.asyncWriteEnable()
				.asyncWriteFlushDelay(ASYNC_WRITE_DELAY)
				.snapshotEnable()
				.make();
		map = db.createTreeMap("features") //$NON-NLS-1$
				.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG)
				.valueSerializer(serializer)
				.valuesOutsideNodesEnable()
				.counterEnable()
				.makeOrGet();

	}

	/**
	 * Возвращает коллекцию {@link FeatureValue}.
	 */
	public Collection<FeatureValue> getResourceBucket(long id) {

		Collection<FeatureValue> bucket;
		try {
			// On a cache miss, a new concurrent set is filled from the file map, or left empty, so
			// callers receive a mutable set unless putResourceBucket stored something else.
			bucket = cache.get(id, () -> {

				Collection<FeatureValue> value = ConcurrentHashMap.newKeySet();

				Collection<FeatureValue> store = map.get(id);
				if (store != null) {
					value.addAll(store);
				}

				return value;

			});
		} catch (ExecutionException e) {
			// Guava wraps a loader failure in ExecutionException; an empty bucket is cached in its
			// place, so later calls get that bucket without reloading.
			bucket = ConcurrentHashMap.newKeySet();
			cache.put(id, bucket);
		}

		return bucket;

	}

	public void putResourceBucket(long id, Collection<FeatureValue> bucket) {
		// Replacing an entry passes the old bucket to cacheRemoved, which writes it to the file.
		cache.put(id, bucket);
	}

	private long getOrNewIndexId(FeatureValue fv) {
		// Values that share a resource id land in the same bucket.
		return getOrNewIndexId(fv.getContextKey().getResourceId().toPortableString());
	}

	private long getOrNewIndexId(String resourceKey) {
		return index.computeIfAbsent(resourceKey, k -> this.newTopId());
	}

	private Long getIndexId(FeatureValue fv) {
		return index.get(fv.getContextKey().getResourceId().toPortableString());
	}

	private long newTopId() {
		return lastTopId.incrementAndGet();
	}

	private void cacheRemoved(RemovalNotification<Long, Collection<FeatureValue>> notification) {

		// Removals after dispose are ignored because the databases are already closed.
		if (db == null || map == null) {
			return;
		}

		if (notification.getValue().isEmpty()) {
			map.remove(notification.getKey());
		} else {
			// List.copyOf takes a snapshot of the concurrent set, so later changes to that set do
			// not alter the stored value.
			map.put(notification.getKey(), List.copyOf(notification.getValue()));
		}

	}

}
