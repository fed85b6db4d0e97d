/*
 * Encodes a collection of feature values for MapDB as a count followed by each value written by an
 * injected per-value serializer, and reads them back in the same order. The per-value serializer
 * is held in a transient field, so after Java deserialization of this object it is fetched again
 * from the plugin injector on first use.
 */
package com.e1c.langtool.internal.collector;

import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.generatestring.FeatureValueSerializer;
import com.e1c.langtool.internal.CorePlugin;
import com.google.inject.Inject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.mapdb.Serializer;

public class FeatureValueListSerializer implements Serializer<Collection<FeatureValue>>, Serializable {

    private static final long serialVersionUID = 7906333027108553870L;

    /**
     * Transient, so null after Java deserialization; always read through
     * getFeatureValueSerializer.
     */
    private transient FeatureValueSerializer featureValueSerializer;

    @Inject
    public FeatureValueListSerializer(FeatureValueSerializer featureValueSerializer) {
        super();
        this.featureValueSerializer = featureValueSerializer;
    }

    public FeatureValueListSerializer() {
        this.featureValueSerializer = CorePlugin.getDefault().getInjector().getInstance(FeatureValueSerializer.class);
    }

    @Override
    public void serialize(DataOutput out, Collection<FeatureValue> values) throws IOException {
        int size = values.size();
        out.writeInt(size);
        int total = 0;
        for (FeatureValue key : values) {
            getFeatureValueSerializer().serialize(out, key);
            total++;
        }
        // If the collection grows or shrinks during iteration, the written count no longer matches
        // the entries written, and Eclipse Assert reports this as IllegalArgumentException.
        Assert.isLegal(size == total, "Collection of Feature values changed while serializing"); //$NON-NLS-1$
    }

    @Override
    public Collection<FeatureValue> deserialize(DataInput in, int available) throws IOException {
        int total = in.readInt();
        FeatureValue[] content = new FeatureValue[total];
        for (int i = 0; i < total; i++) {
            content[i] = getFeatureValueSerializer().deserialize(in, available);
        }
        return List.of(content);
    }

    public int fixedSize() {
        // -1 reports that the encoded length varies with the number and content of values.
        return -1;
    }

    private FeatureValueSerializer getFeatureValueSerializer() {
        if (featureValueSerializer == null) {
            featureValueSerializer = CorePlugin.getDefault().getInjector().getInstance(FeatureValueSerializer.class);
        }
        return featureValueSerializer;
    }

}
