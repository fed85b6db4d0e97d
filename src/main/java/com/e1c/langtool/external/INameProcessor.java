package com.e1c.langtool.external;

/**
 * Name processor to be used during the name translation
 */
public interface INameProcessor {
	/**
	 * Pre-process name before translation
	 * 
	 * @param name
	 *            the source name
	 * @return the modified name
	 */
	String preProcess(String name);
	
	/**
	 * Post-process name after translation
	 * 
	 * @param name
	 *            the name to be modified
	 * @return the modified name
	 */
	String postProcess(String name);
}
