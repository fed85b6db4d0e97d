/*
 * Builds the validator for a feature from the validators that every registered contributor offers
 * for those settings. Contributors come from the "com.e1c.langtool.featureValueValidator"
 * extension point and are created lazily on the first getValidator call. The loaded list is then
 * reused for the life of the singleton and is never reloaded.
 */
package com.e1c.langtool.internal.settings;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.settings.FeatureValueValidator;
import com.e1c.langtool.settings.ValidatorContributor;
import com.e1c.langtool.settings.ValidatorRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.annotation.NonNull;

@Singleton
public class ValidatorRegistryImpl implements ValidatorRegistry {
	
	private static final String ATT_CLASS = "class";
	
	private final Object lock = new Object();
	
	/**
	 * Set only after registry is assigned, so a thread that reads true through this volatile flag
	 * also sees the filled list.
	 */
	private volatile boolean initialized;
	
	private volatile Collection<ValidatorContributor> registry;
	
	@Override
	public @NonNull FeatureValueValidator getValidator(@NonNull FeatureSettings settings) {
		// A hash set, so a validator returned by several contributors is kept once; the composite
		// then runs validators in the set's iteration order, not contributor order.
		Set<FeatureValueValidator> validators = Sets.newHashSet();
		for (ValidatorContributor contributor : getContributors()) {
			validators.addAll(contributor.getValidators(settings));
		}
		// Zero validators also yields a composite, whose isValid reports OK and whose
		// preprocessValue returns the value unchanged, so callers always get a validator back.
		if (validators.isEmpty() || validators.size() > 1) {
			return new CompositeValidator(validators);
		} else {
			return validators.iterator().next();
		}
	}
	
	private Collection<ValidatorContributor> getContributors() {
		if (initialized) {
			return registry;
		}
		
		// Double-checked locking: the second test stops a thread that waited on the lock from
		// loading the extensions a second time.
		synchronized (lock) {
			if (initialized) {
				return registry;
			}
			
			List<ValidatorContributor> allContributors = Lists.newLinkedList();
			
			IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
			IConfigurationElement[] configElements = extensionRegistry
					.getConfigurationElementsFor("com.e1c.langtool.featureValueValidator");
			
			for (IConfigurationElement configElement : configElements) {
				try {
					ValidatorContributor e = (ValidatorContributor) configElement.createExecutableExtension(ATT_CLASS);
					allContributors.add(e);
				} catch (CoreException e) {
					CorePlugin.logError(e);
				}
			}
			
			registry = allContributors;
			initialized = true;
			
			return registry;
		}
	}
}
