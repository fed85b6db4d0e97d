package com.e1c.langtool.generatestring;

import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.StorageID;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collects translation strings for a project, keeps them in getCollectedValues and saves them to
 * the string storage.
 */
public interface TranslationStringsGenerator {

	public abstract ITranslatingProject getTranslatingProject();

	public abstract void setTranslatingProject(ITranslatingProject translatingProject);

	/**
	 * In ProjectObjectsGenerateTranslationStrings, collectStrings calls this first. When it
	 * returns false, collection stops with false and the values collected before are neither
	 * cleared nor replaced.
	 */
	public abstract boolean checkSettings();

	/**
	 * @param filterParameters the filterParameters to set
	 */
	public abstract void setFilterParameters(Map<String, ? extends Object> filterParameters);

	/**
	 * Добавляет значение извлеченной строки в коллекцию
	 * 
	 * @param value значение извлеченной строки
	 */
	public abstract void addOrUpdateValue(FeatureValue value);

	/**
	 * Синхронно извлекает строки перевода и помещает их в хранилище строк GPTE
	 * 
	 * @param monitor the progress monitor
	 */
	public abstract void collectAndSaveStrings(IProgressMonitor monitor);

	/**
	 * Очищает данные
	 */
	public abstract void dispose();

	/**
	 * Добавляет результаты сбора строк в хранилище строк GPTE
	 * 
	 * @param monitor not {@code null}
	 */
	public abstract void saveCollectedStrings(IProgressMonitor monitor);

	/**
	 * Выполняет сбор строк перевода, пригорных для перевода
	 * 
	 * @param monitor not {@code null}
	 * @return {@code true} - успешное завершение сбора
	 */
	public abstract boolean collectStrings(IProgressMonitor monitor);

	/**
	 * Возвращает коллецию исключений возникших во время выполнения сбора строк
	 * перевода
	 * 
	 * @return коллекция исключений
	 */
	public abstract Collection<Exception> getErrors();

	/**
	 * @return {@code true} если генератория может выполнить операцию сбора строк
	 */
	public abstract boolean canProcess();

	/**
	 * @return the continueAfterFirstError
	 */
	public abstract boolean isContinueAfterFirstError();

	/**
	 * @param continueAfterFirstError the continueAfterFirstError to set
	 */
	public abstract void setContinueAfterFirstError(boolean continueAfterFirstError);

	/**
	 * @return коллекция собранных строк
	 */
	public abstract Collection<FeatureValue> getCollectedValues();

	/**
	 * @return id провайдера переводов
	 */
	public abstract String getTranslationProviderId();

	/**
	 * @param translationProviderId id провайдера автоматических переводов
	 */
	public abstract void setTranslationProviderId(String translationProviderId);

	/**
	 * @param checkTranslationsInAnyAvailableStorage the
	 *                                               checkTranslationsInAnyAvailableStorage
	 *                                               to set
	 */
	public abstract void setCheckTranslationsInAnyAvailableStorage(
			boolean checkTranslationsInAnyAvailableStorage);

	/**
	 * @return the checkTranslationsInAnyAvailableStorage
	 */
	public abstract boolean isCheckTranslationsInAnyAvailableStorage();

	/**
	 * Устанавливает параметры поиска предыдущих переводов
	 * 
	 * @param fillUpType тип поиска
	 */
	public abstract void setFillUpType(FillUpType fillUpType);

	/**
	 * Возвращает параметры поиска предыдущих переводов
	 * 
	 * @return тип поиска
	 */
	public abstract FillUpType getFillUpType();

	/**
	 * @param storageId the storageId to set
	 */
	public abstract void setStorageId(StorageID storageId);

	/**
	 * @return the storageId
	 */
	public abstract StorageID getStorageId();

	/**
	 * @param collectModelType the collectModelType to set
	 */
	public abstract void setCollectModelType(ICollectingParameters.CollectModelType collectModelType);

	/**
	 * @return the collectModelType
	 */
	public abstract ICollectingParameters.CollectModelType getCollectModelType();

	/**
	 * @param collectInterfaceStrings the collectInterfaceStrings to set
	 */
	public abstract void setCollectInterfaceStrings(boolean collectInterfaceStrings);

	/**
	 * @return the collectInterfaceStrings
	 */
	public abstract boolean isCollectInterfaceStrings();

	/**
	 * @param collectModelStrings the collectModelStrings to set
	 */
	public abstract void setCollectModelStrings(boolean collectModelStrings);

	/**
	 * @return the collectModelStrings
	 */
	public abstract boolean isCollectModelStrings();

	public abstract IProject getProject();

	/**
	 * When collecting parameters are built, the language list becomes a set, so a language added
	 * twice is collected only once.
	 */
	public abstract void removeLanguage(TranslateLanguage l);

	public abstract void addLanguage(TranslateLanguage l);

	/**
	 * The order of this list does not reach the collecting parameters, which hold the languages as
	 * a set.
	 */
	public abstract void setLanguages(List<TranslateLanguage> languages);

	/**
	 * @return the languages
	 */
	public abstract List<TranslateLanguage> getLanguages();

	/**
	 * Отключить кеширование состояния перед началом обновления
	 */
	public void disableCache();

	/**
	 * Возобновить использование кеширования состояния
	 */
	public void enableCache();

}
