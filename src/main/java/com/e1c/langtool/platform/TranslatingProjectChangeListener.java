package com.e1c.langtool.platform;

/**
 * Hears translating projects registered, deregistered and changed.
 */
public interface TranslatingProjectChangeListener
{
	void changed(TranslatingProjectChangeEvent event);
}
