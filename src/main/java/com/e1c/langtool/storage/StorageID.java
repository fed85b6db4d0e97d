package com.e1c.langtool.storage;

import org.eclipse.core.runtime.Assert;

/**
 * Unique constant class for identifying a storage provider and a storage segment within it.
 */
public class StorageID implements Comparable<StorageID>
{
    private static final String DELIMITER = ":";

    private final String providerId;

    private final String segment;

    private final int hashCode;

    /**
     * Create a storage identifier from string (see {@link #toString()}).
     * @param fullId "Provider Id" + ":" + "Storage Segment".
     * @return Storage identifier.
     */
    public static StorageID create(String fullId)
    {
        Assert.isNotNull(fullId, "Full id cannot be null");
        // For example, "prov:seg" gives provider id "prov" and segment "seg", matching what
        // toString produces. The string must contain the delimiter.
        final String[] strings = fullId.split(DELIMITER, 2);
        return new StorageID(strings[0], strings[1]);
    }

    /**
     * Constructor.
     * @param providerId Storage provider identifier.
     * @param segment Storage segment.
     */
    public StorageID(String providerId, String segment)
    {
        Assert.isNotNull(providerId, "Provider id cannot be null");
        Assert.isNotNull(segment, "Segment cannot be null");

        this.providerId = providerId;
        this.segment = segment;
        // Both fields are final, so the hash is computed once here and never changes. This keeps
        // the id stable as a key in hash-based collections.
        this.hashCode = getHashCode();
    }

    /**
     * ID providers can be obtained here.
     *
     * @return Provider ID.
     * @see ITranslationStorageProvider#getProviderId()
     */
    public String getProviderId()
    {
        return providerId;
    }

    /**
     * The storage segment can be obtained here.
     *
     * @return Storage segment.
     * @see ITranslationStorageProvider#getStorageSegments
     */
    public String getSegment()
    {
        return segment;
    }

    @Override
    public String toString()
    {
        return String.join(DELIMITER, providerId, segment);
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof StorageID))
        {
            return false;
        }
        StorageID other = (StorageID)obj;
        if (providerId == null)
        {
            if (other.providerId != null)
            {
                return false;
            }
        }
        else if (!providerId.equals(other.providerId))
        {
            return false;
        }
        if (segment == null)
        {
            if (other.segment != null)
            {
                return false;
            }
        }
        else if (!segment.equals(other.segment))
        {
            return false;
        }
        return true;
    }

    private int getHashCode()
    {
        // For example, the result is 961 + 31 * providerId.hashCode() + segment.hashCode(). It
        // uses the same two fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + (providerId == null ? 0 : providerId.hashCode());
        result = prime * result + (segment == null ? 0 : segment.hashCode());
        return result;
    }

    @Override
    public int compareTo(StorageID o)
    {
        // Orders by provider id first, then by segment. It returns 0 exactly when equals is true.
        int result = providerId.compareTo(o.providerId);
        if (result == 0)
            result = segment.compareTo(o.segment);
        return result;
    }
}
