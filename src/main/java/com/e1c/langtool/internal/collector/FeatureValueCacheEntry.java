/*
 * Immutable value object that carries one cached feature value, with its feature key, numeric
 * settings id, comment, resource id and two flags, to and from ProjectCollectingCacheStore.
 */
package com.e1c.langtool.internal.collector;

/**
 * Exchange entity for {@link ProjectCollectingCacheStore}
 */
public final class FeatureValueCacheEntry {
    private final String[] featureKey;
    private final int featureSettingsId;
    private final String value;
    private final String comment;
    private final String resourceId;
    private final boolean isUnknown;
    private final boolean isTag;

    public FeatureValueCacheEntry(final String[] featureKey, final int featureSettingsId,
            final String value, final String comment, final String resourceId, final boolean isUnknown,
            final boolean isTag) {
        // The key array is stored and returned by reference, so it must not be changed after it is
        // passed in or read out.
        this.featureKey = featureKey;
        this.featureSettingsId = featureSettingsId;
        // Null text fields become empty strings, so the getters never return null for value,
        // comment or resource id.
        this.value = value == null ? "" : value; //$NON-NLS-1$
        this.comment = comment == null ? "" : comment; //$NON-NLS-1$
        this.resourceId = resourceId == null ? "" : resourceId; //$NON-NLS-1$
        this.isUnknown = isUnknown;
        this.isTag = isTag;
    }

    public String[] getFeatureKey() {
        return featureKey;
    }

    public int getFeatureSettingsId() {
        return featureSettingsId;
    }

    public String getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isUnknown() {
        return isUnknown;
    }

    public boolean isTag() {
        return isTag;
    }
}
