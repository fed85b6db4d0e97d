package com.e1c.langtool.external;

/**
 * Utilities for locale processing
 * <p>
 * Locale is significant tag in external translation providers
 * </p>
 */
public final class LocaleUtils {
	public static final String ENGLISH = "en"; //$NON-NLS-1$
	public static final String RUSSIAN = "ru"; //$NON-NLS-1$
	public static final String GERMAN = "de"; //$NON-NLS-1$
	public static final String FRENCH = "fr"; //$NON-NLS-1$
	public static final String ITALIAN = "it"; //$NON-NLS-1$
	
	/**
	 * Gets the language code from the locale identifier
	 * <p>
	 * If the locale does not comply with the format <i>language-country</i>, then the original locale identifier is returned
	 * </p>
	 * 
	 * @param locale
	 *            the source locale identifier
	 * @return the language code from the locale identifier
	 */
	public static String getCode(String locale) {
		// "en-US" gives "en", and "en" is returned unchanged. A null locale throws
		// NullPointerException.
		if (locale.contains("-")) { //$NON-NLS-1$
			return locale.split("-")[0]; //$NON-NLS-1$
		}
		return locale;
	}
	
	/**
	 * Gets the country code from the locale identifier in format {@code country} or {@code language-region}
	 * <p>
	 * If the locale does not comply with the format <i>language-country</i>, then the original locale identifier is returned
	 * </p>
	 * 
	 * @param locale
	 *            the locale identifier
	 * @return the country code from the locale identifier
	 */
	public static String getRegion(String locale) {
		// Only the second segment is returned, so "zh-Hant-TW" gives "Hant". For "en-" split
		// leaves one part, and index 1 throws ArrayIndexOutOfBoundsException.
		if (locale.contains("-")) { //$NON-NLS-1$
			return locale.split("-")[1]; //$NON-NLS-1$
		}
		return locale;
	}
	
	/**
	 * This throws even when the constructor is invoked through reflection.
	 */
	private LocaleUtils() {
		throw new IllegalStateException("Utility class"); //$NON-NLS-1$
	}
	
}
