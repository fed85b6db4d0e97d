/*
 * Holds localized strings for the collector package; the static block fills each public static
 * String field from the messages bundle entry of the same name.
 */
package com.e1c.langtool.internal.collector;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("javadoc")
final class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.e1c.langtool.internal.collector.messages"; //$NON-NLS-1$

    private Messages() {
        // Do not instantiate
    }

    public static String FeatureValueCollectingService_Collecting_translating_features;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
