/*
 * An event whose source is a project, plus a path inside it. The one-argument constructor uses the
 * project's own project-relative path.
 */
package com.e1c.langtool.collector;

import java.util.EventObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public final class CacheChangeEvent
    extends EventObject
{

	private static final long serialVersionUID = -4829044188460423700L;

	private final IPath path;

	public CacheChangeEvent(IProject project)
	{
		this(project, project.getProjectRelativePath());
	}

	public CacheChangeEvent(IProject project, IPath path)
	{
		super(project);
		this.path = path;
	}

	public IProject getProject()
	{
		return (IProject)getSource();
	}

	public IPath getPath()
	{
		return path;
	}

}
