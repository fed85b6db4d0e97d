/*
 * Editable view of one translation file: it holds the file's data, tracks dirty state, and loads,
 * saves or deletes the file. One save overload takes a hash function and returns a byte array.
 */
package com.e1c.langtool.storage;

import com.google.common.hash.HashFunction;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFileEditor<T> {
	byte[] save(HashFunction hashFunction, IProgressMonitor monitor) throws IOException;

	void save(IProgressMonitor monitor) throws IOException;

	boolean isEmpty();

	boolean isDirty();

	void markDirty();

	void load();

	void delete();

	IFile getFile();
	
	T getData();
}
