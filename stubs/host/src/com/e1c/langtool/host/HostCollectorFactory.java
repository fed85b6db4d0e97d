/*
 * Stand-in for the host IDE: its collector of translatable strings for one plain file format,
 * "*.strings", which the IDE contributes to the translation services plug-in.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.collector.CollectingException;
import com.e1c.langtool.collector.FeatureCollectorFactory;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.FeatureValueCollector;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.collector.PersistableFeatureValue;
import com.e1c.langtool.collector.SegmentFeatureKey;
import com.e1c.langtool.settings.FeatureSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BiConsumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collects the lines of a {@code .strings} file, each {@code Feature.Key=text}: the text is a
 * translatable string under the dot-separated feature key. A key ending in {@code Synonym} is a
 * model string, any other an interface string. Blank lines and lines starting with {@code #} are
 * skipped.
 */
public class HostCollectorFactory
    implements FeatureCollectorFactory
{
    static final String EXTENSION = "strings"; //$NON-NLS-1$

    @Override
    public boolean isSupport(Object object)
    {
        return object instanceof IFile && EXTENSION.equals(((IFile)object).getFileExtension());
    }

    @Override
    public Set<FeatureValueCollector> createCollectors(Object object, ICollectingParameters parameters,
        BiConsumer<Object, FeatureValue> consumer)
    {
        IFile file = (IFile)object;
        return Set.of(new FeatureValueCollector()
        {
            private boolean canceled;

            @Override
            public boolean isCanceled()
            {
                return canceled;
            }

            @Override
            public void process(IProgressMonitor monitor)
            {
                try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(file.getContents(true), StandardCharsets.UTF_8)))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        if (monitor.isCanceled())
                        {
                            canceled = true;
                            return;
                        }
                        int separator = line.indexOf('=');
                        if (line.isBlank() || line.startsWith("#") || separator < 1) //$NON-NLS-1$
                            continue;
                        String[] segments = line.substring(0, separator).trim().split("\\."); //$NON-NLS-1$
                        String text = line.substring(separator + 1).trim();
                        FeatureSettings settings = "Synonym".equals(segments[segments.length - 1]) //$NON-NLS-1$
                            ? HostFeatureSettings.SYNONYM : HostFeatureSettings.TITLE;
                        if (collect(settings, text))
                        {
                            consumer.accept(file, new PersistableFeatureValue(file, SegmentFeatureKey.create(segments),
                                settings, text, false));
                        }
                    }
                }
                catch (IOException | CoreException e)
                {
                    throw new CollectingException(e);
                }
            }

            private boolean collect(FeatureSettings settings, String text)
            {
                if (text.isEmpty() && !parameters.isCollectEmptyValue())
                    return false;
                if (settings.isInterface())
                    return parameters.isCollectInterfaceStrings();
                return parameters.isCollectModelStrings()
                    && TranslationUtils.isValidValueForCollectModelType(false, false, false,
                        parameters.getCollectModelType());
            }
        });
    }
}
