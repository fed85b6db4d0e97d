/*
 * Collects translation strings for a set of project sources that the caller supplies, and builds
 * the collecting parameters used for each source. collectStrings checks the settings, clears the
 * values collected earlier and passes each source to the inherited per-source collectStrings,
 * stopping at the first failure. createCollectingParameters always requests child objects and
 * sub-resources, and adds the model, interface and continue-after-error options according to the
 * inherited flags. setProjectObjects has to be called before collectStrings, because
 * projectObjects is dereferenced directly.
 */
package com.e1c.langtool.generatestring;

import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.collector.CollectingParameters;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Реализует подход к сбору строк перевода для выбранной коллекции объектов
 * проекта.
 */
public class ProjectObjectsGenerateTranslationStrings extends ProjectGenerateTranslationStrings {

	private Collection<TranslationSource> projectObjects;

	/**
	 * @return the projectObjects
	 */
	public synchronized Collection<TranslationSource> getProjectObjects() {
		return projectObjects;
	}

	/**
	 * @param projectObjects the projectObjects to set
	 */
	public synchronized void setProjectObjects(Collection<TranslationSource> projectObjects) {
		this.projectObjects = projectObjects;
	}

	@Override
	public boolean collectStrings(IProgressMonitor monitor) {

		boolean result = true;

		if (!checkSettings()) {
			return false;
		}

		getCollectedValues().clear();

		// With exactly one source, the caller's monitor is passed straight through and no
		// SubMonitor split is made.
		if (projectObjects.size() == 1) {
			return collectStrings(projectObjects.iterator().next(), monitor);
		}

		// Gives one tick to each source, so with 4 sources each child reports a quarter of the
		// total progress.
		SubMonitor subMonitor = SubMonitor.convert(monitor, projectObjects.size());

		for (TranslationSource object : projectObjects) {

			result = collectStrings(object, subMonitor.newChild(1));
			// The remaining sources are skipped after the first failure, and values already
			// collected stay in getCollectedValues.
			if (!result) {
				break;
			}

		}

		return result;

	}

	@Override
	protected ICollectingParameters createCollectingParameters() {

		// Copying the languages into a set collapses any duplicates in the list.
		Set<TranslateLanguage> translateLanguages = Sets.newHashSet(getLanguages());

		CollectingParameters.Builder builder = CollectingParameters.builder();
		builder.collectChildObjects().collectSubResources()
				.setLanguages(translateLanguages)
				.setFilterParameters(filterParameters)
				.setCollectModelType(getCollectModelType());
		if (isCollectModelStrings()) {
			builder.collectModel();
		}
		if (isCollectInterfaceStrings()) {
			builder.collectInterface();
		}
		if (isContinueAfterFirstError()) {
			builder.continueAfterFirstError();
		}

		return builder.build();

	}

}
