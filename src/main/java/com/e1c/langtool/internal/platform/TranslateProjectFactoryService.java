/*
 * Creates the translating-project model for a workspace project through a factory contributed to
 * the translateProjectFactories extension point. A project qualifies only when its natures include
 * the translating nature; its other nature ids are then looked up in a nature-to-factory map
 * loaded once from the registry. Null is returned when the description cannot be read, when the
 * translating nature is missing, or when no other nature has a factory.
 */
package com.e1c.langtool.internal.platform;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslateProjectFactory;
import com.e1c.langtool.platform.ITranslatingProject;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

@Singleton
public class TranslateProjectFactoryService
{
	private static final String EXTENSION_POINT_ID = "com.e1c.langtool.translateProjectFactories"; //$NON-NLS-1$
	private static final String ATT_CLASS = "class"; //$NON-NLS-1$

	private static final String ELEMENT_NATURE_NAME = "nature"; //$NON-NLS-1$
	private static final String ELEMENT_NATURE_ID = "id"; //$NON-NLS-1$

	private static final String TRANSLATING_NATURE_ID = "com.e1c.langtool.TranslatingNature"; //$NON-NLS-1$

	/**
	 * volatile so that a map assigned inside the lock is seen by threads taking the unlocked fast
	 * path.
	 */
	private volatile Map<String, ITranslateProjectFactory> factories;

	public ITranslatingProject createTranslatingProject(IProject project)
	{
		String[] natures;
		try
		{
			natures = project.getDescription().getNatureIds();
		}
		catch (CoreException e)
		{
			CorePlugin.logError(e);
			return null;
		}
		if (!hasTranslatingNature(natures))
			return null;
		// The first nature in declared order that has a factory wins; for example, natures
		// [translating, A, B] with factories for both A and B use A's.
		for (String nature : natures)
		{
			if (nature != null && !nature.equals(TRANSLATING_NATURE_ID))
			{
				ITranslateProjectFactory factory = getFactories().get(nature);
				if (factory != null)
					return factory.createTranslatingProject(project);
			}
		}
		return null;
	}

	private Map<String, ITranslateProjectFactory> getFactories()
	{
		if (factories != null)
			return factories;

		// Locks on the class; the second check stops a thread that waited here from loading the
		// map again.
		synchronized (TranslateProjectFactoryService.class)
		{
			if (factories != null)
				return factories;

			Map<String, ITranslateProjectFactory> allFactories = Maps.newHashMap();
			IConfigurationElement[] configElements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor(EXTENSION_POINT_ID);
			for (IConfigurationElement configElement : configElements)
			{
				try
				{
					ITranslateProjectFactory e = (ITranslateProjectFactory)configElement
							.createExecutableExtension(ATT_CLASS);
					// One factory may serve several natures; each nature child with a non-empty id
					// maps to this instance, and a later contribution for the same id replaces an
					// earlier one.
					IConfigurationElement[] natures = configElement.getChildren(ELEMENT_NATURE_NAME);
					for (int i = 0; i < natures.length; i++)
					{
						IConfigurationElement nature = natures[i];
						String natureId = nature.getAttribute(ELEMENT_NATURE_ID);
						if (StringUtils.isNotEmpty(natureId))
							allFactories.put(natureId, e);
					}
				}
				catch (CoreException e)
				{
					CorePlugin.logError(e);
				}
			}
			this.factories = allFactories;
			return factories;
		}
	}
	
	private static boolean hasTranslatingNature(String[] natures)
	{
		for (String nature : natures)
		{
			if (nature != null && nature.equals(TRANSLATING_NATURE_ID))
				return true;
		}
		return false;
	}
	
}
