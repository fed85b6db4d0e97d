/*
 * Makes value collectors for objects it supports; each collector is given a consumer that takes an
 * object and a FeatureValue.
 */
package com.e1c.langtool.collector;

import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Producer for {@link FeatureValueCollector}.
 * 
 */
public interface FeatureCollectorFactory
{

	boolean isSupport(Object object);

	Set<FeatureValueCollector> createCollectors(Object object, ICollectingParameters p,
	    BiConsumer<Object, FeatureValue> consumer);

}
