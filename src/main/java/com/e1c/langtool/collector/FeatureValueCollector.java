package com.e1c.langtool.collector;

import com.e1c.langtool.IBasicProcessor;

/**
 * Базовый интерфейс для механизма сбора данных Features
 */
public interface FeatureValueCollector
    extends IBasicProcessor
{
}
