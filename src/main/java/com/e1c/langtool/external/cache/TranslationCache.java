/*
 * Persists translation results to a per-provider MapDB file, storing each query and each result as
 * Gson JSON text in one hash map under a fixed name. The constructor opens the file, moves any map
 * saved under an older path-based name to that fixed name, and then opens or creates the map.
 * Every public method is synchronized on the instance, and each mutating one commits the database
 * after its changes. Keys are matched by their JSON text, so two queries count as the same entry
 * only when they serialize to identical strings.
 */
package com.e1c.langtool.external.cache;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.Path;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Disk-based cache based on MapDB library
 */
public class TranslationCache implements ITranslationCacheManager.ITranslationCache {

	private static final String CACHE_MAP_NAME = "cache"; //$NON-NLS-1$

	/**
	 * Maps JSON of a TranslationQueryEntity to JSON of a TranslationResultEntity, backed by the
	 * database file.
	 */
	private final ConcurrentMap<String, String> map;

	private final DB db;

	private final Gson gson = new Gson();

	/**
	 * @param dbDirectory the directory of the cache database file
	 * @param providerId the provider id, used as the database file name
	 */
	public TranslationCache(String dbDirectory, String providerId)
	{

		// For example, directory "/tmp/c" and provider "p1" give the file "/tmp/c/p1.db".
		File dbFile = new File(Paths.get(dbDirectory, providerId + ".db").toString()); //$NON-NLS-1$

		// closeOnJvmShutdown closes the file when the JVM exits, and cacheLRUEnable turns on
		// MapDB's LRU instance cache.
		db = DBMaker.newFileDB(dbFile)
				.closeOnJvmShutdown()
				.cacheLRUEnable()
				.make();

		// Must run before createHashMap so that makeOrGet opens the migrated data instead of
		// creating an empty map.
		renameOldMap(providerId, dbDirectory);

		// counterEnable keeps an element count, which size() returns.
		map = db.createHashMap(CACHE_MAP_NAME)
				.counterEnable()
				.makeOrGet();

	}

	// Renames a map stored under an older naming scheme to CACHE_MAP_NAME
	private void renameOldMap(String providerId, String dbDirectory) {
		// The old name is the full path built from the directory, such as "/tmp/c/p1.map".
		String oldMapName = Paths.get(dbDirectory, providerId + ".map").toString(); //$NON-NLS-1$
		if (!db.exists(oldMapName))
		{
			// проверим, не этот ли старый рабочий state просто переехал при
			// переименовании
			oldMapName = findMovedMapName(providerId);
			if (oldMapName != null && db.exists(oldMapName)) {
				db.rename(oldMapName, CACHE_MAP_NAME);
				db.commit();
			}
		} else {
			db.rename(oldMapName, CACHE_MAP_NAME);
			db.commit();
		}
	}

	// Looks in the catalog for an old map whose directory part has changed
	private String findMovedMapName(String providerId) {
		// MapDB catalog keys end in ".type"; a key "/old/dir/p1.map.type" has this last segment,
		// and stripping it then appending "p1.map" yields "/old/dir/p1.map".
		String lastSegment = providerId + ".map.type"; //$NON-NLS-1$
		for (Map.Entry<String, Object> object : db.getCatalog().entrySet()) {
			Path path = null;
			String key = object.getKey();
			// Non-path catalog keys are skipped; path is assigned inside the condition only when
			// the key is a valid POSIX path.
			if (Path.isValidPosixPath(key) && lastSegment.equals((path = new Path(key)).lastSegment())) {
				// toFile().toPath() converts the name to platform separators, the same form
				// Paths.get produced.
				String oldMapName = path.removeLastSegments(1).append(providerId + ".map").toFile().toPath().toString(); //$NON-NLS-1$
				// The first match in catalog iteration order wins.
				if (db.exists(oldMapName))
					return oldMapName; // нашли правильного потомка

			}
		}

		// старый рабочий state не замапился
		return null;
	}

	@Override
	public synchronized void put(TranslationQueryEntity key, TranslationResultEntity value) {
		String storageKey = serializeKey(key);
		String storageValue = serializeValue(value);
		if (null == storageKey || null == storageValue)
			return;
		// Each single put is committed at once, so it writes through to disk.
		map.put(storageKey, storageValue);
		db.commit();
	}

	@Override
	public synchronized void putAll(Map<? extends TranslationQueryEntity, ? extends TranslationResultEntity> map) {
		// The parameter shadows the field, so the field is reached as this.map; the whole batch
		// gets one commit.
		for (Map.Entry<?, ?> en : map.entrySet()) {
			String storageKey = serializeKey(en.getKey());
			String storageValue = serializeValue(en.getValue());
			if (null == storageKey || null == storageValue)
				continue;
			this.map.put(storageKey, storageValue);
		}
		db.commit();
	}

	@Override
	public synchronized TranslationResultEntity get(TranslationQueryEntity key) {
		String storageKey = serializeKey(key);
		if (null == storageKey)
			return null;
		// An absent key returns null.
		String storageValue = this.map.get(storageKey);
		if (null == storageValue)
			return null;

		return this.deserializeValue(storageValue);
	}

	@Override
	public synchronized void remove(TranslationQueryEntity key) {
		String storageKey = serializeKey(key);
		if (null != storageKey)
			this.map.remove(storageKey);
		// Commits even when nothing was removed.
		db.commit();
	}

	@Override
	public synchronized void removeAll(Iterator<?> keys) {
		while (keys.hasNext()) {
			// Iterator elements may be any objects; they are serialized the same way, so only
			// those whose JSON matches a stored key are removed.
			String storageKey = serializeKey(keys.next());
			if (null != storageKey)
				this.map.remove(storageKey);
		}
		db.commit();
	}

	@Override
	public synchronized void removeAll() {
		this.map.clear();
		db.commit();
	}

	@Override
	public synchronized long size() {
		return this.map.size();
	}

	@Override
	public synchronized Map<TranslationQueryEntity, TranslationResultEntity> getAll() {
		Map<TranslationQueryEntity, TranslationResultEntity> retVal = new HashMap<>();
		// Decodes every stored entry into a new HashMap and drops entries that decode to null;
		// changes to the returned map do not reach disk.
		for (Map.Entry<String, String> en : this.map.entrySet()) {
			TranslationQueryEntity key = this.deserializeKey(en.getKey());
			TranslationResultEntity val = deserializeValue(en.getValue());
			if (null != key && null != val)
				retVal.put(key, val);
		}
		return retVal;
	}

	/**
	 * Takes Object so removeAll can pass iterator elements of unknown type.
	 */
	private String serializeKey(Object query) {
		return gson.toJson(query);
	}

	private TranslationQueryEntity deserializeKey(String key) {
		return gson.fromJson(key, TranslationQueryEntity.class);
	}

	private String serializeValue(Object result) {
		return gson.toJson(result);
	}

	private TranslationResultEntity deserializeValue(String value) {
		return gson.fromJson(value, TranslationResultEntity.class);
	}
}
