/*
 * Reads and writes .transignore text as UTF-8, turning each line into a Line, CommentLine or Rule
 * of a TransIgnoreFile, and back again. createAndLoad takes the path prefix from the folder that
 * holds the file, and load then clears and refills the lines. save writes each line's text, in
 * order, into the workspace file.
 */
package com.e1c.langtool.ignore;

import com.e1c.langtool.common.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class TransIgnoreFileUtil
{
    private TransIgnoreFileUtil()
    {
        // Blocks construction, including construction by reflection.
        throw new IllegalAccessError();
    }

    public static TransIgnoreFile createNew(IPath preffix)
    {
        return new TransIgnoreFile(preffix);
    }

    public static TransIgnoreFile createAndLoad(IFile file) throws CoreException, IOException
    {
        // Worked: Catalogs/Foo/.transignore gives the prefix Catalogs/Foo, and a file at the
        // project root gives the empty path.
        IPath preffix = file.getProjectRelativePath().removeLastSegments(1);
        return createAndLoad(file, preffix);
    }

    public static TransIgnoreFile createAndLoad(IFile file, IPath preffix)
        throws CoreException, IOException
    {
        TransIgnoreFile ignore = createNew(preffix);
        try (InputStream input = file.getContents())
        {
            load(ignore, input);
        }
        return ignore;
    }

    public static void load(TransIgnoreFile ignore, IFile file) throws IOException, CoreException
    {
        try (InputStream input = file.getContents())
        {
            load(ignore, input);
        }
    }

    public static void load(TransIgnoreFile ignore, InputStream input) throws IOException
    {
        // Clearing first makes a reload replace the lines rather than add to them, and it also
        // resets the cached query results.
        ignore.clear();

        String strLine;
        // The reader is not closed here; the stream belongs to the caller, as the
        // try-with-resources blocks above show.
        BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        while ((strLine = br.readLine()) != null)
        {
            TransIgnoreFile.Line line = null;
            // Because of trimming, saved text loses leading and trailing whitespace, and an
            // indented # still counts as a comment.
            strLine = strLine.trim();

            if (!StringUtils.isBlank(strLine)
                && (strLine.startsWith("//") //$NON-NLS-1$
                || strLine.startsWith("#"))) //$NON-NLS-1$
            {
                line = new TransIgnoreFile.CommentLine(strLine);
            }
            else if (!StringUtils.isBlank(strLine))
            {
                line = TransIgnoreFile.Rule.fromString(strLine);
            }
            else
            {
                // Blank lines are kept as empty Line entries, so save preserves them.
                line = new TransIgnoreFile.Line();
            }

            ignore.addLine(line);
        }
    }

    public static void save(TransIgnoreFile ignore, IFile file, IProgressMonitor monitor)
        throws CoreException, IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)))
        {
            Iterator<TransIgnoreFile.Line> iterator = ignore.getLines();
            while (iterator.hasNext())
            {
                TransIgnoreFile.Line line = iterator.next();
                bw.write(line.getSring());
                // newLine writes the platform line separator.
                bw.newLine();
            }
        }

        InputStream source = new ByteArrayInputStream(os.toByteArray());
        if (file.exists())
        {
            // The first true forces the write even when the file is out of sync with the file
            // system, and the second true keeps local history.
            file.setContents(source, true, true, monitor);
        }
        else
        {
            file.create(source, true, monitor);
        }
    }
}
