package com.e1c.langtool.common;

import java.util.regex.Pattern;

/**
 * String utilities - allows to work with {@code String}s
 */
public class StringUtils {
	public static final String[] EMPTY_ARRAY = new String[0];
	public static final String EMPTY = ""; //$NON-NLS-1$
	/**
	 * Matches text made only of whitespace, punctuation, underscores and digits. With
	 * UNICODE_CHARACTER_CLASS, non-Latin letters such as Cyrillic count as word characters, so
	 * "Имя" does not match.
	 */
	public static final Pattern NON_WORD_PATTERN = Pattern.compile("^[\\s\\W_\\d]+$", Pattern.UNICODE_CHARACTER_CLASS); //$NON-NLS-1$
	
	/**
	 * A convenience method for {@link String#isEmpty()} that is
	 * null-safe
	 *
	 * @param string
	 *            the sting to check
	 * @return {@code true} if the string is null or empty
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}
	
	/**
	 * A convenience method for {@code (string != null) && (string.length() > 0)}
	 *
	 * @param string
	 *            the sting to check
	 * @return {@code true} if the string is not {@code null} and not empty
	 */
	public static boolean isNotEmpty(final String string) {
		return (string != null) && (string.length() > 0);
	}
	
	/**
	 * Return the capitalized version of the string
	 * 
	 * @param source
	 *            the string to capitalize
	 * @return {@code source} with the first character capitalized, or {@code source} if it's already capitalized or empty
	 */
	public static String capitalize(String source) {
		if (source == null || source.isEmpty()) {
			return source;
		}
		// Text that already starts with a capital is returned as the same instance, without a
		// copy.
		if (Character.isUpperCase(source.charAt(0))) {
			return source;
		}
		char[] chars = source.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}
	
	/**
	 * Check if the given string is Camel Case
	 * <p>
	 * Returns {@code true} if the string is not blank, contains word characters and doesn't contain spaces
	 * 
	 * @param text
	 *            the given text
	 * @return {@code true} if the given string is Camel Case and {@code false} otherwise
	 */
	public static boolean isCamelCase(String text) {
		// check that the string is not empty and contains word characters
		if (isBlank(text) || isNotWord(text)) {
			// Text of only digits or punctuation, such as "123", is never treated as camel case.
			return false;
		}
		
		// check if there are no spaces
		return !text.trim().contains(" ");//$NON-NLS-1$
	}
	
	/**
	 * Indicates whether the given char sequence is {@code null}, empty or contains only whitespace characters
	 * 
	 * @param str
	 *            the string to check
	 * @return {@code true} if the given char sequence is {@code null}, empty or contains only whitespace characters
	 */
	public static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}
	
	/**
	 * Indicates whether the given char sequence is {@code null}, empty or contains only non-word characters
	 * 
	 * @param str
	 *            the string to check
	 * @return {@code true} if the given char sequence is {@code null}, empty or contains only non-word characters
	 */
	public static boolean isNotWord(String str) {
		return str == null || NON_WORD_PATTERN.matcher(str).matches();
	}
	
	/**
	 * Converts a string to a camelCase string
	 * <p>
	 * Applies capitalization to words
	 * </p>
	 * 
	 * @param name
	 *            the string to be processed
	 * @return the string converted to camelCase form
	 */
	public static String textToCamelCase(String name) {
		if (name == null || name.isEmpty()) {
			return name;
		}
		// Each run of characters other than letters, digits and underscore becomes one space. For
		// example "my-file  name" becomes "my file name" and then "MyFileName". Underscores are
		// kept inside words.
		name = name.replaceAll("[^_\\p{L}\\p{N}]+", " "); // $NON-NLS-1$ // $NON-NLS-2$
		// A leading separator yields an empty first word, which capitalize returns unchanged.
		// Trailing empty words are dropped by split.
		String[] words = name.split(" "); // $NON-NLS-1
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			builder.append(capitalize(word));
		}
		return builder.toString();
	}
	
	/**
	 * Convert a name to text
	 * <p>
	 * This method can be used for processing English words that are written in CamelCase
	 * <p>
	 * Underscore is replaced with space
	 * <p>
	 * Lowercase letters following after uppercase letter are concatenated
	 * <p>
	 * Each uppercase letter is separated with spaces and converted to lowercase
	 * <p>
	 * The first symbol in the string is converted to uppercase
	 * 
	 * @param nameInput
	 *            the string for processing
	 * @return the resulting string
	 */
	public static String nameToText(String nameInput) {
		if (nameInput == null || nameInput.isEmpty()) {
			return nameInput;
		}
		StringBuilder builder = new StringBuilder();
		String name = nameInput.replace('_', ' ');
		name = name.trim();
		// Example: "HTTPServer_port2" becomes "HTTPServer port2" and then "HTTP server port 2".
		int i = 0;
		while (i < name.length()) {
			char ch = name.charAt(i);
			if (ch == ' ') {
				// A run of spaces collapses to one, and a space is appended only if more text
				// follows.
				while (i != name.length() && name.charAt(i) == ' ') {
					i++;
				}
				if (i != name.length()) {
					builder.append(' ');
				}
				continue;
			}
			if (Character.isDigit(ch)) {
				// A space goes only before the first digit of a number, so "port22" gives "port
				// 22".
				if (i > 0 && !Character.isDigit(name.charAt(i - 1))) {
					builder.append(' ');
				}
				builder.append(ch);
				i++;
				continue;
			}
			if (!Character.isUpperCase(ch)) {
				builder.append(ch);
				i++;
				continue;
			}
			int count = 1;
			while (i + count < name.length() && Character.isUpperCase(name.charAt(i + count))) {
				count++;
			}
			// If a run of capitals is followed by a lowercase letter, its last capital starts the
			// next word. So "HTTPServer" splits into "HTTP" and "Server".
			if (count > 1 && i + count < name.length() && Character.isLowerCase(name.charAt(i + count))) {
				count--;
			}
			String charBeforeLetter = ""; //$NON-NLS-1$
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') {
				charBeforeLetter = " "; //$NON-NLS-1$
			}
			// Runs of three or more capitals are kept upper case as one acronym word.
			if (count > 2) {
				builder.append(charBeforeLetter);
				for (; count > 0; count--) {
					builder.append(name.charAt(i));
					i++;
				}
				continue;
			}
			// One or two capitals become separate lower-cased words. A capital at the very end
			// stays upper, so "getX" gives "Get X".
			for (; count > 0; count--) {
				builder.append(charBeforeLetter);
				if (i + count == name.length()) {
					charBeforeLetter = ""; //$NON-NLS-1$
					builder.append(name.charAt(i));
				} else {
					charBeforeLetter = " "; //$NON-NLS-1$
					builder.append(Character.toLowerCase(name.charAt(i)));
				}
				i++;
			}
		}
		if (builder.length() > 0) {
			builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
		}
		return builder.toString();
	}
	
	/**
	 * Every character must be upper case, so digits or spaces give false. Empty text gives false,
	 * and null throws NullPointerException.
	 */
	public static boolean isUpperCase(String content) {
		for (int i = 0; i < content.length(); i++) {
			if (!Character.isUpperCase(content.charAt(i))) {
				return false;
			}
		}
		return content.length() > 0;
	}
	
	/**
	 * Every character must be lower case, so digits or spaces give false. Empty text gives false,
	 * and null throws NullPointerException.
	 */
	public static boolean isLowerCase(String content) {
		for (int i = 0; i < content.length(); i++) {
			if (!Character.isLowerCase(content.charAt(i))) {
				return false;
			}
		}
		return content.length() > 0;
	}
	
}
