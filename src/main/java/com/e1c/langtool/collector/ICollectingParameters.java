package com.e1c.langtool.collector;

import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Интерфейс группы параметров, используемых при сборе строк для {@link FeatureValueCollector}.
 *
 */
public interface ICollectingParameters
{

  /**
   * Описание типов собираемых моделей(если вы не хотите собирать модели или хотите собирать
   * только вычисляемые или только"unknown methods").
   *
   */

  public static enum CollectModelType
  {
    ANY, NONE, COMPUTED_ONLY, UNKNOWN_METHODS_ONLY, TAGS_ONLY;

    /**
     * Keys are case-insensitive, so forName accepts any letter case of the constant names and
     * aliases. For example, "only" gives COMPUTED_ONLY and "Tags" gives TAGS_ONLY.
     */
    private static final Map<String, CollectModelType> nameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static
    {
      for (CollectModelType value : values())
      {
        nameMap.put(value.name(), value);
      }
      // "none" matches the NONE key case-insensitively and puts the same value again.
      nameMap.put("none", NONE); //$NON-NLS-1$
      nameMap.put("only", COMPUTED_ONLY); //$NON-NLS-1$
      nameMap.put("unknown", UNKNOWN_METHODS_ONLY); //$NON-NLS-1$
      nameMap.put("tags", TAGS_ONLY);
    }

    /**
     * Возвращает {@code CollectModelType} для имени.
     *
     * @return {@code null} если имя не распознано
     */
    public static CollectModelType forName(String name)
    {
      // A TreeMap with a comparator cannot take a null key, so null is answered here.
      if (name == null)
      {
        return null;
      }
      return nameMap.get(name); 
    }
  }
  /**
   * Параметры по умолчанию.
   */
  ICollectingParameters DEFAULT =
      new CollectingParameters(false, true, true, true, CollectModelType.ANY, false, Sets.newHashSet(), false, true)
      {
        // Returns a new empty list on every call, so errors added to it are dropped and the shared
        // DEFAULT keeps no state between collections.
        @Override
        public Collection<Exception> getErrors()
        {

          return Lists.newArrayList();
        }

      };

  boolean isCollectChildObjects();

  boolean isCollectModelStrings();

  boolean isCollectInterfaceStrings();

  CollectModelType getCollectModelType();

  boolean isCollectSubResources();

  /**
   * Возвращает фильтруемые языки или {@code null}, если не требуется выполнять фильтрацию по языкам.
   *
   * @return фильтруемые языки или {@code null}.
   */
  Set<TranslateLanguage> getLanguages();

  boolean isCollectEmptyValue();

  /**
   * Продолжать ли сбор строк после фиксации первой ошибки.
   *
   * @return {@code false} - не продолжать, {@code true} - продолжать
   */
  boolean isContinueAfterFirstError();

  /**
   * Возвращает возникшие во время сбора ошибки.
   *
   * @return список ошибок, которые возникли во время сбора значений (как по коду, так и при работе с ресурсами).
   */
  Collection<Exception> getErrors();

  /**
   * Возвращает дополнительные параметры фильтрации.
   *
   * @return Дополнительные параметры фильтрации, специфичные для коллектора.
   */
  default Map<String, Object> getFilterParameters()
  {
    // Empty immutable map; implementations must supply their own map to carry parameters.
    return Collections.emptyMap();
  }

  /**
   * Возвращает {@code true}, если разрешено использование ранее собранных данных из кеша.
   *
   * @return {@code true}, если разрешено использование ранее собранных данных, {@code false}
   * иначе.
   */
  boolean useCache();
}
