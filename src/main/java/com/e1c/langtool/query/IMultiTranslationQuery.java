package com.e1c.langtool.query;

import java.util.List;

/**
 * Multiple texts translation query.
 */
public interface IMultiTranslationQuery extends ITranslationQuery
{
	/**
	 * @return list of texts to translate
	 */
	public List<String> getTexts();
}
