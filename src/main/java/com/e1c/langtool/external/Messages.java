/*
 * Localized strings loaded by Eclipse NLS from this package's messages bundle; each public static
 * field receives the property with its own name.
 */
package com.e1c.langtool.external;

import org.eclipse.osgi.util.NLS;

final class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.e1c.langtool.external.messages"; //$NON-NLS-1$
	
	public static String TranslitExternalTranslationProvider_English;
	public static String TranslitExternalTranslationProvider_Russian;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages() {}
}
