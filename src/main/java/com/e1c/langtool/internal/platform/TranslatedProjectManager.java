/*
 * Resolves, for a workspace project, the translated-project model that some translating source
 * project declares for it, and caches the answer per project. A lookup scans every workspace
 * project through the translating-project manager and falls back to a NonTranslatedProject. Cached
 * entries are dropped when a project is about to close or be deleted, or when a source project's
 * translated set changes. activate must run to register both listeners, and deactivate removes
 * them. Every read and write of the cache locks on the map.
 */
package com.e1c.langtool.internal.platform;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslatingProjectChangeListener;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;

public class TranslatedProjectManager implements ITranslatedProjectManager
{
	@Inject
	private ITranslatingProjectManager translatingProjectManager;

	/**
	 * A concurrent map, yet compound check-then-update steps still lock on it.
	 */
	private Map<IProject, ITranslatedProject> projects;
	private IResourceChangeListener projectChangeListener;
	private TranslatingProjectChangeListener translatingListener;

	public TranslatedProjectManager()
	{
		projects = new ConcurrentHashMap<>();
		projectChangeListener = new ProjectChangeListener();
		// Called after the translating-project manager reports a change to a source project.
		translatingListener = event -> {
			updateProjects(event.getProject());
		};
	}

	public void activate()
	{
		// projectChanges
		ResourcesPlugin.getWorkspace().addResourceChangeListener(projectChangeListener,
				IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
		translatingProjectManager.addPostChangeListener(translatingListener);
	}

	public void deactivate()
	{
		try
		{
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectChangeListener);
		}
		catch (IllegalStateException e)
		{
			// the workspace may already be shut down
		}
		translatingProjectManager.removePostChangeListener(translatingListener);
	}

	@Override
	public ITranslatedProject getProject(IProject project)
	{
		synchronized (projects)
		{
			ITranslatedProject translatedProject = projects.get(project);
			// Only entries whose isTranslated is true are revalidated: one whose source is gone,
			// or whose source no longer lists it, is dropped and re-resolved below.
			if (translatedProject != null && translatedProject.isTranslated() && (translatedProject.getSourceProject() == null
					|| !translatedProject.getSourceProject().getTranslatedProjects().contains(translatedProject)))
			{
				projects.remove(project);
				translatedProject = null;
			}
			if (translatedProject != null)
				return translatedProject;

			// Matching is by name: this project's name is compared with each declared translated
			// project's getProjectName.
			IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < allProjects.length; i++)
			{
				IProject iProject = allProjects[i];
				ITranslatingProject sourceProject = translatingProjectManager.getProject(iProject);
				if (!sourceProject.isTranslating())
					continue;
				if (sourceProject.getTranslatedProjects().isEmpty())
					continue;
				for (ITranslatedProject translated : sourceProject.getTranslatedProjects())
				{
					if (project.getName().equals(translated.getProjectName()))
					{
						projects.put(project, translated);
						return translated;
					}
				}
			}

			// The fallback is cached too, so it is returned until an event clears it.
			translatedProject = new NonTranslatedProject(project);
			projects.put(project, translatedProject);
			return translatedProject;
		}
	}

	@Override
	public ITranslatedProject getProject(String projectName)
	{
		// The workspace root gives a handle even for a name with no existing project; unless some
		// source declares that name, it resolves to a NonTranslatedProject.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return getProject(project);
	}

	private void updateProjects(ITranslatingProject sourceProject)
	{
		synchronized (projects)
		{
			// When the source stops translating or declares nothing, every cached translated entry
			// is cleared, not only this source's. Any entry whose source is this project is
			// cleared as well.
			if (!sourceProject.isTranslating() || sourceProject.getTranslatedProjects().isEmpty())
			{
				for (Iterator<Map.Entry<IProject, ITranslatedProject>> iterator = projects.entrySet().iterator(); iterator.hasNext();)
				{
					Map.Entry<IProject, ITranslatedProject> entry = iterator.next();
					if (entry.getValue().isTranslated()
							|| (entry.getValue().getSourceProject() != null
									&& sourceProject.getProject().equals(entry.getValue().getSourceProject().getProject())))
						iterator.remove();
				}
				return;
			}

			for (ITranslatedProject project : sourceProject.getTranslatedProjects())
			{
				// Otherwise only entries that differ from what the source now declares are
				// evicted, so the next lookup resolves them afresh.
				ITranslatedProject registered = projects.get(project.getProject());
				if (registered != null && !project.equals(registered))
				{
					projects.remove(project.getProject());
				}
			}
		}
	}

	private class ProjectChangeListener implements IResourceChangeListener
	{

		@Override
		public void resourceChanged(IResourceChangeEvent event)
		{
			IResource res = event.getResource();
			// Removes the closing or deleted project's entry so that a reopened or recreated
			// project is resolved again.
			if ((event.getType() == IResourceChangeEvent.PRE_DELETE || event.getType() == IResourceChangeEvent.PRE_CLOSE)
					&& res instanceof IProject)
			{
				synchronized (projects)
				{
					ITranslatedProject project = projects.get(res);
					if (project != null)
						projects.remove(res);
				}
			}
		}
	}
}
