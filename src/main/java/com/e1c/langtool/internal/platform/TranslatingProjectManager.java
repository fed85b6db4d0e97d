/*
 * Caches a translating-project wrapper for each workspace project and keeps a two-way mapping
 * between a translating project's languages and the external projects that serve them, guarded by
 * one read-write lock. getProject fills the cache lazily through the injected factory and falls
 * back to a non-translating wrapper. register and deregister edit the project nature in the
 * project description, evict the cached wrapper and notify post-change listeners. A workspace
 * listener, installed by activate and removed by deactivate, drops cache and mapping entries when
 * a project is deleted or closed, and evicts wrappers whose .project file changed so the next
 * getProject call rebuilds them.
 */
package com.e1c.langtool.internal.platform;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslatingProjectChangeEvent;
import com.e1c.langtool.platform.TranslatingProjectChangeEvent.EventType;
import com.e1c.langtool.platform.TranslatingProjectChangeListener;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TranslatingProjectManager
		implements ITranslatingProjectManager
{
	@Inject
	private TranslateProjectFactoryService factoryService;

	/**
	 * Wrapper cache. getProject writes it under the write lock, but register(IProject, List),
	 * deregister and the POST_CHANGE handler remove entries without taking the lock.
	 */
	private final ConcurrentMap<IProject, ITranslatingProject> projects = new ConcurrentHashMap<>();
	/**
	 * External project to the translating project that registered it; a later registration of the
	 * same external project overwrites the earlier one.
	 */
	private final Map<IProject, IProject> externalToTranslatingProjects = new ConcurrentHashMap<>();
	/**
	 * Key is (translating project name, language code) and the value is the external project
	 * serving that language; keys hold the name rather than the IProject.
	 */
	private final Map<ProjectLocale, IProject> translatingToExternalProjects = new ConcurrentHashMap<>();

	/**
	 * Held around multi-step updates so that the two mapping maps and the cache are changed
	 * together.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private final IResourceChangeListener projectChangeListener = new ProjectChangeListener();

	private final ListenerList<TranslatingProjectChangeListener> postListeners = new ListenerList<>();

	/**
	 * Until this runs, deleted, closed or edited projects stay in the cache and mappings.
	 */
	public void activate()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(projectChangeListener, //
				IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE);
	}

	public void deactivate()
	{
		try
		{
			// Runs first so no workspace event can reach this manager after its listeners are
			// cleared.
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectChangeListener);
		}
		catch (IllegalStateException exc)
		{
			// Workspace can be already closed
		}
		postListeners.clear();
	}

	/**
	 * Records which languages of translatingProject are served by externalProject. If the project
	 * is accessible, not yet translating and languages is non-empty, a system job adds the nature
	 * later through register(IProject, List); the mapping update below runs at once and does not
	 * wait for that job. Example: languages [en, de] for project Main and external Ext give keys
	 * (Main,en) and (Main,de); an existing (Main,fr) to Ext entry is dropped, while (Main,fr) to
	 * another external stays.
	 */
	@Override
	public void register(ITranslatingProject translatingProject, IProject externalProject,
			Collection<TranslateLanguage> languages)
	{
		if (!translatingProject.isTranslating() && !languages.isEmpty() //
				&& translatingProject.getProject().isAccessible())
		{
			IProject project = translatingProject.getProject();
			// Immutable snapshot, so the job sees the languages as they were at call time.
			List<TranslateLanguage> langs = List.copyOf(languages);
			Job job = Job.create("Register project as translating", monitor -> {
				register(project, langs);
			});
			job.setSystem(true);
			job.schedule();
		}

		ITranslatingProject removed = null;
		lock.writeLock().lock();
		try
		{
			Set<ProjectLocale> keys = languages.stream() //
					.map(l -> new ProjectLocale(translatingProject.getProject().getName(), l.getLanguageCode())) //
					.collect(Collectors.toSet());

			boolean needUpdateTranslating = false;
			Iterator<Map.Entry<ProjectLocale, IProject>> iterator = translatingToExternalProjects.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<ProjectLocale, IProject> entry = iterator.next();
				// Only entries of this external project that are no longer listed are removed;
				// entries of other external projects are left alone.
				if (!keys.contains(entry.getKey()) //
						&& entry.getValue().equals(externalProject))
				{
					iterator.remove();
					needUpdateTranslating = true;
				}
			}

			keys.forEach(k -> translatingToExternalProjects.put(k, externalProject));
			externalToTranslatingProjects.put(externalProject, translatingProject.getProject());

			// The wrapper is evicted whenever a stale entry was removed or any language was given,
			// so getProject rebuilds it from current state.
			if (needUpdateTranslating || !keys.isEmpty())
			{
				removed = projects.remove(translatingProject.getProject());
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The event is sent only if a wrapper was cached, and only after the write lock is
		// released.
		if (removed != null)
		{
			fireChanged(new TranslatingProjectChangeEvent(removed, EventType.REGISTERED));
		}
	}

	/**
	 * Adds the translating nature to the project description and returns the rebuilt wrapper.
	 * Returns null when the description cannot be read or written. If validateNatureSet rejects
	 * the new set, the nature is not added but a wrapper is still returned and REGISTERED is still
	 * fired.
	 */
	@Override
	@Nullable
	public ITranslatingProject register(@NonNull IProject project, @NonNull List<TranslateLanguage> languages)
	{
		Assert.isNotNull(project, "Project cannot be null"); //$NON-NLS-1$
		// An empty list is rejected here with IllegalArgumentException.
		Assert.isLegal(!languages.isEmpty(), "Languages cannot be null"); //$NON-NLS-1$

		IProjectDescription description;
		try
		{
			description = project.getDescription();
		}
		catch (CoreException e)
		{
			CorePlugin.logError(e);
			return null;
		}

		String[] natures = description.getNatureIds();
		boolean hasNature = false;
		for (String nature : natures)
		{
			if (nature != null //
					&& nature.equals("com.e1c.langtool.TranslatingNature")) //$NON-NLS-1$
			{
				hasNature = true;
				break;
			}
		}
		IProgressMonitor monitor = new NullProgressMonitor();
		if (!hasNature)
		{
			// Example: natures [a, b] become [a, b, com.e1c.langtool.TranslatingNature].
			String[] newNatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			newNatures[natures.length] = "com.e1c.langtool.TranslatingNature"; //$NON-NLS-1$

			IWorkspace workspace = ResourcesPlugin.getWorkspace();

			// validate the natures before we set them
			IStatus status = workspace.validateNatureSet(newNatures);

			// only apply new nature, if the status is ok
			if (status.getCode() == IStatus.OK)
			{
				description.setNatureIds(newNatures);
				try
				{
					project.setDescription(description, monitor);
					// Eviction lets the getProject call below ask the factory again now that the
					// nature is present.
					projects.remove(project);
				}
				catch (CoreException e)
				{
					CorePlugin.logError(e);
					return null;
				}
			}

		}

		@NonNull
		ITranslatingProject translatingProject = getProject(project);
		TranslatingProjectChangeEvent event = new TranslatingProjectChangeEvent(translatingProject, EventType.REGISTERED);
		fireChanged(event);
		return translatingProject;
	}

	/**
	 * Removes the translating nature. The event is built first, so listeners get the wrapper as it
	 * was before the change. DEREGISTERED is fired when the description cannot be read, when the
	 * nature is absent (after evicting the cache), and after a write attempt; when validation
	 * fails, nothing is fired and the cache is kept.
	 */
	@Override
	public void deregister(@NonNull IProject project)
	{
		@NonNull
		TranslatingProjectChangeEvent event = new TranslatingProjectChangeEvent(getProject(project), EventType.DEREGISTERED);

		IProjectDescription description;
		try
		{
			description = project.getDescription();
		}
		catch (CoreException e)
		{
			CorePlugin.logError(e);
			fireChanged(event);
			return;
		}

		String[] natures = description.getNatureIds();
		boolean hasNature = false;
		for (String nature : natures)
		{
			if (nature != null //
					&& nature.equals("com.e1c.langtool.TranslatingNature")) //$NON-NLS-1$
			{
				hasNature = true;
				break;
			}
		}
		if (!hasNature)
		{
			projects.remove(project);
			fireChanged(event);
			return;
		}

		// Example: [a, com.e1c.langtool.TranslatingNature, b] becomes [a, b].
		String[] newNatures = new String[natures.length - 1];
		for (int i = 0, j = 0; i < natures.length; i++)
		{
			String nature = natures[i];
			if (!"com.e1c.langtool.TranslatingNature".equals(nature)) //$NON-NLS-1$
			{
				newNatures[j] = nature;
				j++;
			}
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// validate the natures before we set them
		IStatus status = workspace.validateNatureSet(newNatures);

		// only apply new nature, if the status is ok
		if (status.getCode() == IStatus.OK)
		{
			IProgressMonitor monitor = new NullProgressMonitor();
			description.setNatureIds(newNatures);
			try
			{
				project.setDescription(description, monitor);
				projects.remove(project);
			}
			catch (CoreException e)
			{
				CorePlugin.logError(e);
			}
			fireChanged(event);
		}
	}

	/**
	 * Double-checked lookup: a cache hit needs only the read lock, and a miss is built under the
	 * write lock. A null project gets an uncached NonTranslatingProject. Inaccessible projects and
	 * factory results of null are cached as NonTranslatingProject too, so later changes show only
	 * after eviction.
	 */
	@Override
	@NonNull
	public ITranslatingProject getProject(@Nullable IProject project)
	{
		if (project == null)
		{
			return new NonTranslatingProject(project);
		}
		ITranslatingProject translatingProject = null;
		lock.readLock().lock();
		try
		{
			translatingProject = projects.get(project);
			if (translatingProject != null)
			{
				return translatingProject;
			}
		}
		finally
		{
			lock.readLock().unlock();
		}

		lock.writeLock().lock();
		try
		{
			// Checked again because another thread may have filled the entry between releasing the
			// read lock and taking the write lock.
			translatingProject = projects.get(project);
			if (translatingProject != null)
			{
				return translatingProject;
			}
			if (project.isAccessible())
			{
				translatingProject = factoryService.createTranslatingProject(project);
			}

			if (translatingProject == null)
			{
				translatingProject = new NonTranslatingProject(project);
			}
			projects.put(project, translatingProject);
			return translatingProject;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	@NonNull
	public ITranslatingProject getProject(@NonNull String projectName)
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// An invalid name throws IllegalArgumentException; a valid name gives a handle even if no
		// such project exists.
		Assert.isLegal(root.getFullPath().isValidSegment(projectName), "Project name is not valid name"); //$NON-NLS-1$
		IProject project = root.getProject(projectName);
		return getProject(project);
	}

	@Override
	public void addPostChangeListener(TranslatingProjectChangeListener listener)
	{
		postListeners.add(listener);
	}

	@Override
	public void removePostChangeListener(TranslatingProjectChangeListener listener)
	{
		postListeners.remove(listener);
	}

	@Override
	@NonNull
	public IProject getLanguageProject(@NonNull IProject project, @NonNull TranslateLanguage language)
	{
		return getLanguageProject(getProject(project), language);
	}

	/**
	 * When no external project is mapped for the language, the translating project itself is
	 * returned.
	 */
	@Override
	@NonNull
	public IProject getLanguageProject(@NonNull ITranslatingProject project, @NonNull TranslateLanguage language)
	{
		lock.readLock().lock();
		try
		{
			ProjectLocale key = new ProjectLocale(project.getProject().getName(), language.getLanguageCode());
			IProject external = translatingToExternalProjects.get(key);
			if (external == null)
			{
				external = project.getProject();
			}
			return external;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Uses two read-lock phases because getProject may take the write lock, and a
	 * ReentrantReadWriteLock read lock cannot be upgraded. An unknown external project yields an
	 * empty list.
	 */
	@Override
	public Collection<TranslateLanguage> getLanguagesForExternalProject(IProject externalProject)
	{
		List<TranslateLanguage> result = new ArrayList<>();
		IProject translatingProject = null;
		lock.readLock().lock();
		try
		{
			translatingProject = externalToTranslatingProjects.get(externalProject);
			if (translatingProject == null)
			{
				return result;
			}
		}
		finally
		{
			lock.readLock().unlock();
		}

		ITranslatingProject translating = getProject(translatingProject);
		lock.readLock().lock();
		try
		{
			String projectName = translatingProject.getName();
			// A language is kept only if its key still maps to this same external project.
			for (TranslateLanguage language : translating.getInterfaceLanguages())
			{
				ProjectLocale key = new ProjectLocale(projectName, language.getLanguageCode());
				IProject project = translatingToExternalProjects.get(key);
				if (externalProject.equals(project))
				{
					result.add(language);
				}
			}

			return result;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@Override
	@NonNull
	public Optional<ITranslatingProject> getTranslatingForExternalProject(IProject externalProject)
	{
		IProject translating = null;
		lock.readLock().lock();
		try
		{
			translating = externalToTranslatingProjects.get(externalProject);
			if (translating == null)
			{
				return Optional.empty();
			}
		}
		finally
		{
			lock.readLock().unlock();
		}

		// getProject never returns null, so the Optional is present here, though it may hold a
		// NonTranslatingProject.
		return Optional.ofNullable(getProject(translating));
	}

	@Override
	public Collection<IProject> getAllExternalProjects(ITranslatingProject translatingProject)
	{
		lock.readLock().lock();
		try
		{
			// Keys are matched by project name; collecting to a set merges external projects that
			// serve several languages.
			return translatingToExternalProjects.entrySet().stream() //
					.filter(e -> e.getKey().projectName.equals(translatingProject.getProject().getName())) //
					.map(Map.Entry::getValue) //
					.collect(Collectors.toSet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	protected void fireChanged(TranslatingProjectChangeEvent event)
	{
		// SafeRunner logs listener exceptions itself; the outer catch logs anything that escapes
		// it, so one failing listener does not stop the rest.
		for (TranslatingProjectChangeListener listener : postListeners)
		{
			try
			{
				SafeRunner.run(() -> {
					listener.changed(event);
				});
			}
			catch (Throwable t)
			{
				CorePlugin.logError(t);
			}
		}
	}

	/**
	 * Handles a removed project whether it is the translating side or the external side. Example:
	 * deleting external Ext linked to Main drops every key mapped to Ext, the Ext to Main link and
	 * the cached wrapper of Main; deleting Main drops its keys by name and every link that points
	 * to Main.
	 */
	private void removeProject(IProject project)
	{
		ITranslatingProject translating = null;
		lock.writeLock().lock();
		try
		{
			translating = projects.remove(project);
			String projectName = project.getName();
			Iterator<Map.Entry<ProjectLocale, IProject>> iterator = translatingToExternalProjects.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<ProjectLocale, IProject> entry = iterator.next();
				if (entry.getValue().equals(project) //
						|| entry.getKey().getProjectName().equals(projectName))
				{
					iterator.remove();
				}
			}

			IProject translatingProject = externalToTranslatingProjects.remove(project);
			if (translatingProject != null)
			{
				ITranslatingProject translatingOfExternal = projects.remove(translatingProject);
				// The wrapper of the linked translating project is reported instead when the
				// removed project had no cached wrapper or its wrapper is not translating.
				if (translatingOfExternal != null && (translating == null || !(translating.isTranslating())))
				{
					translating = translatingOfExternal;
				}
			}

			Iterator<Map.Entry<IProject, IProject>> externalIterator = externalToTranslatingProjects.entrySet().iterator();
			while (externalIterator.hasNext())
			{
				Map.Entry<IProject, IProject> entry = externalIterator.next();
				if (entry.getValue().equals(project))
				{
					externalIterator.remove();
				}
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Notification happens after the lock is released.
		if (translating != null)
		{
			TranslatingProjectChangeEvent changeEvent = new TranslatingProjectChangeEvent(translating, EventType.DEREGISTERED);
			fireChanged(changeEvent);
		}
	}

	/**
	 * Runs on the workspace notification thread and reacts only to the three event types that
	 * activate subscribes to.
	 */
	private class ProjectChangeListener
			implements IResourceChangeListener
	{
		private static final String PROJECT_FILENAME = ".project"; //$NON-NLS-1$

		@Override
		public void resourceChanged(IResourceChangeEvent event)
		{
			IResource res = event.getResource();
			if (event.getType() == IResourceChangeEvent.PRE_DELETE //
					|| event.getType() == IResourceChangeEvent.PRE_CLOSE)
			{
				if (res instanceof IProject)
				{
					removeProject((IProject)res);
				}
			}
			else
			{
				if (event.getType() == IResourceChangeEvent.POST_CHANGE)
				{
					IResourceDelta delta = event.getDelta();
					if (delta == null)
					{
						return;
					}
					Iterator<Map.Entry<IProject, ITranslatingProject>> iterator = projects.entrySet().iterator();
					while (iterator.hasNext())
					{
						Map.Entry<IProject, ITranslatingProject> entry = iterator.next();
						// Looks for /<project>/.project in the delta; any change to that file, not
						// only nature edits, evicts the wrapper.
						IResourceDelta projectDelta = delta.findMember(entry.getKey().getFullPath().append(PROJECT_FILENAME));
						if (projectDelta != null)
						{
							TranslatingProjectChangeEvent changeEvent = new TranslatingProjectChangeEvent(entry.getValue(),
									EventType.CHANGED);
							// Removing through the iterator is allowed while iterating a
							// ConcurrentHashMap; each listener is notified in the same pass.
							iterator.remove();
							fireChanged(changeEvent);
						}
					}
				}
			}
		}
	}

	/**
	 * Immutable map key for a (project name, language code) pair. Its hash is computed once in the
	 * constructor, which is valid because both fields are final.
	 */
	private static final class ProjectLocale
	{
		private final String projectName;
		private final String locale;
		private final int hashCode;

		public ProjectLocale(String projectName, String locale)
		{
			this.projectName = projectName;
			this.locale = locale;
			this.hashCode = getHashCode();
		}

		@Override
		public int hashCode()
		{
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProjectLocale other = (ProjectLocale)obj;
			// Null fields compare equal only to null, matching the null-safe hash below.
			if (locale == null)
			{
				if (other.locale != null)
					return false;
			}
			else if (!locale.equals(other.locale))
				return false;
			if (projectName == null)
			{
				if (other.projectName != null)
					return false;
			}
			else if (!projectName.equals(other.projectName))
				return false;
			return true;
		}

		public String getProjectName()
		{
			return projectName;
		}

		private int getHashCode()
		{
			// Example: locale null and projectName null give 31 * (31 * 1 + 0) + 0 = 961.
			final int prime = 31;
			int result = 1;
			result = prime * result + (locale == null ? 0 : locale.hashCode());
			result = prime * result + (projectName == null ? 0 : projectName.hashCode());
			return result;
		}
	}
}
