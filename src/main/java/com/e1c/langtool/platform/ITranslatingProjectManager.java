package com.e1c.langtool.platform;

import com._1c.g5.wiring.IManagedService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IProject;

/**
 * Tells which workspace projects are translating projects and which project holds each of their
 * languages.
 */
public interface ITranslatingProjectManager
	extends IManagedService
{
	/**
	 * Lets an external project hold the given languages of a translating project. A project that is
	 * not translating yet is registered as translating.
	 */
	void register(ITranslatingProject translatingProject, IProject externalProject,
			Collection<TranslateLanguage> languages);

	/**
	 * Marks the project as translating (adds the translating nature) and tells the listeners.
	 *
	 * @return the project's description, {@code null} if it could not be read
	 */
	ITranslatingProject register(IProject project, List<TranslateLanguage> languages);

	/**
	 * Removes the translating nature from the project and tells the listeners.
	 */
	void deregister(IProject project);

	/**
	 * @return the translating project, or a placeholder that is not translating, never {@code null}
	 */
	ITranslatingProject getProject(IProject project);

	/**
	 * @return the translating project of the workspace project with this name, never {@code null}
	 */
	ITranslatingProject getProject(String projectName);

	void addPostChangeListener(TranslatingProjectChangeListener listener);

	void removePostChangeListener(TranslatingProjectChangeListener listener);

	/**
	 * @return the project that holds the translations into the language: an external project
	 *         registered for it, else the project itself
	 */
	IProject getLanguageProject(IProject project, TranslateLanguage language);

	/**
	 * @see #getLanguageProject(IProject, TranslateLanguage)
	 */
	IProject getLanguageProject(ITranslatingProject project, TranslateLanguage language);

	/**
	 * @return the languages the external project holds, empty if none
	 */
	Collection<TranslateLanguage> getLanguagesForExternalProject(IProject externalProject);

	/**
	 * @return the translating project whose languages the external project holds
	 */
	Optional<ITranslatingProject> getTranslatingForExternalProject(IProject externalProject);

	/**
	 * @return every external project that holds a language of the translating project
	 */
	Collection<IProject> getAllExternalProjects(ITranslatingProject translatingProject);
}
