package com.e1c.langtool.query;

/**
 * Translation query.
 */
interface ITranslationQuery
{
	/**
	 * @return Source language
	 */
	public String getSourceLanguage();
	/**
	 * @return Target language
	 */
	public String getTargetLanguage();
	/**
	 * @return true if default translation process should be executed
	 */
	public boolean isProcessingNeeded();
}
