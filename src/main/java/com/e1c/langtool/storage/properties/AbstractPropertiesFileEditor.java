package com.e1c.langtool.storage.properties;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.IFileEditor;
import com.google.common.hash.HashFunction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Edits a translation file in the properties format, read and written as UTF-8: one
 * {@code key=translation} line an entry, in the order they were added, with the entry's comment in
 * {@code #} lines right above it. The file's own comment is the {@code #} block at the top that a
 * blank line parts from the entries. Any change marks the editor dirty until it is saved or loaded.
 *
 * @param <T> the data the editor gives
 */
abstract class AbstractPropertiesFileEditor<T> implements IFileEditor<T> {

	private static final String COMMENT_PREFIX = "# "; //$NON-NLS-1$
	private static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$

	/**
	 * One entry of the file.
	 */
	private static final class Entry {
		private final String key;
		private final String translation;
		private final String comment;

		Entry(String key, String translation, String comment) {
			this.key = key;
			this.translation = translation;
			this.comment = comment;
		}
	}

	private final IFile file;
	private final boolean keyCaseSensitive;
	/**
	 * Keyed by the entry key, lower-cased unless keys are case-sensitive.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	private String comment;
	private volatile boolean dirty;

	protected AbstractPropertiesFileEditor(IFile file, boolean keyCaseSensitive) {
		this.file = file;
		this.keyCaseSensitive = keyCaseSensitive;
	}

	@Override
	public IFile getFile() {
		return file;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void markDirty() {
		dirty = true;
	}

	@Override
	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	protected synchronized String getComment() {
		return comment;
	}

	protected synchronized void setComment(String comment) {
		this.comment = comment;
		dirty = true;
	}

	protected synchronized String getTranslation(String key) {
		Entry entry = entries.get(normalize(key));
		return entry == null ? null : entry.translation;
	}

	protected synchronized String getComment(String key) {
		Entry entry = entries.get(normalize(key));
		return entry == null ? null : entry.comment;
	}

	/**
	 * A null translation without a comment leaves no entry.
	 *
	 * @return the translation the key had, or null
	 */
	protected synchronized String setTranslation(String key, String translation, String comment) {
		if (translation == null && (comment == null || comment.isEmpty())) {
			return removeTranslation(key);
		}
		Entry old = entries.put(normalize(key), new Entry(key, translation, comment));
		dirty = true;
		return old == null ? null : old.translation;
	}

	/**
	 * @return the translation the key had, or null
	 */
	protected synchronized String removeTranslation(String key) {
		Entry old = entries.remove(normalize(key));
		if (old == null) {
			return null;
		}
		dirty = true;
		return old.translation;
	}

	/**
	 * @return true if a key other than {@code skipKey} has this translation
	 */
	protected synchronized boolean hasKeyForTranslation(String translation, String skipKey, boolean caseSensitive) {
		String skip = skipKey == null ? null : normalize(skipKey);
		for (Map.Entry<String, Entry> entry : entries.entrySet()) {
			String other = entry.getValue().translation;
			if (!entry.getKey().equals(skip) && other != null
					&& (caseSensitive ? other.equals(translation) : other.equalsIgnoreCase(translation))) {
				return true;
			}
		}
		return false;
	}

	private String normalize(String key) {
		return keyCaseSensitive ? key : key.toLowerCase(Locale.ROOT);
	}

	@Override
	public synchronized void load() {
		entries.clear();
		comment = null;
		dirty = false;
		if (!file.exists()) {
			return;
		}
		try (InputStream in = file.getContents(true);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			List<String> comments = new ArrayList<>();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.strip();
				if (trimmed.isEmpty()) {
					// A comment block parted from the entries by a blank line at the top is the
					// file's own.
					if (entries.isEmpty() && comment == null && !comments.isEmpty()) {
						comment = String.join(LINE_SEPARATOR, comments);
					}
					comments.clear();
				} else if (trimmed.startsWith("#") || trimmed.startsWith("!")) { //$NON-NLS-1$ //$NON-NLS-2$
					String text = trimmed.substring(1);
					comments.add(text.startsWith(" ") ? text.substring(1) : text); //$NON-NLS-1$
				} else {
					StringBuilder logical = new StringBuilder(trimmed);
					while (endsWithContinuation(logical) && (line = reader.readLine()) != null) {
						logical.append(LINE_SEPARATOR).append(line);
					}
					Properties properties = new Properties();
					try {
						properties.load(new StringReader(logical.toString()));
					} catch (IllegalArgumentException e) {
						// A malformed escape passes over this entry; the others are still read.
						CorePlugin.logError(e);
					}
					for (String key : properties.stringPropertyNames()) {
						String entryComment = comments.isEmpty() ? null : String.join(LINE_SEPARATOR, comments);
						entries.put(normalize(key), new Entry(key, properties.getProperty(key), entryComment));
					}
					comments.clear();
				}
			}
		} catch (IOException | CoreException e) {
			CorePlugin.logError(e);
		}
	}

	private static boolean endsWithContinuation(CharSequence line) {
		int count = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			count++;
		}
		return count % 2 == 1;
	}

	@Override
	public void save(IProgressMonitor monitor) throws IOException {
		write(monitor);
	}

	@Override
	public byte[] save(HashFunction hashFunction, IProgressMonitor monitor) throws IOException {
		return hashFunction.hashBytes(write(monitor)).asBytes();
	}

	/**
	 * @return the bytes written
	 */
	private byte[] write(IProgressMonitor monitor) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (this) {
			StringBuilder text = new StringBuilder();
			if (comment != null && !comment.isEmpty()) {
				appendComment(text, comment);
				text.append(LINE_SEPARATOR);
			}
			for (Entry entry : entries.values()) {
				if (entry.comment != null && !entry.comment.isEmpty()) {
					appendComment(text, entry.comment);
				}
				text.append(escape(entry.key, true)).append('=')
						.append(escape(entry.translation == null ? "" : entry.translation, false)) //$NON-NLS-1$
						.append(LINE_SEPARATOR);
			}
			bytes.write(text.toString().getBytes(StandardCharsets.UTF_8));
			dirty = false;
		}
		try (InputStream input = new ByteArrayInputStream(bytes.toByteArray())) {
			if (file.exists()) {
				file.setContents(input, true, true, monitor);
			} else {
				file.create(input, true, monitor);
			}
		} catch (CoreException e) {
			CorePlugin.logError(e);
		}
		return bytes.toByteArray();
	}

	private static void appendComment(StringBuilder text, String comment) {
		for (String line : comment.split("\r?\n", -1)) { //$NON-NLS-1$
			text.append(COMMENT_PREFIX).append(line).append(LINE_SEPARATOR);
		}
	}

	/**
	 * Escapes as {@link Properties#load(java.io.Reader)} reads back; in a value only a leading space
	 * needs it.
	 */
	private static String escape(String text, boolean isKey) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				result.append("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				result.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				result.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				result.append("\\t"); //$NON-NLS-1$
				break;
			case '\f':
				result.append("\\f"); //$NON-NLS-1$
				break;
			case ' ':
				result.append(isKey || i == 0 ? "\\ " : " "); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				result.append('\\').append(c);
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	@Override
	public synchronized void delete() {
		if (file.exists()) {
			try {
				file.delete(true, null);
			} catch (CoreException e) {
				CorePlugin.logError(e);
			}
		}
		dirty = false;
	}
}
