/*
 * Keeps a feature key as an array of segments that no method changes after construction. Each
 * operation that yields a different key builds a new array and wraps it in a new instance.
 * Equality, hashing and ordering all work segment by segment rather than on the dotted text.
 */
package com.e1c.langtool.collector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A {@link FeatureKey} made of string segments. Its text form, and its id, are the segments joined by
 * dots, for example {@code Catalog.Products.Synonym}.
 */
public final class SegmentFeatureKey
    implements FeatureKey
{
	private static final long serialVersionUID = -3914278411536018617L;

	private static final String SEPARATOR = "."; //$NON-NLS-1$

	private final String[] segments;

	private SegmentFeatureKey(String[] segments)
	{
		this.segments = segments;
	}

	/**
	 * @param segments the segments, in order; none may be {@code null}
	 * @return the key of these segments, the inverse of {@link #getSegments()}
	 */
	public static FeatureKey create(String... segments)
	{
		// The array is cloned so later changes to the caller's array do not reach the key.
		return new SegmentFeatureKey(segments.clone());
	}

	@Override
	public String getId()
	{
		// A key with no segments gives an empty id.
		return String.join(SEPARATOR, segments);
	}

	@Override
	public List<String> getSegments()
	{
		// A read-only view over the array itself, not a copy.
		return Collections.unmodifiableList(Arrays.asList(segments));
	}

	@Override
	public boolean isEmpty()
	{
		return segments.length == 0;
	}

	@Override
	public int getSegmentCount()
	{
		return segments.length;
	}

	@Override
	public String getSegment(int count)
	{
		// An index outside 0 to getSegmentCount()-1 throws ArrayIndexOutOfBoundsException.
		return segments[count];
	}

	@Override
	public String getLastSegment()
	{
		return segments.length == 0 ? null : segments[segments.length - 1];
	}

	@Override
	public String getFirstSegment()
	{
		return segments.length == 0 ? null : segments[0];
	}

	@Override
	public FeatureKey append(String segment)
	{
		String[] result = Arrays.copyOf(segments, segments.length + 1);
		result[segments.length] = segment;
		return new SegmentFeatureKey(result);
	}

	@Override
	public FeatureKey append(FeatureKey segment)
	{
		// Example: a.b appended with c.d gives a.b.c.d.
		List<String> result = new ArrayList<>(Arrays.asList(segments));
		result.addAll(segment.getSegments());
		return new SegmentFeatureKey(result.toArray(new String[0]));
	}

	@Override
	public FeatureKey skipFirst(int count)
	{
		// The start is clamped to the length: skipFirst(1) of a.b.c gives b.c, skipFirst(5) gives
		// an empty key.
		return new SegmentFeatureKey(Arrays.copyOfRange(segments, Math.min(count, segments.length), segments.length));
	}

	@Override
	public FeatureKey skipLast(int i)
	{
		// Clamped at zero: skipLast(1) of a.b.c gives a.b, skipLast(5) gives an empty key.
		return new SegmentFeatureKey(Arrays.copyOf(segments, Math.max(segments.length - i, 0)));
	}

	@Override
	public boolean startsWith(FeatureKey key)
	{
		return startsWith(key, false);
	}

	@Override
	public boolean startsWithIgnoreCase(FeatureKey key)
	{
		return startsWith(key, true);
	}

	private boolean startsWith(FeatureKey key, boolean ignoreCase)
	{
		// A longer prefix can never match; an empty key is a prefix of every key.
		if (key.getSegmentCount() > segments.length)
			return false;
		for (int i = 0; i < key.getSegmentCount(); i++)
		{
			String other = key.getSegment(i);
			if (ignoreCase ? !segments[i].equalsIgnoreCase(other) : !segments[i].equals(other))
				return false;
		}
		return true;
	}

	@Override
	public FeatureKey toLowerCase()
	{
		// Locale.ROOT keeps the result the same whatever the default locale is.
		return new SegmentFeatureKey(Arrays.stream(segments).map(s -> s.toLowerCase(Locale.ROOT)).toArray(String[]::new));
	}

	@Override
	public FeatureKey toUpperCase()
	{
		return new SegmentFeatureKey(Arrays.stream(segments).map(s -> s.toUpperCase(Locale.ROOT)).toArray(String[]::new));
	}

	@Override
	public int compareTo(FeatureKey o)
	{
		return compare(o, false);
	}

	@Override
	public int compareToIgnoreCase(FeatureKey o)
	{
		return compare(o, true);
	}

	/**
	 * Segment by segment; a key that is the start of another sorts first.
	 */
	private int compare(FeatureKey o, boolean ignoreCase)
	{
		int count = Math.min(segments.length, o.getSegmentCount());
		for (int i = 0; i < count; i++)
		{
			int result = ignoreCase ? segments[i].compareToIgnoreCase(o.getSegment(i)) : segments[i].compareTo(o.getSegment(i));
			if (result != 0)
				return result;
		}
		// All shared segments equal: the shorter key sorts first, so a.b comes before a.b.c, while
		// a.c comes after a.b.c at the second segment.
		return Integer.compare(segments.length, o.getSegmentCount());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(segments);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Only another SegmentFeatureKey can be equal, even if another FeatureKey type has the
		// same segments.
		if (!(obj instanceof SegmentFeatureKey))
			return false;
		return Arrays.equals(segments, ((SegmentFeatureKey)obj).segments);
	}

	@Override
	public String toString()
	{
		return getId();
	}
}
