package com.e1c.langtool;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.settings.FeatureSettings;

import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Equality and the hash use only the feature key, the full path and the value, so two keys that
 * differ only in feature settings are equal.
 */
public final class ContextTranslationKeyImpl
    implements ContextTranslationKey
{

	private static final long serialVersionUID = 5060134311075419913L;

	private final String fullPath;

	/**
	 * Transient, so it is null after deserialization; getResourceId then rebuilds it from
	 * fullPath.
	 */
	private transient IPath resourceId;

	private final FeatureKey featureKey;

	private final FeatureSettings featureSettings;

	private final String value;

	/**
	 * Transient like resourceId; getSourceProject restores it from the first segment of fullPath.
	 */
	private transient IProject project;

	/**
	 * Computed once, which works because every field it covers is final.
	 */
	private final int hashCode;

	/**
	 * Conctructor
	 * 
	 * @param project - owner of {@code resourceId}
	 * @param resourceId
	 * @param featureKey - uniqueu key of feature
	 * @param featureSettings - feachure settings
	 * @param value - text of feacure
	 */
	public ContextTranslationKeyImpl(IProject project, IPath resourceId, FeatureKey featureKey,
	    FeatureSettings featureSettings, String value)
	{
		this.project = project;
		this.resourceId = resourceId;
		this.featureKey = featureKey;
		this.featureSettings = featureSettings;
		this.value = value;

		// Example: project /P with resourceId a/b.txt gives /P/a/b.txt. A project path alone has
		// one segment, so an empty resourceId is rejected.
		var path = project.getFullPath().append(resourceId);
		Assert.isLegal(path.segmentCount() > 1, "Path cannot be less that 2 segments");
		fullPath = path.toString();
		hashCode = Objects.hash(featureKey, fullPath, value);
	}

	/**
	 * Conctructor for main resource file
	 * 
	 * @param mainResource - main resource file
	 * @param featureKey - uniqueu key of feature
	 * @param featureSettings - feachure settings
	 * @param value - text of feacure
	 */
	public ContextTranslationKeyImpl(IFile mainResource, FeatureKey featureKey, FeatureSettings featureSettings,
	    String value)
	{
		this(mainResource.getProject(), mainResource.getProjectRelativePath(), featureKey, featureSettings, value);
	}

	/**
	 * Conctructor
	 * 
	 * @param fullPath - full path to main resource
	 * @param featureKey - uniqueu key of feature
	 * @param featureSettings - feachure settings
	 * @param value - text of feacure
	 */
	public ContextTranslationKeyImpl(String fullPath, FeatureKey featureKey, FeatureSettings featureSettings,
	    String value)
	{
		this(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(fullPath)), featureKey, featureSettings, value);
	}

	@Override
	public FeatureSettings getFeatureSettings()
	{
		return featureSettings;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public IProject getSourceProject()
	{
		// Lazily restored after deserialization by resolving fullPath to a file handle.
		if (project == null)
		{
			var file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(fullPath));
			project = file.getProject();
		}
		return project;
	}

	@Override
	public IPath getResourceId()
	{
		if (resourceId == null)
		{
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(fullPath));
			resourceId = file.getProjectRelativePath();
		}
		return resourceId;
	}

	@Override
	public FeatureKey getFeatureKey()
	{
		return featureKey;
	}

	@Override
	public String getFullPath()
	{
		return fullPath;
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
		ContextTranslationKeyImpl other = (ContextTranslationKeyImpl)obj;
		if (Objects.equals(featureKey, other.featureKey) && Objects.equals(fullPath, other.fullPath)
		    && Objects.equals(value, other.value))
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return "ContextTranslationKeyImpl [fullPath=" + fullPath + ", featureKey=" + featureKey + ", featureSettings="
		    + featureSettings + ", value=" + value + "]";
	}

}
