/*
 * Eclipse adapter factory that turns a workspace file into a TranslationSource when the file name
 * matches the content type registered under the given ID. Any other adapter type, any object that
 * is not a file, or an unmatched name yields null.
 */
package com.e1c.langtool.resource;

import com.e1c.langtool.TranslationSource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

public class TranslationSourceAdapterFactory implements IAdapterFactory
{

	private static final IContentType TRANSLATION_SOURCE = Platform.getContentTypeManager().getContentType("com.e1c.langtool.source"); //$NON-NLS-1$

	@Override
	public <T> @org.eclipse.jdt.annotation.Nullable T getAdapter(Object adaptableObject, Class<T> adapterType)
	{
		if (!TranslationSource.class.equals(adapterType))
		{
			return null;
		}
		if (adaptableObject instanceof IFile)
		{
			IFile file = (IFile)adaptableObject;
			// Only the file name is matched against the content type, so the file's contents are
			// never read here.
			if (!TRANSLATION_SOURCE.isAssociatedWith(file.getName()))
			{
				return null;
			}
			// The cast cannot fail, because adapterType has already been checked to equal
			// TranslationSource.
			return adapterType.cast(new ResourceTranslationSource(file));
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<?>[] getAdapterList()
	{
		return new Class[] {TranslationSource.class};
	}

}
