/*
 * Localized progress-message strings, filled from the messages bundle by NLS when the class loads.
 */
package com.e1c.langtool.collector;

import org.eclipse.osgi.util.NLS;

final class Messages
    extends NLS
{
  private static final String BUNDLE_NAME = "com.e1c.langtool.collector.messages"; //$NON-NLS-1$
  public static String ProjectMultiThreadCollectingOperation_Collecting_strings_from__N;
  public static String ProjectMultiThreadCollectingOperation_files__N__of__T;
  /**
   * NLS matches each public String field to the bundle key of the same name, so renaming one means
   * renaming the other.
   */
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages()
  {
  }
}
