package com.e1c.langtool;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Basic adapter interface, that allowed get object, containing translation.
 */
public interface TranslationSource
{

	/**
	 * The content type of TranslationSource type.
	 */
	String CONTENT_TYPE_ID = "com.e1c.langtool.source";

	IProject getProject();

	/**
	 * May return null; CollectingException puts this value straight into its message.
	 */
	@Nullable
	IPath getProjectRelativePath();

	Object getSourceObject();

	String getId();
}
