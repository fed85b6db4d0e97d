/*
 * A segmented, serializable, ordered key that names a feature. It offers path-like operations:
 * appending, dropping leading or trailing segments, prefix tests, case conversion, and comparison
 * with or without case.
 */
package com.e1c.langtool.collector;

import java.io.Serializable;
import java.util.List;

public interface FeatureKey
    extends Serializable, Comparable<FeatureKey>
{

	String getId();

	List<String> getSegments();

	boolean isEmpty();

	int getSegmentCount();

	String getSegment(int count);

	String getLastSegment();

	String getFirstSegment();

	FeatureKey append(String segment);

	FeatureKey append(FeatureKey segment);

	FeatureKey skipFirst(int count);

	FeatureKey skipLast(int i);

	boolean startsWith(FeatureKey key);

	boolean startsWithIgnoreCase(FeatureKey key);

	FeatureKey toLowerCase();

	FeatureKey toUpperCase();

	int compareToIgnoreCase(FeatureKey o);
}
