/*
 * Asks the ignore-translation checkers contributed through an extension point whether a source,
 * key or feature should be left untranslated, and answers true as soon as one checker does. The
 * four overloads run the same loop and differ only in which checker overload they call. Checkers
 * are loaded from the registry on first use and kept in a volatile field.
 */
package com.e1c.langtool.internal.ignore;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.ignore.IgnoreTranslationChecker;
import com.e1c.langtool.ignore.IgnoreTranslationCheckingService;
import com.e1c.langtool.internal.CorePlugin;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

@Singleton
@SuppressWarnings("nls")
public class IgnoreCheckingService implements IgnoreTranslationCheckingService
{
	/**
	 * A simple id, looked up under the com.e1c.langtool namespace in loadCheckers.
	 */
	public static final String EXTENSION_POINT_ID = "ignoreTranslationChecker"; //$NON-NLS-1$
	private static final String ATT_CLASS = "class"; //$NON-NLS-1$
	
	/**
	 * Null until first use; once loaded, the list may be empty, in which case every check returns
	 * false.
	 */
	private volatile Collection<IgnoreTranslationChecker> checkers;
	
	@Override
	public boolean ignoreTranslation(IProject project, ContextTranslationKey source, IProgressMonitor monitor)
	{
		// Checkers run in load order; a cancelled monitor ends the loop and yields false, the same
		// as when no checker matches.
		for (IgnoreTranslationChecker checker : getCheckers())
		{
			if (monitor.isCanceled())
				break;
			
			if (checker.ignoreTranslation(project, source, monitor))
				return true;
		}
		return false;
	}

	@Override
	public boolean ignoreTranslation(IProject project, IPath resourceId, FeatureKey featureKey, IProgressMonitor monitor)
	{
		for (IgnoreTranslationChecker checker : getCheckers())
		{
			if (monitor.isCanceled())
				break;
			
			if (checker.ignoreTranslation(project, resourceId, featureKey, monitor))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean ignoreTranslation(IProject project, TranslationSource source, IProgressMonitor monitor)
	{
		for (IgnoreTranslationChecker checker : getCheckers())
		{
			if (monitor.isCanceled())
				break;
			
			if (checker.ignoreTranslation(project, source, monitor))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean ignoreTranslation(IProject project, TranslationSource source, FeatureKey featureKey, IProgressMonitor monitor)
	{
		for (IgnoreTranslationChecker checker : getCheckers())
		{
			if (monitor.isCanceled())
				break;
			
			if (checker.ignoreTranslation(project, source, featureKey, monitor))
				return true;
		}
		return false;
	}
	
	/**
	 * Получает обработчиков для проверки литералов
	 * 
	 * @return коллекция обработчиков
	 */
	private Collection<IgnoreTranslationChecker> getCheckers()
	{
		// Once set, the volatile read returns the cached list without locking.
		if (checkers == null)
			checkers = loadCheckers();
		
		return checkers;
	}
	
	private synchronized Collection<IgnoreTranslationChecker> loadCheckers()
	{
		// A linked list keeps contributions in registry order.
		List<IgnoreTranslationChecker> allCheckers = Lists.newLinkedList();
		IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.e1c.langtool", EXTENSION_POINT_ID); //$NON-NLS-1$
		for (IConfigurationElement configElement : configElements)
		{
			try
			{
				// Builds the class named by the contribution's class attribute; a contribution
				// that fails is logged and skipped so the others still load.
				IgnoreTranslationChecker e = (IgnoreTranslationChecker) configElement.createExecutableExtension(ATT_CLASS);
				allCheckers.add(e);
			}
			catch (CoreException e)
			{
				CorePlugin.logError(e);
			}
		}
		return allCheckers;
	}
	
}
