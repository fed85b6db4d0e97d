package com.e1c.langtool.query;

/**
 * Single text translation query.
 */
public interface ISingleTranslationQuery extends ITranslationQuery
{

	/**
	 * @return text to translate
	 */
	public String getText();
}
