package com.e1c.langtool.collector;

import com.e1c.langtool.TranslationSource;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Общий интерфейс для дополнительных сервисов сбора Features. Данный сервис хранит
 * набор зарегистрированных коллекторов features и создает их реализацию для конкретных
 * входящих данных
 */
public interface IFeatureValueCollectingService
{

  /**
   * Проверяет список внедренных коллекторов на наличие конкретной реализации
   * {@link FeatureValueCollector}.
   *
   * @return {@code true} если коллектор найден, иначе false
   */
  boolean hasCollector(Object collectorCandidate);

  /**
   * Collects from one source under the given parameters and passes each value to the consumer with
   * an Object as the first argument. The consumer has the same shape as in createCollectors and
   * the BiConsumer collectAll overload, so one consumer can serve all three. The monitor is passed
   * for progress and cancellation of this walk.
   */
  void forEachCollected(
      TranslationSource source,
      ICollectingParameters parameters,
      IProgressMonitor monitor,
      BiConsumer<Object, FeatureValue> consumer);

  /**
   * Выполняет сбор значений из всех поддерживаемых ресурсов всех подключенных
   * коллекторов для проекта с учетом параметров
   *
   * @param  project           проект - источник значений
   * @param  parameters        параметры сбора, задающие ограничения по языку,
   *                           глубине и прочим условиям
   * @param  valueConsumer     сборщик результирующих данных, собранных по всем
   *                           коллекторам для данного проекта
   * @param  executorService   передает пул потоков, в котором выполняется сбор,
   *                           либо {@code null}, если сбор должен выполняться в основном потоке
   * @param  progressMonitor   объект ProgressMonitor
   */
  void collectAll(
      IProject project,
      ICollectingParameters parameters,
      Consumer<FeatureValue> valueConsumer,
      ExecutorService executorService,
      IProgressMonitor progressMonitor);

  /**
   * Выполняет сбор значений из всех поддерживаемых ресурсов всех подключенных коллекторов для проекта
   * с учетом параметров.
   *
   * @param project         проект - источник значений
   * @param parameters      параметры сбора, задающие ограничения по языку, глубине и прочим условиям
   * @param valueConsumer   сборщик результирующих данных, собранных по всем коллекторам для данного проекта.
   *                        принимает файл проекта, к которому относятся данные.
   * @param executorService передает пул потоков, в котором выполняется сбор,
   *                        либо {@code null}, если сбор должен выполняться в основном потоке
   * @param progressMonitor объект ProgressMonitor
   */
  void collectAllByFile(
      IProject project,
      ICollectingParameters parameters,
      BiConsumer<IFile, Collection<FeatureValue>> valueConsumer,
      ExecutorService executorService,
      IProgressMonitor progressMonitor);

  /**
   * Выполняет сбор значений из указанного файла подключенными
   * коллекторами для проекта с учетом параметров
   *
   * @param  file           файл
   * @param  parameters     параметры сбора, определяющие язык
   * @param  valueConsumer  сборщик результирующих данных, собранных по всем
   *                        коллекторам для данного проекта
   * @param  progressMonitor объект ProgressMonitor
   */
  void collectFile(
      IFile file,
      ICollectingParameters parameters,
      Consumer<FeatureValue> valueConsumer,
      IProgressMonitor progressMonitor);

  /**
   * Выполняет сбор значений из всех поддерживаемых ресурсов всех подключенных коллекторов для проекта
   * с учетом параметров.
   *
   * @param project         проект - источник значений
   * @param parameters      параметры сбора, задающие ограничения по языку, глубине и прочим условиям
   * @param valueConsumer   сборщик результирующих данных, собранных по всем коллекторам для данного проекта.
   * @param executorService передает пул потоков, в котором выполняется сбор,
   *                        либо {@code null}, если сбор должен выполняться в основном потоке
   * @param progressMonitor объект ProgressMonitor
   */
  void collectAll(
      IProject project,
      ICollectingParameters parameters,
      BiConsumer<Object, FeatureValue> valueConsumer,
      ExecutorService executorService,
      IProgressMonitor progressMonitor);

  /**
   * Создает набор коллекторов features на основе входящих данных
   *
   * @param  source            источник данных для коллекторов (например, модуль
   *                           или файл)
   * @param  parameters        параметры сбора, задающие ограничения по языку,
   *                           глубине и прочим условиям
   * @param  valueConsumer     консьюмер, в который передаются результаты сбора
   * @return коллекция коллекторов
   */
  Collection<FeatureValueCollector> createCollectors(
      TranslationSource source,
      ICollectingParameters parameters,
      BiConsumer<Object, FeatureValue> valueConsumer);
}
