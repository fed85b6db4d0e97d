/*
 * Static helpers for translation work. They resolve a TranslationSource from any object through
 * adapters, decide whether a feature or a kind of value is wanted for a language or collect mode,
 * size worker pools from the CPU and heap, locate a key's source file, and delete a file and its
 * ".p" sibling with retries. The class holds no state, and the constructor throws, so it is used
 * only through its static methods.
 */
package com.e1c.langtool;

import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslationOption;
import com.e1c.langtool.settings.FeatureSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TranslationUtils
{

	/**
	 * Memory budget per worker thread, 1 GiB (1024^3 bytes). computePoolSize reserves one such
	 * unit and divides the remaining heap by it.
	 */
	private static final long SINGLE_THREAD_DEMANDS = 1024 * 1024 * 1024;
	/**
	 * Pause in milliseconds between deletion rounds in cleanUpMabDbFiles.
	 */
	private static final long CLEANUP_MAPDB_THREAD_SLEEP = 500;

	private TranslationUtils()
	{
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * Tries three sources in order. The object itself is used if it already is a
	 * TranslationSource. Otherwise its own getAdapter is asked. If that still gives null, the
	 * platform adapter manager's loadAdapter is asked, which may activate the contributing
	 * plug-in. Null input gives null, and the result is null when nothing adapts.
	 */
	public static TranslationSource getTranslationSource(Object object)
	{
		if (object == null)
		{
			return null;
		}
		TranslationSource translationSource = null;
		if (object instanceof TranslationSource)
		{
			translationSource = (TranslationSource)object;
		}
		else if (object instanceof IAdaptable)
		{
			translationSource = ((IAdaptable)object).getAdapter(TranslationSource.class);
		}
		if (translationSource == null)
		{
			translationSource = (TranslationSource)Platform.getAdapterManager().loadAdapter(object,
			    TranslationSource.class.getName());
		}
		return translationSource;
	}

	/**
	 * True only for a non-null language whose option is MODEL_AND_INTERFACE; null gives false.
	 */
	public static boolean isModelLanguage(TranslateLanguage language)
	{
		if (language != null && language.getOption().equals(TranslationOption.MODEL_AND_INTERFACE))
		{
			return true;
		}
		return false;
	}

	/**
	 * Interface features pass for any language. Other features pass only when isModelLanguage is
	 * true, so a null language rejects them. featureSettings is dereferenced and must be non-null.
	 */
	public static boolean isValidFeatureForLanguage(FeatureSettings featureSettings, TranslateLanguage language)
	{
		if (!featureSettings.isInterface() && !isModelLanguage(language))
		{
			return false;
		}
		return true;
	}

	/**
	 * Each flag is checked against the mode. ANY accepts everything. Every other listed mode
	 * accepts exactly one combination: COMPUTED_ONLY needs computed=true with unknown and tag
	 * false, UNKNOWN_METHODS_ONLY needs only unknown true, TAGS_ONLY needs only tag true, and NONE
	 * needs all three false. For example, computed=true, unknown=false, tag=false gives true for
	 * COMPUTED_ONLY and false for NONE. A mode not named here, including null, gives false.
	 */
	public static boolean isValidValueForCollectModelType(boolean isComputed, boolean isUnknown, boolean isTag,
	    ICollectingParameters.CollectModelType collectModelType)
	{
		var isValidComputed = collectModelType == ICollectingParameters.CollectModelType.ANY
		    || isComputed && collectModelType == ICollectingParameters.CollectModelType.COMPUTED_ONLY
		    || !isComputed && collectModelType == ICollectingParameters.CollectModelType.NONE
		    || !isComputed && collectModelType == ICollectingParameters.CollectModelType.TAGS_ONLY
		    || !isComputed && collectModelType == ICollectingParameters.CollectModelType.UNKNOWN_METHODS_ONLY;

		var isValidUnknown = collectModelType == ICollectingParameters.CollectModelType.ANY
		    || isUnknown && collectModelType == ICollectingParameters.CollectModelType.UNKNOWN_METHODS_ONLY
		    || !isUnknown && collectModelType == ICollectingParameters.CollectModelType.NONE
		    || !isUnknown && collectModelType == ICollectingParameters.CollectModelType.TAGS_ONLY
		    || !isUnknown && collectModelType == ICollectingParameters.CollectModelType.COMPUTED_ONLY;

		var isValidTag = collectModelType == ICollectingParameters.CollectModelType.ANY
		    || isTag && collectModelType == ICollectingParameters.CollectModelType.TAGS_ONLY
		    || !isTag && collectModelType == ICollectingParameters.CollectModelType.UNKNOWN_METHODS_ONLY
		    || !isTag && collectModelType == ICollectingParameters.CollectModelType.NONE
		    || !isTag && collectModelType == ICollectingParameters.CollectModelType.COMPUTED_ONLY;

		if (isValidComputed && isValidUnknown && isValidTag)
		{
			return true;
		}
		return false;
	}

	/**
	 * Blank codes are dropped, and duplicate codes collapse into one entry of the set.
	 */
	public static Set<String> getProjectInterfaceLanguageCodes(ITranslatingProject project)
	{
		return project.getInterfaceLanguages().stream().map(TranslateLanguage::getLanguageCode)
		    .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
	}

	/**
	 * Calculates pool size
	 * 
	 * @param forced
	 *            if {@code true}, then ignore max memory
	 * @return pools size CPU count - 1 and heap size without 1GB memory.
	 */
	public static int computePoolSize(boolean forced)
	{
		// Forced mode uses every processor and ignores the heap limit.
		if (forced)
		{
			return Runtime.getRuntime().availableProcessors();
		}
		// The CPU bound is the processor count minus one, clamped to 1..8, so 1 or 2 processors
		// give 1 and 16 give 8.
		var cores = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));// limit cores to 8 (current need is
		// 1GB per core)
		var availableMemory = Runtime.getRuntime().maxMemory() - SINGLE_THREAD_DEMANDS;
		// Heap-based bound after reserving 1 GiB. For example, a 4 GiB max heap gives round(3.0) =
		// 3, so 8 cores still yield 3 workers. Zero or less is raised to 1.
		var permittedCores = Math.round(availableMemory / (1f * SINGLE_THREAD_DEMANDS));
		if (permittedCores < 1)
		{
			permittedCores = 1;
		}
		return Math.min(permittedCores, cores);
	}

	/**
	 * Rebuilds the file handle from the key's project and project-relative path; the handle need
	 * not exist on disk.
	 */
	public static IFile getTranslationSourceFile(ContextTranslationKey contextKey)
	{
		return contextKey.getSourceProject().getFile(contextKey.getResourceId());
	}

	/**
	 * Returns at once and runs the cleanup in a background system job, which the progress UI does
	 * not show. The job reports OK even when a deletion fails.
	 */
	public static void startCleanUpMapDbFiles(File file)
	{
		var job = Job.create("Clean-up LT MapDB Memory-mapped files", monitor -> {
			cleanUpMabDbFiles(file);
			return Status.OK_STATUS;
		});
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Runs up to ten rounds. Each round deletes the file and its sibling named with ".p" appended.
	 * Before every round after the first, it calls System.gc() and sleeps 500 ms, which gives any
	 * remaining memory mappings of the files a chance to be released before the retry.
	 */
	public static void cleanUpMabDbFiles(File file)
	{
		int total = 10;
		var path = file.toPath();
		// For example, data.db has the sibling data.db.p in the same directory.
		var pPath = path.resolveSibling(path.getFileName() + ".p");
		var pFile = pPath.toFile();
		for (var i = 0; i < total; i++)
		{
			// The first round deletes at once, with no collection and no pause.
			if (i > 0)
			{
				try
				{
					System.gc();
					Thread.sleep(CLEANUP_MAPDB_THREAD_SLEEP);
				}
				catch (InterruptedException e)
				{
					// An interrupt during the pause is logged, and the retries continue.
					CorePlugin.logError(e);
				}
			}
			try
			{
				Files.deleteIfExists(path);
			}
			catch (IOException e)
			{
				// A failure is logged only on the tenth round; earlier failures are retried
				// silently.
				if (i == total - 1)
				{
					CorePlugin.logError(e);
				}
			}
			try
			{
				Files.deleteIfExists(pPath);
			}
			catch (IOException e)
			{
				if (i == total - 1)
				{
					CorePlugin.logError(e);
				}
			}
			// Stops early once neither file exists.
			if (!file.exists() && !pFile.exists())
			{
				break;
			}
		}
	}

}
