/*
 * Caches one Storage per project and segment pair, created lazily by the subclass. When the
 * settings manager reports a change for a project, every cached storage of that project is dropped
 * and disposed. Segment ids and descriptions come from the subclass's per-project settings. The
 * provider registers with the settings manager on initialize and whenever it creates a storage,
 * and unregisters once its cache is empty.
 */
package com.e1c.langtool.storage;

import com.e1c.langtool.common.Pair;
import com.e1c.langtool.storage.model.ResourceStorageSettings;
import com.e1c.langtool.storage.model.StorageSettings;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractFileStorageProvider implements ITranslationStorageProvider {
	/**
	 * A concurrent map, so computeIfAbsent builds at most one storage per key even when callers
	 * race.
	 */
	private final Map<Pair<IProject, String>, Storage> storageSegments = Maps.newConcurrentMap();
	protected final IStorageSettingsManager storageSettingsManager;
	private final IStorageSettingsChangeListener settingsChangeListener = this::settingsChanged;

	public AbstractFileStorageProvider(IStorageSettingsManager storageSettingsManager) {
		this.storageSettingsManager = storageSettingsManager;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void initialize(IProject project, List<String> segments) {
		storageSettingsManager.addChangeListener(settingsChangeListener);
	}

	@Override
	public List<String> getStorageSegments(IProject project) {
		Collection<? extends ResourceStorageSettings> settings = getProjectSettings(project);
		if (settings == null) {
			// A project without settings has no segments.
			return List.of();
		}
		return settings.stream().map(StorageSettings::getId).collect(Collectors.toList());
	}

	@Override
	public String getStorageDescription(IProject project, String segment) {
		Collection<? extends ResourceStorageSettings> settings = getProjectSettings(project);
		if (settings == null) {
			return segment;
		}
		// Segment ids are matched ignoring case. An unknown segment is described by its own id.
		return settings.stream()
			.filter(s -> segment.equalsIgnoreCase(s.getId()))
			.map(StorageSettings::getPresentation)
			.findFirst().orElse(segment);
	}

	protected abstract Collection<? extends ResourceStorageSettings> getProjectSettings(IProject project);

	@Override
	public Storage getStorage(IProject project, String segment) {
		Assert.isNotNull(project);
		Assert.isNotNull(segment);
		Pair<IProject, String> key = new Pair<>(project, segment);
		return storageSegments.computeIfAbsent(key, k -> {
			// This runs only when the key is new, so the listener is registered again whenever a
			// storage is created, including after settingsChanged has removed it.
			storageSettingsManager.addChangeListener(settingsChangeListener);
			return createStorage(k.getKey(), k.getValue());
		});
	}

	protected void settingsChanged(IProject project, boolean projectClosed) {
		Iterator<Entry<Pair<IProject, String>, Storage>> iterator = storageSegments.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Pair<IProject, String>, Storage> entry = iterator.next();
			// Every segment of the changed project leaves the map before its storage is disposed,
			// so a later getStorage builds a fresh storage from the new settings.
			if (project.equals(entry.getKey().getKey())) {
				iterator.remove();
				disposeStorage(entry.getKey().getKey(), entry.getKey().getValue(), entry.getValue());
			}
		}
		// With nothing cached the listener is dropped; the next getStorage adds it back.
		if (storageSegments.isEmpty()) {
			storageSettingsManager.removeChangeListener(settingsChangeListener);
		}
	}

	protected abstract Storage createStorage(IProject project, String segment);

	protected void disposeStorage(IProject project, String segment, Storage storage) {
		// Only AbstractFileStorage instances get a dispose call here; other storages are just
		// forgotten.
		if (storage instanceof AbstractFileStorage) {
			((AbstractFileStorage) storage).dispose();
		}
	}
}
