/*
 * Base for editors of one workspace file: it keeps the file given at construction, deletes it only
 * when it is non-null and exists, logs a failed delete instead of throwing, and always reports not
 * dirty.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.IFileEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractRegExtFileEditor<T> implements IFileEditor<T> {

	protected final IFile file;

	public AbstractRegExtFileEditor(IFile file) {
		this.file = file;

	}

	@Override
	public IFile getFile() {
		return file;
	}

	@Override
	public synchronized void delete() {
		if (file != null && file.exists()) {
			try {
				file.delete(true, null);
			} catch (CoreException e) {
				CorePlugin.logError(e);
			}
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void markDirty() {
	}

}
