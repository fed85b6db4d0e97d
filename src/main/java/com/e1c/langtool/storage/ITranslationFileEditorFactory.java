package com.e1c.langtool.storage;

import com.e1c.langtool.platform.TranslateLanguage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * The factory interface to create translation file editor.
 *
 * @param <T> file editor type related to the translation file.
 */
public interface ITranslationFileEditorFactory<T>
{

    /**
     * Creates the file editor for translation file.
     *
     * @param partialResource Partial resource which must have encoding set for the project.
     * @param project Target project.
     * @param targetLanguage Target language for the file editor.
     *
     * @return Created file editor, or {@code null} if the file editor could not be created.
     */
    IFileEditor<T> getFileEditor(IFile partialResource, IProject project, TranslateLanguage targetLanguage);

}
