package com.e1c.langtool.collector;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.ContextTranslationKeyImpl;
import com.e1c.langtool.settings.FeatureSettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;

/**
 * Сохраняемое значение feature.
 * Локальные строки не участвуют в сравнении и вычислении хеш-кода.
 *
 */
public final class PersistableFeatureValue
    implements FeatureValue, Comparable<FeatureValue>
{
  private static final long serialVersionUID = -5013348200988178844L;
  /**
   * Контекстный ключ, содержащий значение и данные о месте значения
   */
  private final ContextTranslationKey contextKey;
  /**
   * Признак того, что созданный объект представляет значение, которое
   * невозможно получить из исходного текста.
   */
  private final boolean computedValue;
  /**
   * Признак получения значения через неизвестный метод.
   */
  private final boolean unknown;
  /**
   * Признак, помечающий, что данная строка является тегом.
   */
  private final boolean tag;

  /**
   * Локальные строки.
   */
  private final Map<String, String> localStrings = new ConcurrentHashMap<>();

  /**
   * Комментарий к значению.
   */
  private final String comment;

  /**
   * Хеш-код, вычисляемый при создании объекта.
   *
   */
  private final int hashCode;

  /**
   * Создает новое значение ключа по полному пути исходного файла.
   *
   * @param fullPath      полный путь исходного файла, содержащего ключ
   * @param featureKey    ключ, для которого установлено значение, например, имя свойства,
   *                      для которого установлено локализованное значение
   * @param settings      настройки значения, определяющие способ и область применения значения
   * @param featureValue  непосредственно значение, принадлежащее ключу
   * @param computedValue вычисляемое ли значение
   *
   * @see FeatureKey
   * @see FeatureSettings
   *
   */
  public PersistableFeatureValue(String fullPath, FeatureKey featureKey, FeatureSettings settings, String featureValue,
      boolean computedValue)
  {
    this(new ContextTranslationKeyImpl(fullPath, featureKey, settings, featureValue), computedValue);
  }

  /**
   * Создает значение с ключом {@link ContextTranslationKey}, связанным со значением, установленным
   * для элемента, находящегося в конкретном файле.
   */
  public PersistableFeatureValue(
      IFile file,
      FeatureKey featureKey,
      FeatureSettings featureSettings,
      String value,
      boolean computedValue)
  {
    // Unknown and tag are false; the comment is null.
    this(new ContextTranslationKeyImpl(file, featureKey, featureSettings, value), computedValue);
  }

  /**
   * {@link #PersistableFeatureValue(IFile, FeatureKey, FeatureSettings, String, boolean)}
   */
  public PersistableFeatureValue(IFile file, FeatureKey featureKey, FeatureSettings featureSettings, String value,
      boolean computedValue, boolean unknown, boolean tag)
  {
    this(new ContextTranslationKeyImpl(file, featureKey, featureSettings, value), computedValue, unknown, tag);
  }

  /**
   * Создает новый ключ значения, устанавливаемого для данного ключа в контексте
   * указанного исходного файла
   *
   * @param contextKey объект ключа, содержащий методы для выявления его содержания
   *                   и источника
   *
   */
  public PersistableFeatureValue(ContextTranslationKey contextKey)
  {
    // No comment, not computed, unknown and tag false.
    this(contextKey, false, null);
  }

  /**
   * Создает значение без комментария.
   *
   * @param contextKey ключ с которым ассоциируется
   * @param computedValue - вычисляемое ли значение
   */
  public PersistableFeatureValue(ContextTranslationKey contextKey, boolean computedValue)
  {
    this(contextKey, computedValue, null);
  }

  /**
   * Создает значение без комментария.
   *
   * @param contextKey ключ с которым ассоциируется
   * @param computedValue - вычисляемое ли значение
   * @param unknown признак получения значения через неизвестный метод
   * @param tag признак тега
   */
  public PersistableFeatureValue(ContextTranslationKey contextKey, boolean computedValue, boolean unknown, boolean tag)
  {
    this(contextKey, null, computedValue, unknown, tag);
  }

  /**
   * Always sets unknown and tag to false.
   */
  public PersistableFeatureValue(ContextTranslationKey contextKey, boolean computedValue, String comment)
  {
    this.contextKey = contextKey;
    this.computedValue = computedValue;
    this.unknown = false;
    this.tag = false;
    this.comment = comment;
    // The hash is fixed at construction from comment, computedValue and contextKey. The mutable
    // localStrings are left out, so filling them never moves the value within a hash set.
    this.hashCode = Objects.hash(comment, computedValue, contextKey);
  }

  public PersistableFeatureValue(ContextTranslationKey contextKey, String comment, boolean computedValue, boolean unknown, boolean tag)
  {
    this.contextKey = contextKey;
    this.computedValue = computedValue;
    this.unknown = unknown;
    this.tag = tag;
    this.comment = comment;
    // Same hash inputs as the other constructor; unknown and tag stay out of it.
    this.hashCode = Objects.hash(comment, computedValue, contextKey);
  }

  @Override
  public ContextTranslationKey getContextKey()
  {
    return contextKey;
  }

  @Override
  public boolean isComputedValue()
  {
    return computedValue;
  }

  @Override
  public boolean isUnknown()
  {
    return unknown;
  }

  @Override
  public boolean isTag()
  {
    return tag;
  }

  @Override
  public Map<String, String> getLocalStrings()
  {
    // The live concurrent map, not a copy; changes go straight into this value.
    return localStrings;
  }

  @Override
  public String getComment()
  {
    return comment;
  }

  @Override
  public int hashCode()
  {
    // Cached; a contextKey whose hash changes after construction would leave this value out of
    // date.
    return this.hashCode;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Exact class match, so only instances of this final class can be equal.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    PersistableFeatureValue other = (PersistableFeatureValue)obj;
    // Also compares unknown and tag, which the hash leaves out; equal values still share a hash.
    // localStrings take no part.
    if ((Objects.equals(comment, other.comment) && (computedValue == other.computedValue) && tag == other.tag
        && unknown == other.unknown
        && Objects.equals(contextKey, other.contextKey)))
    {
      return true;
    }
    return false;
  }

  @Override
  public int compareTo(final FeatureValue o)
  {
    // Orders by full path, feature key, settings name, value, then comment. computedValue, unknown
    // and tag are ignored, so values differing only in them compare as 0.
    int result = contextKey.getFullPath().compareTo(o.getContextKey().getFullPath());
    if (result == 0)
    {
      result = contextKey.getFeatureKey().compareTo(o.getContextKey().getFeatureKey());
    }
    if (result == 0)
    {
      result = contextKey.getFeatureSettings().getName().compareTo(o.getContextKey().getFeatureSettings().getName());
    }
    if (result == 0)
    {
      result = contextKey.getValue().compareTo(o.getContextKey().getValue());
    }
    // Comments are compared only when both are present; a null comment against any comment leaves
    // the result at 0.
    if (result == 0
        && comment != null
        && o.getComment() != null)
    {
      result = comment.compareTo(o.getComment());
    }
    return result;
  }

  @Override
  public String toString()
  {
    // Omits unknown and tag, so two unequal values can print alike.
    return "PersistableFeatureValue [contextKey=" + contextKey + ", computedValue=" + computedValue + ", localStrings=" + localStrings + ", comment=" + comment + "]";
  }
}
