/*
 * Encodes a collection of cache entries for MapDB storage as a count followed by each entry's
 * fields, and rebuilds them in the same order. serialize and deserialize must stay field-for-field
 * in step: settings id, key length and key parts, value, comment, resource id, then the two flags.
 */
package com.e1c.langtool.internal.collector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.mapdb.Serializer;

public class FeatureValueCacheEntryListSerializer
    implements Serializer<Collection<FeatureValueCacheEntry>>, Serializable {

    private static final long serialVersionUID = 2418158069193478587L;

    @Override
    public void serialize(DataOutput out, Collection<FeatureValueCacheEntry> values) throws IOException {
        // The leading count lets deserialize size its array before reading any entry; three
        // entries with two-part keys start with the int 3.
        out.writeInt(values.size());
        for (FeatureValueCacheEntry value : values) {
            out.writeInt(value.getFeatureSettingsId());
            out.writeInt(value.getFeatureKey().length);
            for (int i = 0; i < value.getFeatureKey().length; i++) {
                out.writeUTF(value.getFeatureKey()[i]);
            }
            out.writeUTF(value.getValue());
            out.writeUTF(value.getComment());
            out.writeUTF(value.getResourceId());
            out.writeBoolean(value.isUnknown());
            out.writeBoolean(value.isTag());
        }
    }

    @Override
    public Collection<FeatureValueCacheEntry> deserialize(DataInput in, int available) throws IOException {
        int total = in.readInt();
        FeatureValueCacheEntry[] content = new FeatureValueCacheEntry[total];
        for (int i = 0; i < total; i++) {
            int featureSettingsId = in.readInt();
            String[] featureKey = new String[in.readInt()];
            for (int j = 0; j < featureKey.length; j++) {
                featureKey[j] = in.readUTF();
            }
            String value = in.readUTF();
            String comment = in.readUTF();
            String resourceId = in.readUTF();
            boolean isUnknown = in.readBoolean();
            boolean isTag = in.readBoolean();
            content[i] = new FeatureValueCacheEntry(featureKey, featureSettingsId, value, comment, resourceId, isUnknown,
                isTag);
        }

        // Every slot is filled by the loop, so the unmodifiable list gets no null elements.
        return List.of(content);
    }

    /**
     * -1 reports that the encoded length varies with entry count and string lengths.
     */
    public int fixedSize() {
        return -1;
    }

}
