/*
 * Declares a processing step that runs under a progress monitor and reports whether it was
 * canceled.
 */
package com.e1c.langtool;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IBasicProcessor
{

	boolean isCanceled();

	void process(IProgressMonitor monitor);

}
