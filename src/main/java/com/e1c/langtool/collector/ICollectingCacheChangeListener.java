/*
 * Single-method listener, usable as a lambda, that receives a CacheChangeEvent when collecting
 * caches change.
 */
package com.e1c.langtool.collector;

import java.util.EventListener;

/**
 * Слушатель изменения кешей сбора
 */
@FunctionalInterface
public interface ICollectingCacheChangeListener
    extends EventListener
{
  void cacheChanged(CacheChangeEvent event);
}
