/*
 * Encodes FeatureValue objects for MapDB as a leading boolean flag followed by one of two layouts.
 * Values that are not PersistableFeatureValue go through Java serialization after the symbolic
 * name of the bundle that defines their class, so reading can load that class through the bundle's
 * class loader. PersistableFeatureValue instances are written field by field and read back in
 * exactly the same order, so a change to one method's layout must be mirrored in its counterpart.
 * Feature settings are stored as an id obtained from the registry and resolved back through it on
 * read.
 */
package com.e1c.langtool.generatestring;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.ContextTranslationKeyImpl;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.PersistableFeatureValue;
import com.e1c.langtool.collector.SegmentFeatureKey;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.settings.FeatureSettings;
import com.google.inject.Inject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.mapdb.Serializer;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Serializer for {@link FeatureValue}. Is using for saving cache state.
 */
public class FeatureValueSerializer implements Serializer<FeatureValue>, Serializable {

	private static final long serialVersionUID = 1856169444708394575L;

	/**
	 * Transient, so it is null after this serializer is restored by Java deserialization;
	 * getCollectingServiceRegistry then fetches it.
	 */
	private transient CollectingServiceRegistry collectingServiceRegistry;

	@Inject
	public FeatureValueSerializer(CollectingServiceRegistry collectingServiceRegistry) {
		this.collectingServiceRegistry = collectingServiceRegistry;
	}

	/* (non-Javadoc)
	 * @see org.mapdb.Serializer#serialize(java.io.DataOutput, java.lang.Object)
	 */
	@Override
	public void serialize(DataOutput out, FeatureValue value) throws IOException {
		// True marks the Java-serialized layout; deserialize reads this flag first to pick the
		// decoder.
		boolean isOldObject = !(PersistableFeatureValue.class.isInstance(value));
		out.writeBoolean(isOldObject);
		if (isOldObject) {
			this.serializeOld(out, value);
			return;
		} else {
			this.serializeNew(out, value);
			return;
		}
	}

	/* (non-Javadoc)
	 * @see org.mapdb.Serializer#deserialize(java.io.DataInput, int)
	 */
	@Override
	public FeatureValue deserialize(DataInput in, int available) throws IOException {
		boolean isOldObject = in.readBoolean();

		FeatureValue retVal = null;
		if (isOldObject) {
			retVal = this.deserializeOld(in, available);
		} else {
			retVal = this.deserializeNew(in, available);
		}

		return retVal;
	}

	@Override
	/* (non-Javadoc)
	 * @see org.mapdb.Serializer#fixedSize()
	 */
	public int fixedSize() {
		// -1 tells MapDB that records have variable size.
		return -1;
	}

	@SuppressWarnings("resource")
	private void serializeOld(DataOutput out, FeatureValue value) throws IOException {
		// The bundle name precedes the object bytes so deserializeOld can read it before opening
		// the object stream.
		out.writeUTF(FrameworkUtil.getBundle(value.getClass()).getSymbolicName());
		// Casts the DataOutput, so out must also be an OutputStream; the object stream is flushed
		// but not closed.
		ObjectOutputStream objectOut = new ObjectOutputStream((OutputStream) out);
		objectOut.writeObject(value);
		objectOut.flush();
	}

	@SuppressWarnings("resource")
	private FeatureValue deserializeOld(DataInput in, int available) throws IOException {
		FeatureValue retVal = null;

		String currentBundleSymbolicName = in.readUTF();

		Bundle bundle = Platform.getBundle(currentBundleSymbolicName);
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		// Classes in the stream are resolved with the class loader of the recorded bundle.
		ClassLoader classLoader = wiring.getClassLoader();

		try (ObjectInputStream ois = new CustomClassLoaderObjectInputStream((InputStream) in, classLoader)) {
			retVal = (FeatureValue) ois.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped because the MapDB method may only throw IOException.
			throw new IOException(e);
		}

		return retVal;
	}

	/**
	 * Layout: full path, segment count, segments, feature settings id, original value, computed
	 * flag, comment, local string count, then key and value pairs; Assert.isLegal throws
	 * IllegalArgumentException for a resource id with no segments or an empty path.
	 */
	private void serializeNew(DataOutput out, FeatureValue value) throws IOException {
		// resourceId
		Assert.isLegal(value.getContextKey().getResourceId().segmentCount() > 0);
		String fullPath = value.getContextKey().getFullPath();
		Assert.isLegal(StringUtils.isNotEmpty(fullPath));
		out.writeUTF(fullPath);

		// segments
		List<String> segments = value.getContextKey().getFeatureKey().getSegments();
		// The count is written first so the reader can size its array.
		out.writeInt(segments.size());
		for (String segment : segments) {
			out.writeUTF(segment);
		}

		// featureSettings
		String featureId = this.getCollectingServiceRegistry()
				.getFeatureSettingsId(value.getContextKey().getFeatureSettings());
		out.writeUTF(featureId);

		// original value
		String originalVal = value.getContextKey().getValue();
		// writeUTF rejects null, so null is stored as "" and reads back as "".
		if (originalVal == null) {
			originalVal = ""; //$NON-NLS-1$
		}
		out.writeUTF(originalVal);

		// is computed value
		out.writeBoolean(value.isComputedValue());

		// comment
		String commentVal = value.getComment();
		if (commentVal == null) {
			commentVal = ""; //$NON-NLS-1$
		}
		out.writeUTF(commentVal);

		// localStrings
		Map<String, String> localStrings = new HashMap<>(value.getLocalStrings());
		int localStringsSize = localStrings.size();
		// The entry count precedes the pairs so the reader knows how many to read.
		out.writeInt(localStringsSize);
		for (Map.Entry<String, String> localStringEntry : localStrings.entrySet()) {
			String key = localStringEntry.getKey();
			// Null keys and values are written as "", so such entries read back as "" as well.
			if (key == null) {
				key = ""; //$NON-NLS-1$
			}
			String val = localStringEntry.getValue();
			if (val == null) {
				val = ""; //$NON-NLS-1$
			}

			out.writeUTF(key);
			out.writeUTF(val);
		}
	}

	private FeatureValue deserializeNew(DataInput in, int available) throws IOException {
		// resourceId
		String filePath = in.readUTF();

		// segments length
		int segmentsLength = in.readInt();
		// Reads the fields in the exact order serializeNew writes them.
		String[] segments = new String[segmentsLength];

		// segments
		for (int i = 0; i < segmentsLength; i++) {
			segments[i] = in.readUTF();
		}

		FeatureKey featureKey = SegmentFeatureKey.create(segments);

		// featureSettings
		String featureId = in.readUTF();
		// The stored id is resolved back to settings through the registry.
		FeatureSettings featureSettings = this.getCollectingServiceRegistry()
				.getFeatureSettings(featureId);

		String originalValue = in.readUTF();

		// isComputedValue
		boolean isComputedValue = in.readBoolean();

		// comment
		String comment = in.readUTF();

		ContextTranslationKey contextKey = new ContextTranslationKeyImpl(filePath, featureKey,
				featureSettings, originalValue);
		// Local strings are added after construction, since they follow the comment in the stream.
		FeatureValue retVal = new PersistableFeatureValue(contextKey, isComputedValue, comment);

		// localStrings
		int localStringsLength = in.readInt();
		String key;
		String val;
		for (int i = 0; i < localStringsLength; i++) {
			key = in.readUTF();
			val = in.readUTF();
			if (key != null) { // NOPMD
				retVal.getLocalStrings().put(key, val);
			}
		}

		return retVal;
	}

	/**
	 * Looks the registry up through the plugin's injector when the field is null, as after Java
	 * deserialization.
	 */
	private CollectingServiceRegistry getCollectingServiceRegistry() {
		if (this.collectingServiceRegistry == null) {
			this.collectingServiceRegistry = CorePlugin.getDefault().getInjector()
					.getInstance(CollectingServiceRegistry.class);
		}
		return this.collectingServiceRegistry;
	}
}
