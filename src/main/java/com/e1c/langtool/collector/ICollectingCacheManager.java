package com.e1c.langtool.collector;

import com._1c.g5.wiring.IManagedService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Хранилище списков собранных {@link FeatureValue} как для ресурсов, так и
 * дополнительно и для моделей.
 *
 * Управляет инвалидацией проекта и соответствующего ключа.
 */
public interface ICollectingCacheManager
    extends IManagedService
{

  /**
   * Добавляет слушателя изменения кеша сбора значений.
   *
   * @param listener добавляемый слушатель
   */
  void addChangeListener(ICollectingCacheChangeListener listener);

  /**
   * Удаляет слушателя изменения кеша сбора значений.
   *
   * @param listener удаляемый слушатель
   */
  void removeChangeListener(ICollectingCacheChangeListener listener);

  /**
   * Сбрасывает все сохраненные результаты сбора переводов для проекта.
   *
   * @param project проект, для которого выполняется сброс
   */
  void clear(IProject project);

  /**
   * Включает отслеживание изменений.
   *
   * @param project проект, для которого включается отслеживание
   */
  void enableTrackChanges(IProject project);

  /**
   * Закрывает кеш значений проекта.
   *
   * @param project проект, для которого выполняется сброс
   */
  void closeAndDisableTrackChanges(IProject project);

  /**
   * Пометить ресурс как инвалидированный (все собранные значения для ресурса
   * будут сброшены и при доступе перечитаны)
   *
   * @param file ресурс проекта
   *
   * @return {@code true} если ресурс требует инвалидации.
   */
  default boolean invalidate(IFile file)
  {
    // The file overloads key entries by project plus project-relative path, so they read and write
    // the same entries as the (project, path) overloads.
    return invalidate(file.getProject(), file.getProjectRelativePath());
  }

  /**
   * Помечает ресурс, как требующий инвалидации.
   *
   * @param project              проект
   * @param projectRelativePath  путь к файлу
   *
   * @return {@code true} если ресурс требует инвалидации.
   */
  boolean invalidate(IProject project, IPath projectRelativePath);

  /**
   * Проверяет, помечен ли ресурс как инвалидируемый.
   *
   * @param project              проект
   * @param projectRelativePath  путь к файлу
   */
  boolean isInvalidated(IProject project, IPath projectRelativePath);

  /**
   * Пометить все зарегистрированные в хранилище ресурсы проекта как
   * инвалидированные (все собранные значения для ресурсов проекта будут сброшены
   * и при доступе перечитаны)
   *
   * @param project проект
   *
   * @return {@code true} если проект требует инвалидации.
   */
  boolean invalidateAll(IProject project);

  /**
   * Возвращает итератор на все файлы, которые требуют инвалидации в проекте.
   *
   * @param project проект
   *
   * @return итератор для файлов, требующих инвалидации.
   */
  Iterator<IPath> allInvalidated(IProject project);

  /**
   * Возвращает итератор на все файлы, для которых вычисляются переводы.
   * Важно отметить, что некоторые файлы находясь в списке, могут быть
   * инвалидированы.
   *
   * @param project проект
   *
   * @return итератор для файлов, используемых для сбора переводов
   */
  Iterator<IPath> allResources(IProject project);

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   *
   * @param file ресурс, для которого извлекаются значения
   */
  default Collection<FeatureValue> getInterface(IFile file)
  {
    return getInterface(file.getProject(), file.getProjectRelativePath());
  }

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   *
   * @param project              проект
   * @param projectRelativePath  путь к файлу
   */
  Collection<FeatureValue> getInterface(IProject project, IPath projectRelativePath);

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param file          файл ресурса
   * @param featureValues коллекция значений перевода
   */
  default void putInterface(IFile file, Collection<FeatureValue> featureValues)
  {
    putInterface(file.getProject(), file.getProjectRelativePath(), featureValues);
  }

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param project               проект
   * @param projectRelativePath   путь к файлу
   * @param featureValues         коллекция значений перевода
   */
  void putInterface(IProject project, IPath projectRelativePath, Collection<FeatureValue> featureValues);

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   *
   * @param file ресурс, для которого извлекаются значения
   *
   * @return коллекция значений перевода
   */
  default Collection<FeatureValue> getModel(IFile file)
  {
    return getModel(file.getProject(), file.getProjectRelativePath());
  }

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   *
   * @param project              проект
   * @param projectRelativePath  путь к файлу
   *
   * @return коллекция значений перевода
   */
  Collection<FeatureValue> getModel(IProject project, IPath projectRelativePath);

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param file           файл ресурса
   * @param modelValues    коллекция значений перевода
   */
  default void putModel(IFile file, Collection<FeatureValue> modelValues)
  {
    putModel(file.getProject(), file.getProjectRelativePath(), modelValues);
  }

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param project               проект
   * @param projectRelativePath   путь к файлу
   * @param modelValues           коллекция значений перевода
   */
  void putModel(IProject project, IPath projectRelativePath, Collection<FeatureValue> modelValues);

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   * Вычисляемые значения помещаются отдельно, и отслеживание их ведется отдельно.
   *
   * @param file ресурс, для которого извлекаются значения
   *
   * @return коллекция значений перевода
   */
  default Collection<FeatureValue> getModelComputed(IFile file)
  {
    return getModelComputed(file.getProject(), file.getProjectRelativePath());
  }

  /**
   * Возвратить коллекцию {@link FeatureValue} из реестра по значению ключа.
   * Вычисляемые значения помещаются отдельно, и отслеживание их ведется отдельно.
   *
   * @param project              проект
   * @param projectRelativePath  путь к файлу
   *
   * @return коллекция значений перевода
   */
  Collection<FeatureValue> getModelComputed(IProject project, IPath projectRelativePath);

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param file                  файл ресурса
   * @param modelComputedValues   коллекция значений перевода
   */
  default void putModelComputed(IFile file, Collection<FeatureValue> modelComputedValues)
  {
    putModelComputed(file.getProject(), file.getProjectRelativePath(), modelComputedValues);
  }

  /**
   * Зарегистрировать в хранилище коллекцию {@link FeatureValue}, привязанную к
   * значению ключа
   *
   * @param project               проект
   * @param projectRelativePath   путь к файлу
   * @param modelComputedValues   коллекция значений перевода
   */
  void putModelComputed(IProject project, IPath projectRelativePath, Collection<FeatureValue> modelComputedValues);

  /**
   * Если для ресурса еще нет актуальных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param file            ресурс, для которого выполняется сбор
   * @param mappingFunction функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений, никогда не возвращает {@code null},
   * в том числе если переданная функция возвращает {@code null}
   */
  default Collection<FeatureValue> computeIfAbsent(
      IFile file,
      Function<IFile, Collection<FeatureValue>> mappingFunction)
  {
    // Checked before the cache lookup, so a null function fails even when cached values would have
    // been returned.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> interfaceValue = null;
    Collection<FeatureValue> modelValue = null;
    Collection<FeatureValue> modelComputedValue = null;

    // A hit needs the path not to be invalidated and all three stores to be present. The && chain
    // stops at the first null store; the function then recomputes and all three stores are
    // rewritten.
    if ((!isInvalidated(file.getProject(), file.getProjectRelativePath()))
        && ((interfaceValue = getInterface(file)) != null)
        && ((modelValue = getModel(file)) != null)
        && ((modelComputedValue = getModelComputed(file)) != null))
    {
      // Объединяем интерфейсные, модельные и вычисляемые значения в новую коллекцию
      Collection<FeatureValue> resultValues = new ArrayList<>();
      // The merged list is new on each hit, so callers can change it without touching the stored
      // collections. The order is interface values, then model values, then computed values.
      resultValues.addAll(interfaceValue);
      resultValues.addAll(modelValue);
      resultValues.addAll(modelComputedValue);

      return resultValues;
    }

    // A null result stores nothing and yields an empty list, so the next call runs the function
    // again for this path.
    if ((value = mappingFunction.apply(file)) != null)
    {
      // Interface store: every value whose feature settings are interface, computed or not.
      putInterface(file, value.stream()
          .filter(featureValue -> featureValue.getContextKey().getFeatureSettings().isInterface())
          .collect(Collectors.toList()));
      // Model store: only non-computed values whose settings are model.
      putModel(file, value.stream()
          .filter(featureValue -> (!featureValue.isComputedValue())
              ? featureValue.getContextKey().getFeatureSettings().isModel()
              : false)
          .collect(Collectors.toList()));
      // Computed store: only computed values whose settings are model. A value with both interface
      // and model settings goes into two stores.
      putModelComputed(file, value.stream()
          .filter(featureValue -> featureValue.isComputedValue()
              ? featureValue.getContextKey().getFeatureSettings().isModel()
              : false)
          .collect(Collectors.toList()));
      // Returns the function's own collection as it is, not the merged copy built on a hit.
      return value;
    }
    // A new mutable empty list, so callers may add to it.
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param project             проект
   * @param projectRelativePath путь ресурса, для которого выполняется сбор
   * @param mappingFunction     функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsent(
      IProject project,
      IPath projectRelativePath,
      BiFunction<IProject, IPath, Collection<FeatureValue>> mappingFunction)
  {
    // Same rules as the IFile overload: the function is checked first, a hit needs all three
    // stores, and a null result stores nothing.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> interfaceValue = null;
    Collection<FeatureValue> modelValue = null;
    Collection<FeatureValue> modelComputedValue = null;

    if ((!isInvalidated(project, projectRelativePath))
        && ((interfaceValue = getInterface(project, projectRelativePath)) != null)
        && ((modelValue = getModel(project, projectRelativePath)) != null)
        && ((modelComputedValue = getModelComputed(project, projectRelativePath)) != null))
    {
      // Объединяем интерфейсные, модельные и вычисляемые значения в новую коллекцию
      Collection<FeatureValue> resultValues = new ArrayList<>();
      resultValues.addAll(interfaceValue);
      resultValues.addAll(modelValue);
      resultValues.addAll(modelComputedValue);

      return resultValues;
    }

    // The function receives the same project and path that key the stores.
    if ((value = mappingFunction.apply(project, projectRelativePath)) != null)
    {
      putInterface(project, projectRelativePath, value.stream()
          .filter(featureValue -> featureValue.getContextKey().getFeatureSettings().isInterface())
          .collect(Collectors.toList()));
      putModel(project, projectRelativePath, value.stream()
          .filter(featureValue -> (!featureValue.isComputedValue())
              ? featureValue.getContextKey().getFeatureSettings().isModel()
              : false)
          .collect(Collectors.toList()));
      putModelComputed(project, projectRelativePath, value.stream()
          .filter(featureValue -> featureValue.isComputedValue()
              ? featureValue.getContextKey().getFeatureSettings().isModel()
              : false)
          .collect(Collectors.toList()));
      return value;
    }
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных интерфейсных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param file            ресурс, для которого выполняется сбор
   * @param mappingFunction функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentInterface(
      IFile file,
      Function<IFile, Collection<FeatureValue>> mappingFunction)
  {
    // Checks and fills only the interface store; the model and computed stores are neither read
    // nor written.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> interfaceValue = null;
    if (((!isInvalidated(file.getProject(), file.getProjectRelativePath()))
        && ((interfaceValue = getInterface(file)) != null)))
    {
      // Returns the stored collection itself, not a copy.
      return interfaceValue;
    }
    if ((value = mappingFunction.apply(file)) != null)
    {
      // Stores the whole result without filtering by feature settings, unlike computeIfAbsent, so
      // the function decides what belongs in the interface store.
      putInterface(file, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных интерфейсных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param project             проект
   * @param projectRelativePath путь ресурса, для которого выполняется сбор
   * @param mappingFunction     функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentInterface(
      IProject project,
      IPath projectRelativePath,
      BiFunction<IProject, IPath, Collection<FeatureValue>> mappingFunction)
  {
    // Same as the IFile variant: only the interface store is read or written.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> interfaceValue = null;
    if (((!isInvalidated(project, projectRelativePath))
        && ((interfaceValue = getInterface(project, projectRelativePath)) != null)))
    {
      return interfaceValue;
    }
    if ((value = mappingFunction.apply(project, projectRelativePath)) != null)
    {
      // Stored unfiltered; whatever the function returns becomes the interface entry for this
      // path.
      putInterface(project, projectRelativePath, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных модельных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param file            ресурс, для которого выполняется сбор
   * @param mappingFunction функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentModel(
      IFile file,
      Function<IFile, Collection<FeatureValue>> mappingFunction)
  {
    // Checks and fills only the model store. A result from the function is stored without the
    // computed-value or settings filter.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> modelValue = null;
    if (((!isInvalidated(file.getProject(), file.getProjectRelativePath()))
        && ((modelValue = getModel(file)) != null)))
    {
      // Returns the stored collection itself, not a copy.
      return modelValue;
    }
    if ((value = mappingFunction.apply(file)) != null)
    {
      putModel(file, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных модельных значений, вычисляет их с помощью
   * указанной функции и записывает в реестр.
   *
   * @param project             проект
   * @param projectRelativePath путь ресурса, для которого выполняется сбор
   * @param mappingFunction     функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentModel(
      IProject project,
      IPath projectRelativePath,
      BiFunction<IProject, IPath, Collection<FeatureValue>> mappingFunction)
  {
    // Same as the IFile variant: only the model store is read or written.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> modelValue = null;
    if (((!isInvalidated(project, projectRelativePath))
        && ((modelValue = getModel(project, projectRelativePath)) != null)))
    {
      return modelValue;
    }
    if ((value = mappingFunction.apply(project, projectRelativePath)) != null)
    {
      // Stored unfiltered, so computed values returned here end up in the model store.
      putModel(project, projectRelativePath, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных вычисляемых модельных значений, вычисляет их
   * с помощью указанной функции и записывает в реестр.
   *
   * @param file            ресурс, для которого выполняется сбор
   * @param mappingFunction функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentModelComputed(
      IFile file,
      Function<IFile, Collection<FeatureValue>> mappingFunction)
  {
    // Checks and fills only the computed store. Invalidated or missing entries are recomputed, and
    // a null result leaves the store as it was.
    Objects.requireNonNull(mappingFunction);
    Collection<FeatureValue> value;
    Collection<FeatureValue> modelComputedValue = null;
    if (((!isInvalidated(file.getProject(), file.getProjectRelativePath()))
        && ((modelComputedValue = getModelComputed(file)) != null)))
    {
      // Returns the stored collection itself, not a copy.
      return modelComputedValue;
    }
    if ((value = mappingFunction.apply(file)) != null)
    {
      // Stored unfiltered; the function decides which values count as computed.
      putModelComputed(file, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }

  /**
   * Если для ресурса еще нет актуальных вычисляемых модельных значений, вычисляет их
   * с помощью указанной функции и записывает в реестр.
   *
   * @param project             проект
   * @param projectRelativePath путь ресурса, для которого выполняется сбор
   * @param mappingFunction     функция сбора значений; может вернуть {@code null}
   *
   * @return коллекция полученных или найденных значений
   */
  default Collection<FeatureValue> computeIfAbsentModelComputed(
      IProject project,
      IPath projectRelativePath,
      BiFunction<IProject, IPath, Collection<FeatureValue>> mappingFunction)
  {
    // Same as the IFile variant: only the computed store is read or written.
    Objects.requireNonNull(mappingFunction);

    Collection<FeatureValue> value;
    Collection<FeatureValue> modelComputedValue = null;

    if (((!isInvalidated(project, projectRelativePath))
        && ((modelComputedValue = getModelComputed(project, projectRelativePath)) != null)))
    {
      return modelComputedValue;
    }

    if ((value = mappingFunction.apply(project, projectRelativePath)) != null)
    {
      putModelComputed(project, projectRelativePath, value);
      return value;
    }
    // Вернем пустую коллекцию
    return new ArrayList<>(0);
  }
}
