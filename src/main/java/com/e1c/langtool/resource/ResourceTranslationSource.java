package com.e1c.langtool.resource;

import com.e1c.langtool.TranslationSource;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Default dictionary translation source based on {@link IResource}
 */
public class ResourceTranslationSource implements TranslationSource
{

	private final IProject project;
	private final IResource resource;

	/**
	 * Creates new source for resource (project will be {@link IResource#getProject()}).
	 * 
	 * @param resource Resource
	 */
	public ResourceTranslationSource(IResource resource)
	{
		this(resource, null);
	}

	/**
	 * Creates new source for resource and its specific project.
	 * 
	 * @param resource Resource
	 * @param project Project
	 */
	public ResourceTranslationSource(IResource resource, IProject project)
	{
		this.project = project;
		this.resource = resource;
	}

	@Override
	public IProject getProject()
	{
		// An explicitly given project wins. Otherwise the resource's own project is used.
		if (project != null)
		{
			return project;
		}
		// All getters dereference resource, so it must not be null.
		return resource.getProject();
	}

	@Override
	public Object getSourceObject()
	{
		return resource;
	}

	@Override
	public String getId()
	{
		// The id is only the project-relative path, so files at the same relative path in
		// different projects get the same id.
		return resource.getProjectRelativePath().toString();
	}

	@Override
	public @Nullable IPath getProjectRelativePath()
	{
		return resource.getProjectRelativePath();
	}

}
