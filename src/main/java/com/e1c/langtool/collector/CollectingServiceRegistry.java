package com.e1c.langtool.collector;

import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.settings.FeatureSettingsContributor;

import java.util.Collection;

/**
 * Service for collecting.
 * 
 */
public interface CollectingServiceRegistry
{

	/**
	 * Registry of collector factories, filter participants and feature settings contributors for
	 * this extension point. Feature settings map to string ids and back through
	 * getFeatureSettingsId and getFeatureSettings.
	 */
	String EXTENSION_POINT_ID = "collectingService";

	/**
	 * Return all factories for collecting.<br>
	 * Delegates method {@link FeatureCollectorFactory#isSupport(Object)} is used, while factories selected.
	 * 
	 * @return new {@link Collection} with all registered factories.
	 */
	Collection<FeatureCollectorFactory> allFactories();

	/**
	 * Returns all registered element filters.
	 * 
	 * @return new {@link Collection} with all registered filters.
	 */
	Collection<CollectingFilterParticipant> allFilterParticipants();

	/**
	 * Return filter participant by its class.
	 * 
	 * @param className
	 *            fill name of class
	 * @return {@link CollectingFilterParticipant} or {@code null}. Double registration of the same class is impossible.
	 */
	CollectingFilterParticipant getFilterParticipants(String className);

	/**
	 * Returns all registered settings contributors.
	 * 
	 * @return new {@link Collection} with all settings contributors.
	 */
	Collection<FeatureSettingsContributor> allFeatureSettingsContributors();

	/**
	 * Return settings id by its value.
	 * 
	 * @param settings
	 * @return settings id
	 */
	String getFeatureSettingsId(FeatureSettings settings);

	/**
	 * Return settings value bu its id.
	 * 
	 * @param id
	 *            string id of feachure settings
	 * @return {@link FeatureSettings}
	 */
	FeatureSettings getFeatureSettings(String id);

}
