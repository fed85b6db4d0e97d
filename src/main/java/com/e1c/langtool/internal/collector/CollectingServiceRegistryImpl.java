/*
 * Loads the plug-in's collecting-service contributions from the Eclipse extension registry on
 * first use: collector factories, filter participants keyed by id, and feature settings
 * contributors. All three are built in one pass under a class-level lock and published as
 * immutable copies through volatile fields, so later reads skip the lock. Feature settings ids are
 * resolved in a second, separate pass over the contributors and kept in a bidirectional map, so a
 * settings object can be turned into its id and back.
 */
package com.e1c.langtool.internal.collector;

import com.e1c.langtool.collector.CollectingFilterParticipant;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureCollectorFactory;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.settings.FeatureSettingsContributor;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

@Singleton
public class CollectingServiceRegistryImpl implements CollectingServiceRegistry {
    /**
     * Attribute and element names looked for in the configuration elements of the
     * collectingService extension point.
     */
    private static final String ATT_CLASS = "class"; //$NON-NLS-1$
    private static final String ELEMENT_FACTORY = "collectorFactory"; //$NON-NLS-1$
    private static final String ELEMENT_FILTER = "filterParticipant"; //$NON-NLS-1$
    private static final String ELEMENT_CONTRIBUTOR = "featureSettingsContributor"; //$NON-NLS-1$
    private static final String ATT_ID = "id"; //$NON-NLS-1$

    private volatile Collection<FeatureCollectorFactory> factories;
    private volatile Map<String, CollectingFilterParticipant> filterParticipants;
    private volatile Collection<FeatureSettingsContributor> featureSettingsContributors;
    /**
     * Settings id to settings instance; as a BiMap, each id and each settings object appears at
     * most once.
     */
    private volatile BiMap<String, FeatureSettings> featureSettingsIds;

    @Override
    public Collection<FeatureCollectorFactory> allFactories() {
        // Each getter checks its own field and loads when it is still null; loadRegistry fills all
        // three contribution fields in one go.
        if (factories == null) {
            loadRegistry();
        }
        return factories;
    }

    @Override
    public Collection<CollectingFilterParticipant> allFilterParticipants()
    {
        if (filterParticipants == null) {
            loadRegistry();
        }
        return filterParticipants.values();
    }

    @Override
    public CollectingFilterParticipant getFilterParticipants(String id) {
        if (filterParticipants == null) {
            loadRegistry();
        }
        return filterParticipants.get(id);
    }

    @Override
    public Collection<FeatureSettingsContributor> allFeatureSettingsContributors() {
        if (featureSettingsContributors == null) {
            loadRegistry();
        }
        return featureSettingsContributors;
    }

    @Override
    public String getFeatureSettingsId(FeatureSettings settings) {
        if (featureSettingsIds == null) {
            loadAllFeatureSettings();
        }
        // A settings object that no contributor registered gets an empty id instead of null.
        return featureSettingsIds.inverse().getOrDefault(settings, ""); //$NON-NLS-1$
    }

    @Override
    public FeatureSettings getFeatureSettings(String id) {
        if (featureSettingsIds == null) {
            loadAllFeatureSettings();
        }
        return featureSettingsIds.get(id);
    }

    private void loadRegistry() {
        synchronized (CollectingServiceRegistryImpl.class) {
            // Double-checked: another thread may have filled the fields while this one waited for
            // the lock.
            if (factories != null && filterParticipants != null && featureSettingsContributors != null) {
                return;
            }
            List<FeatureCollectorFactory> allFactories = Lists.newLinkedList();
            List<FeatureSettingsContributor> allFeatureSettingsContributors = Lists.newLinkedList();
            Map<String, CollectingFilterParticipant> allFilters = Maps.newHashMap(); // must not to be immutable

            IConfigurationElement[] configElements =
                    Platform.getExtensionRegistry().getConfigurationElementsFor("com.e1c.langtool", "collectingService"); //$NON-NLS-1$ //$NON-NLS-2$

            for (IConfigurationElement configElement : configElements) {
                if (configElement.getName().equals(ELEMENT_FACTORY)) {
                    try {
                        // A contribution that fails to instantiate is logged and skipped, and the
                        // remaining elements still load.
                        FeatureCollectorFactory e = (FeatureCollectorFactory) configElement.createExecutableExtension(ATT_CLASS);
                        allFactories.add(e);
                    } catch (CoreException e) {
                        CorePlugin.logError(e);
                    }
                } else if (configElement.getName().equals(ELEMENT_FILTER)) {
                    String id = configElement.getAttribute(ATT_ID);
                    // A duplicate id is only logged; the put below then replaces the earlier
                    // participant, so the last one read wins.
                    if (allFilters.containsKey(id)) {
                        String message = MessageFormat
                                .format("Collecting filter participant id duplication: {0} already exists with instance: {1}",
                                    id, allFilters.get(id));
                        CorePlugin.log(CorePlugin.createErrorStatus(message, null));
                    }
                    try {
                        CollectingFilterParticipant e = (CollectingFilterParticipant) configElement.createExecutableExtension(ATT_CLASS);
                        allFilters.put(id, e);
                    } catch (CoreException e) {
                        CorePlugin.logError(e);
                    }
                } else if (configElement.getName().equals(ELEMENT_CONTRIBUTOR)) {
                    try {
                        FeatureSettingsContributor e = (FeatureSettingsContributor) configElement.createExecutableExtension(ATT_CLASS);
                        allFeatureSettingsContributors.add(e);
                    } catch (CoreException e) {
                        CorePlugin.logError(e);
                    }
                }
            }
            // Factories from FeatureValueCollectingService.loadDeprecatedFactories are appended
            // after those found through the extension point.
            allFactories.addAll(FeatureValueCollectingService.loadDeprecatedFactories());
            // Each immutable copy is complete before it is assigned, so a reader that sees a
            // non-null field gets the whole collection.
            factories = List.copyOf(allFactories);
            filterParticipants = Map.copyOf(allFilters);
            featureSettingsContributors = List.copyOf(allFeatureSettingsContributors);
        }
    }

    private void loadAllFeatureSettings() {
        synchronized (this) {
            if (featureSettingsIds != null) {
                return;
            }
            Map<String, FeatureSettings> result = new HashMap<>();
            // Goes through the public getter so the contributors are loaded first if needed.
            for (FeatureSettingsContributor contributor : allFeatureSettingsContributors()) {
                Class<?> clazz = contributor.getClass();

                Collection<FeatureSettings> allSettings = contributor.getFeatureSettings();
                if (allSettings.isEmpty()) {
                    continue;
                }
                // Ids from static fields take precedence; reflection runs only for contributors
                // that return at least one settings object.
                Map<FeatureSettings, String> featureSettingsNames = getFeaturesFromClass(clazz);

                String className = clazz.getName();
                int i = 0;
                for (FeatureSettings settings : allSettings) {
                    // Example: if contributor class com.x.Contrib has a static field NAMES holding
                    // settings A, and settings B named "b" has no field, A gets
                    // "com.x.Contrib::NAMES" and B gets "com.x.Contrib::b:1"; i counts only
                    // settings without a field, starting at 1 for each contributor.
                    String id = featureSettingsNames.get(settings);
                    if (id == null) {
                        String name = settings.getName();
                        i++;
                        id = className + "::" + name + ":" +  i; //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // The first id and the first settings instance win and later clashes are
                    // dropped, which also keeps ImmutableBiMap.copyOf from rejecting a duplicate
                    // value.
                    if (!result.containsKey(id) && !result.containsValue(settings)) {
                        result.put(id, settings);
                    }
                }
            }
            featureSettingsIds = ImmutableBiMap.copyOf(result);
        }
    }

    private Map<FeatureSettings, String> getFeaturesFromClass(Class<?> clazz) {
        Map<FeatureSettings, String> featureSettingsNames = new HashMap<>();

        String className = clazz.getName();

        Field[] fields = clazz.getDeclaredFields();
        for (int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            // Only static fields are read, through field.get(null); a field that this code may not
            // access throws IllegalAccessException, which is printed and the field skipped.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(null);
                if (value instanceof FeatureSettings) {
                    String id = className + "::" + field.getName(); //$NON-NLS-1$
                    featureSettingsNames.put((FeatureSettings) value, id);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // If the class itself declares no settings fields, the classes nested in it (only when it is
        // the nest host, as every member lists the whole nest) are searched and then interfaces,
        // recursively. The first non-empty result wins.
        if (featureSettingsNames.isEmpty()) {
            for (Class<?> subClazz : clazz.getNestMembers()) {
                if (subClazz != clazz && subClazz.getNestHost() == clazz) {
                    featureSettingsNames = getFeaturesFromClass(subClazz);
                    if (!featureSettingsNames.isEmpty()) {
                        break;
                    }
                }
            }
        }

        if (featureSettingsNames.isEmpty()) {
            // Only the interfaces the class itself implements are checked here, each recursively;
            // the superclass is not searched.
            for (Class<?> subClazz : clazz.getInterfaces()) {
                if (subClazz != clazz) {
                    featureSettingsNames = getFeaturesFromClass(subClazz);
                    if (!featureSettingsNames.isEmpty()) {
                        break;
                    }
                }
            }
        }
        return featureSettingsNames;
    }

}
