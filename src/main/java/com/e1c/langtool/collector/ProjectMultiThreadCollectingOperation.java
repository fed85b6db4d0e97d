/*
 * Collects a project's feature values on a thread pool and turns the finished-file count into
 * monitor progress. process picks the task name, runs the optional pre-step and counts the
 * project's files to size the monitor. It then gives a fixed pool to the collecting service, whose
 * per-file callback feeds the consumer and bumps a shared counter. The calling thread polls the
 * pool until it ends or the monitor is cancelled. The pool, counter and lock are local to each
 * process call.
 */
package com.e1c.langtool.collector;

import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.internal.CorePlugin;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Collects the strings of all files of a project on a pool of threads, sized by
 * {@link TranslationUtils#computePoolSize(boolean)}, and waits until every file is done or the
 * monitor is cancelled. The consumer gets the values of one file at a time.
 */
public final class ProjectMultiThreadCollectingOperation
{
	/**
	 * Pause between checks of the pool; each check is also when cancellation is seen and progress
	 * is reported.
	 */
	private static final long POLL_MILLIS = 100;

	private final IProject project;
	private final IFeatureValueCollectingService collectingService;
	private final String beforeOperationTaskName;
	private final String threadNamePrefix;
	private final Runnable beforeOperationRun;
	private final ICollectingParameters parameters;

	private ProjectMultiThreadCollectingOperation(Builder builder)
	{
		this.project = builder.project;
		this.collectingService = builder.collectingService;
		this.beforeOperationTaskName = builder.beforeOperationTaskName;
		this.threadNamePrefix = builder.threadNamePrefix;
		this.beforeOperationRun = builder.beforeOperationRun;
		this.parameters = builder.parameters;
	}

	/**
	 * @param consumer gets every collected value
	 * @param monitor reports the files done; cancelling it stops the collection
	 */
	public void process(Consumer<FeatureValue> consumer, IProgressMonitor monitor)
	{
		String taskName = beforeOperationTaskName != null ? beforeOperationTaskName
			: NLS.bind(Messages.ProjectMultiThreadCollectingOperation_Collecting_strings_from__N, project.getName());
		// One unit of work until the file count is known; setWorkRemaining then makes each file
		// one unit.
		SubMonitor subMonitor = SubMonitor.convert(monitor, taskName, 1);
		if (beforeOperationRun != null)
		{
			beforeOperationRun.run();
		}
		int total = countFiles();
		subMonitor.setWorkRemaining(total);

		AtomicInteger threadCount = new AtomicInteger();
		// Threads are numbered from one after the prefix, e.g. Collecting-1, Collecting-2; as
		// daemons they do not keep the JVM alive.
		ExecutorService executor = Executors.newFixedThreadPool(TranslationUtils.computePoolSize(false), r -> {
			Thread thread = new Thread(r, threadNamePrefix + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		AtomicInteger done = new AtomicInteger();
		Object lock = new Object();
		try
		{
			// The lock is needed because the callback can run on several pool threads at once; the
			// counter is atomic so it can be bumped outside the lock.
			collectingService.collectAllByFile(project, parameters, (IFile file, Collection<FeatureValue> values) -> {
				synchronized (lock)
				{
					values.forEach(consumer);
				}
				done.incrementAndGet();
			}, executor, monitor);
			// shutdown lets queued collection tasks finish but takes no new ones, so
			// awaitTermination returns true only once every submitted task is done.
			executor.shutdown();
			int reported = 0;
			while (!executor.awaitTermination(POLL_MILLIS, TimeUnit.MILLISECONDS))
			{
				if (monitor.isCanceled())
				{
					// Returning here skips the final report; the finally block then stops the
					// pool.
					return;
				}
				reported = report(subMonitor, reported, done.get(), total);
			}
			// One last report after the pool ends picks up files finished since the last poll.
			report(subMonitor, reported, done.get(), total);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
		finally
		{
			// Stops what a cancellation left running.
			executor.shutdownNow();
			subMonitor.done();
		}
	}

	private int report(SubMonitor subMonitor, int reported, int done, int total)
	{
		// Only forward steps are reported; example: reported 3, done 7, total 10 shows 7 of 10,
		// adds 4 units and returns 7; done 7 again adds nothing.
		if (done > reported)
		{
			subMonitor.subTask(NLS.bind(Messages.ProjectMultiThreadCollectingOperation_files__N__of__T, done, total));
			subMonitor.worked(done - reported);
		}
		return Math.max(reported, done);
	}

	private int countFiles()
	{
		AtomicInteger count = new AtomicInteger();
		try
		{
			// Returning true makes the visitor descend into folders, so files at any depth are
			// counted; on failure the count reached so far is returned.
			project.accept(r -> {
				if (r instanceof IFile)
				{
					count.incrementAndGet();
				}
				return true;
			});
		}
		catch (CoreException e)
		{
			CorePlugin.logError(e);
		}
		return count.get();
	}

	/**
	 * Builds the operation; the project, the collecting service and the parameters are needed.
	 */
	public static final class Builder
	{
		private IProject project;
		private IFeatureValueCollectingService collectingService;
		/**
		 * Left null, the task name becomes the message that names the project.
		 */
		private String beforeOperationTaskName;
		private String threadNamePrefix = "Collecting-"; //$NON-NLS-1$
		private Runnable beforeOperationRun;
		private ICollectingParameters parameters;

		private Builder()
		{
		}

		public static Builder newBuilder()
		{
			return new Builder();
		}

		public Builder project(IProject project)
		{
			this.project = project;
			return this;
		}

		public Builder collectingService(IFeatureValueCollectingService collectingService)
		{
			this.collectingService = collectingService;
			return this;
		}

		/**
		 * @param beforeOperationTaskName the task name shown while collecting
		 */
		public Builder beforeOperationTaskName(String beforeOperationTaskName)
		{
			this.beforeOperationTaskName = beforeOperationTaskName;
			return this;
		}

		public Builder threadNamePrefix(String threadNamePrefix)
		{
			this.threadNamePrefix = threadNamePrefix;
			return this;
		}

		/**
		 * @param beforeOperationRun run once before the collection starts
		 */
		public Builder beforeOperationRun(Runnable beforeOperationRun)
		{
			this.beforeOperationRun = beforeOperationRun;
			return this;
		}

		public Builder parameters(ICollectingParameters parameters)
		{
			this.parameters = parameters;
			return this;
		}

		public ProjectMultiThreadCollectingOperation build()
		{
			return new ProjectMultiThreadCollectingOperation(this);
		}
	}
}
