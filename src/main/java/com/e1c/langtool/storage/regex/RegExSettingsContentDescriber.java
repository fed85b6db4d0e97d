/*
 * Tells the Eclipse content type system whether a stream holds regex settings, by searching its
 * first chunk of at most BUFFER_SIZE characters for the '!!' tag prefix followed by the
 * RegExSettings class name. The byte overload decodes as UTF-8; in both, an exception while
 * reading gives INDETERMINATE instead of an error.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.storage.regex.model.RegExSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

public class RegExSettingsContentDescriber implements ITextContentDescriber {

	private static final String REGEX_SETTINGS_MODEL_PREFIX = "!!" + RegExSettings.class.getName();//$NON-NLS-1$

	/**
	 * The number of chars (preamble length) to read from the stream to guess if
	 * this is a regex settings file or not.
	 */
	public static final int BUFFER_SIZE = 1024;

	public int describe(final InputStream contents, final IContentDescription description) throws IOException {
		try (InputStreamReader isr = new InputStreamReader(contents, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(isr, BUFFER_SIZE)) {
			char[] chars = new char[BUFFER_SIZE];
			// One read call may deliver fewer characters than the buffer holds; only those are
			// searched, the rest stay NUL.
			reader.read(chars);
			final String str = new String(chars);
			return str.contains(REGEX_SETTINGS_MODEL_PREFIX) ? VALID : INVALID;
		} catch (Exception e) {
			return INDETERMINATE;
		}
	}

	public QualifiedName[] getSupportedOptions() {
		return new QualifiedName[] {};
	}

	@Override
	public int describe(Reader contents, IContentDescription description) throws IOException {

		// reset() is outside the try, so a reader that cannot be reset throws rather than
		// answering INDETERMINATE.
		contents.reset();

		try {
			char[] chars = new char[BUFFER_SIZE];
			contents.read(chars);
			final String str = new String(chars);
			return str.contains(REGEX_SETTINGS_MODEL_PREFIX) ? VALID : INVALID;
		} catch (Exception e) {
			return INDETERMINATE;
		}
	}
}
