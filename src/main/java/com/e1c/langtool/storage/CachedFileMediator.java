/*
 * Keeps loaded translation file editors in a bounded cache and writes their changes back to the
 * workspace. getFileOrLoad first reuses an editor that was parked after eviction, and otherwise
 * creates and loads a new one. When the cache drops a dirty editor, the removal handler parks it
 * by path and asks for an auto-save. A delayed workspace job then saves the parked editors,
 * followed by the dirty cached ones. An open batch holds auto-saves back unless editors are
 * parked, and a resource listener added on load drops editors whose files change on disk or whose
 * project closes or is deleted.
 */
package com.e1c.langtool.storage;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.common.hash.HashFunction;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

@Singleton
public class CachedFileMediator {
	/**
	 * Comes from the plugin's injector, where the class is marked singleton. Storages still create
	 * their own instances through the public constructor.
	 */
	public static CachedFileMediator getSharedInstance() {
		return CorePlugin.getDefault().getInjector()
				.getInstance(CachedFileMediator.class);
	}

	/**
	 * Holds at most 100 editors, each dropped after five minutes without access. Every removal,
	 * explicit ones and invalidateAll included, goes through fileRemovalHandler.
	 */
	protected final Cache<IFile, IFileEditor<?>> filesCache = CacheBuilder.newBuilder().maximumSize(100)
			.expireAfterAccess(5, TimeUnit.MINUTES).removalListener(this::fileRemovalHandler)
			.build();
	/**
	 * A live view of filesCache, so removing an entry here also evicts it from the cache and fires
	 * the removal handler.
	 */
	private final ConcurrentMap<IFile, IFileEditor<?>> files;
	/**
	 * Dirty editors pushed out of the cache, keyed by portable full path. The map is sorted, so
	 * the save job drains them in path order.
	 */
	protected final ConcurrentNavigableMap<String, IFileEditor<?>> evictedTranslationFiles;
	private final IResourceChangeListener translationsChangeListener;

	private boolean saveAutomatically = true;
	private final AtomicInteger updateLockCounter = new AtomicInteger(0);
	private final StoreFileDictionaryJob saveJob;
	private final Provider<ITranslationFileEditorFactory<?>> factoryProvider;
	/**
	 * Created lazily on the first load from factoryProvider. It is volatile so that other threads
	 * see the assigned factory.
	 */
	private volatile ITranslationFileEditorFactory<?> factory;
	private final IResourceRuleFactory ruleFactory;

	public CachedFileMediator(Provider<ITranslationFileEditorFactory<?>> factoryProvider) {
		this.files = filesCache.asMap();
		this.evictedTranslationFiles = new ConcurrentSkipListMap<>();
		this.saveJob = new StoreFileDictionaryJob();
		this.translationsChangeListener = new FileChangeListener();
		this.ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
		this.factoryProvider = factoryProvider;
	}

	public void dispose() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.removeResourceChangeListener(translationsChangeListener);
		updateLockCounter.set(0);
		// Each cached editor passes through fileRemovalHandler, so dirty ones are parked and may
		// schedule a save. The parked map itself is kept.
		filesCache.invalidateAll();
	}

	/**
	 * Returns null for a null file or when loading throws, which is logged.
	 */
	public <T> IFileEditor<T> getFileOrLoad(IFile file, IProject project, TranslateLanguage language) {
		if (file != null) {
			IFileEditor<T> translationFile;
			try {
				// Exceptions thrown by the loader come back wrapped by the cache and are logged
				// below.
				translationFile = (IFileEditor<T>) filesCache.get(file, () -> {
					// A parked editor still holds its unsaved edits, so it is preferred over
					// rereading the file.
					IFileEditor<T> editor = (IFileEditor<T>) evictedTranslationFiles
							.remove(file.getFullPath().toPortableString());
					if (editor == null) {
						editor = (IFileEditor<T>) getTranslationFileEditorFactory().getFileEditor(file, project,
								language);
						editor.load();
						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						// The listener is added on each fresh load and is removed again once the
						// cache is empty.
						workspace.addResourceChangeListener(translationsChangeListener);
					}
					return editor;
				});
			} catch (ExecutionException | UncheckedExecutionException e) {
				CorePlugin.logError(e);
				return null;
			}
			return translationFile;
		}
		return null;
	}

	public void beginBatchUpdate() {
		// Wait for pending saves before grabbing the lock
		try {
			// Joining first lets a save that is already running or scheduled finish before this
			// batch starts counting.
			joinSave();
		} catch (InterruptedException e) {
			CorePlugin.logError(e);
		}
		updateLockCounter.incrementAndGet();
	}

	public void endBatchUpdate() {
		int lockCounterValue = updateLockCounter.decrementAndGet();
		// More ends than begins fail here with an IllegalArgumentException, after the counter has
		// already gone negative.
		Assert.isLegal(lockCounterValue >= 0, "Disbalanced beginBatchUpdate()/endBatchUpdate()");
		runAutoSaveOnDemand();
		// Only the outermost end joins the save job; inner ends return without waiting.
		if (lockCounterValue == 0) {
			try {
				joinSave();
			} catch (InterruptedException e) {
				CorePlugin.logError(e);
			}
		}
	}

	public void runAutoSaveOnDemand() {
		// For example, with the counter at 1 and nothing parked, no save is scheduled. With one
		// parked editor, a save runs after one second even inside the batch.
		if (saveAutomatically && (!evictedTranslationFiles.isEmpty() || updateLockCounter.get() < 1)) {
			saveJob.schedule(1000L);
		}
	}

	/**
	 * Saves one cached editor right away under the rule that creates the file with its missing
	 * folders. Returns null when the file is not cached, on IOException, or when nothing is
	 * returned by the save.
	 */
	public byte[] save(IFile file, HashFunction hashFunction) {
		Assert.isNotNull(file);
		IFileEditor<?> fileEditor = files.get(file);
		if (fileEditor != null) {
			// Climbs to the highest missing ancestor so that the rule also covers folder creation.
			// For a/b/x.lstr where only the project exists, the rule is built for folder a.
			IResource created = file;
			while (!created.getParent().exists()) {
				created = created.getParent();
			}
			ISchedulingRule rule = ruleFactory.createRule(created);
			try {
				Job.getJobManager().beginRule(rule, new NullProgressMonitor());
				return saveOrDeleteEmpty(fileEditor, hashFunction, new NullProgressMonitor());
			} catch (IOException e) {
				CorePlugin.logError(e);
			} finally {
				Job.getJobManager().endRule(rule);
			}
		}
		return null;
	}

	public void joinSave() throws InterruptedException {
		saveJob.join();
	}

	private void fileRemovalHandler(RemovalNotification<IFile, IFileEditor<?>> notification) {
		IFileEditor<?> translationsFile = notification.getValue();
		// A clean editor is simply dropped. A dirty one is parked so its edits survive eviction,
		// to be saved by the job or picked up again by getFileOrLoad.
		if (translationsFile.isDirty()) {
			evictedTranslationFiles.put(notification.getKey().getFullPath().toPortableString(), translationsFile);
			runAutoSaveOnDemand();
		}
		// Once nothing is cached, file changes are no longer tracked.
		if (files.isEmpty()) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(translationsChangeListener);
		}
	}

	private byte[] saveOrDeleteEmpty(IFileEditor<?> translationsFile, HashFunction hashFunction, IProgressMonitor monitor)
			throws IOException {
		// A canceled monitor skips the editor entirely and leaves it unsaved.
		if (monitor.isCanceled()) {
			return null;
		}
		// An editor with no content deletes its file instead of writing an empty one.
		if (translationsFile.isEmpty()) {
			translationsFile.delete();
		} else {
			IProject project = translationsFile.getFile().getProject();
			createFoldersByPath(project, translationsFile.getFile().getProjectRelativePath(), monitor);
			// An inaccessible project is skipped without saving and without an error.
			if (project.isAccessible()) {
				// Only the hashing overload returns bytes; the plain save path yields null.
				if (hashFunction != null) {
					return translationsFile.save(hashFunction, monitor);
				} else {
					translationsFile.save(monitor);
				}
			}
		}
		return null;
	}

	private ITranslationFileEditorFactory<?> getTranslationFileEditorFactory() {
		if (factory == null) {
			factory = factoryProvider.get();
		}
		return factory;
	}

	private void createFoldersByPath(IProject project, IPath path, IProgressMonitor progress) {
		IFolder folder = null;
		// Stops before the last segment, which is the file name. For src/l10n/ru.lstr it creates
		// src and then src/l10n when they are missing.
		for (int i = 0; i < path.segmentCount() - 1; i++) {
			if (!project.isAccessible() || progress.isCanceled()) {
				break;
			}
			if (folder == null) {
				folder = project.getFolder(path.segment(i));
			} else {
				folder = folder.getFolder(path.segment(i));
			}
			if (!folder.exists()) {
				try {
					// A failure is only logged, and the remaining segments are still tried.
					folder.create(false, true, progress);
				} catch (CoreException e) {
					CorePlugin.logError(e);
				}
			}
		}
	}

	protected class StoreFileDictionaryJob extends Job {
		public StoreFileDictionaryJob() {
			super(Messages.CachedFileMediator_Saving_translations);
			super.setUser(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask(Messages.CachedFileMediator_Saving_translations, IProgressMonitor.UNKNOWN);
			// With nothing cached and nothing parked, there is nothing to write.
			if (files.isEmpty() && evictedTranslationFiles.isEmpty()) {
				return Status.OK_STATUS;
			}
			try {
				// Running inside one workspace operation batches the resource-change notifications
				// for all the writes.
				ResourcesPlugin.getWorkspace().run(m -> {
					m.beginTask(Messages.CachedFileMediator_Saving_translations, files.size());
					Entry<String, IFileEditor<?>> evictedEntry;
					// A saved editor leaves the map, so each pass shrinks it. A failed save keeps its
					// editor parked and cancels, which ends the loop with the rest still parked.
					while (!m.isCanceled() && (evictedEntry = evictedTranslationFiles.firstEntry()) != null) {
						// Returning null removes the entry once it is saved; returning the editor
						// keeps it parked after a failure.
						evictedTranslationFiles.computeIfPresent(evictedEntry.getKey(), (k, v) -> {
							ISchedulingRule rule = ruleFactory.createRule(v.getFile());
							try {
								Job.getJobManager().beginRule(rule, monitor);
								saveOrDeleteEmpty(v, null, m);
							} catch (IOException e) {
								CorePlugin.logError(e);
								m.setCanceled(true);
								return v;
							} finally {
								Job.getJobManager().endRule(rule);
							}
							return null;
						});
					}
					// Dirty cached editors are saved next and removed from the cache, which sends
					// each of them through fileRemovalHandler.
					final Iterator<Entry<IFile, IFileEditor<?>>> iterator = files.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<IFile, IFileEditor<?>> entry = iterator.next();
						IFileEditor<?> translationsFile = entry.getValue();
						if (!m.isCanceled() && translationsFile.isDirty()) {
							ISchedulingRule rule = ruleFactory.createRule(translationsFile.getFile());
							try {
								Job.getJobManager().beginRule(rule, monitor);
								saveOrDeleteEmpty(translationsFile, null, m);
								iterator.remove();
								m.worked(1);
							} catch (IOException e) {
								CorePlugin.logError(e);
								m.setCanceled(true);
								// An IO failure cancels the job and leaves the remaining dirty
								// editors cached for a later run.
								return;
							} finally {
								Job.getJobManager().endRule(rule);
							}
						}
					}
				}, monitor);
				// Reports cancel when the job's own monitor is canceled.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
			} catch (CoreException e) {
				CorePlugin.logError(e);
				return CorePlugin.createErrorStatus(e.getLocalizedMessage(), e);
			}
			if (files.isEmpty()) {
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(translationsChangeListener);
			}
			return Status.OK_STATUS;
		}
	}

	private class FileChangeListener implements IResourceChangeListener {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// With nothing cached there is nothing to invalidate.
			if (files.isEmpty()) {
				return;
			}
			switch (event.getType()) {
			case IResourceChangeEvent.POST_CHANGE:
				for (IFile f : files.keySet()) {
					IResourceDelta delta = event.getDelta().findMember(f.getFullPath());
					if (delta != null) {
						// An added or removed file, or a change to its content or a replacement,
						// drops the cached editor so the next load reads the file again. A dirty
						// editor dropped this way is parked by the removal handler and reused
						// instead of being reread.
						if (delta.getKind() == IResourceDelta.REMOVED || delta.getKind() == IResourceDelta.ADDED) {
							files.remove(f);
						} else if (delta.getKind() == IResourceDelta.CHANGED
								&& (delta.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
							files.remove(f);
						}
					}
				}
				break;
			case IResourceChangeEvent.PRE_CLOSE:
			case IResourceChangeEvent.PRE_DELETE:
				IResource res = event.getResource();
				// Only closing or deleting a whole project is handled. The project's cached
				// editors are discarded first and its parked ones second, so the second sweep also
				// catches dirty editors that the first sweep parked.
				if (res instanceof IProject) {
					Iterator<IFile> iterator = files.keySet().iterator();
					while (iterator.hasNext()) {
						IFile file = iterator.next();
						if (res.equals(file.getProject())) {
							iterator.remove();
						}
					}
					Iterator<Entry<String, IFileEditor<?>>> evictedIterator = evictedTranslationFiles.entrySet().iterator();
					while (evictedIterator.hasNext()) {
						Entry<String, IFileEditor<?>> entry = evictedIterator.next();
						IFile file = entry.getValue().getFile();
						if (file != null && file.getProject().equals(res)) {
							evictedIterator.remove();
						}
					}
				}
				break;
			}
		}
	}
}
