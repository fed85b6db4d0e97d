/*
 * Each text line becomes one of three kinds: a blank Line, a CommentLine kept as written, or a
 * Rule split into a resource pattern and an optional feature key pattern, in which an unescaped
 * asterisk is a wildcard. Queries take a project-relative path, strip the folder prefix and match
 * the rest. ignoreAll and ignoreAllChildren answer for every feature key of a resource, ignore
 * answers for one key, and hasRules answers for any key. Rules whose key matches anything feed a
 * lazily built map from path to a descendants flag, which ignoreAllChildren walks upwards.
 */
package com.e1c.langtool.ignore;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.common.StringUtils;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Parsed contents of one .transignore file. pathPreffix is the project-relative folder that holds
 * it, and rules are matched against paths relative to that folder. addLine, removeLine and clear
 * reset both derived caches, under the lock that building the children map holds.
 */
public class TransIgnoreFile
{
    /**
     * The concurrent queue keeps file order, and its iterators are weakly consistent, so lines can
     * be streamed while another thread adds or removes them, without a
     * ConcurrentModificationException.
     */
    private Queue<Line> lines = new ConcurrentLinkedQueue<>();

    private IPath pathPreffix;

    /**
     * Null means stale. Once built, keys are folder-relative paths, and each value tells whether
     * descendants are covered too (true) or only the path itself (false).
     */
    private volatile Map<IPath, Boolean> ignoreAllChildren;

    /**
     * Stays null until ignoreAll next runs after a change.
     */
    private volatile Boolean ignoreAll;

    public static class Line
    {
        /**
         * Separates the resource pattern from the feature key in a rule, and follows the class
         * name in toString.
         */
        protected static final String SPLITTER = ":";

        private final String string;

        public Line()
        {
            // TransIgnoreFileUtil.load stores whitespace-only source lines this way.
            this.string = "";
        }

        protected Line(String string)
        {
            Assert.isNotNull(string);
            this.string = string;
        }

        public String getSring()
        {
            return string;
        }

        public boolean isEmpty()
        {
            return StringUtils.isNullOrEmpty(string);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append(SPLITTER);
            sb.append(" ");
            // The no-argument constructor stores the interned empty literal, so this identity
            // check picks out blank lines built by it.
            sb.append(string == "" ? "empty" : string);

            return sb.toString();
        }
    }

    public static class CommentLine extends Line
    {
        public CommentLine(String string)
        {
            super(string);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append(SPLITTER);
            sb.append(" ");
            if (!isEmpty())
            {
                sb.append(" ");
                sb.append(getSring());
            }

            return sb.toString();
        }
    }

    public static class Rule extends Line
    {
        /**
         * Matches an asterisk at the start, or one preceded by any character other than a
         * backslash, so \* stays literal; its backslash stays in the literal segment.
         */
        private static final Pattern WILDCARD_PATTERN = //
            Pattern.compile("^\\*|(?<=[^\\\\])\\*"); //$NON-NLS-1$

        /**
         * Splits at the first colon that follows a character other than a backslash. Worked:
         * Catalogs/Foo:Synonym gives Catalogs/Foo and Synonym; a\:b:c gives a\:b and c; Foo: gives
         * an empty key, which counts as any key. A colon in first position never splits, because
         * the lookbehind needs a preceding character.
         */
        private static final Pattern SPLITTER_PATTERN = //
            Pattern.compile("^(.*?)(?<=[^\\\\])" + SPLITTER + "(.*)$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        public static Rule fromString(String input)
        {
            var matcher = SPLITTER_PATTERN.matcher(input);

            String resource = null;
            String featureKey = null;

            if (matcher.matches())
            {
                resource = matcher.group(1);
                featureKey = matcher.group(2);
            }
            else
            {
                // With no splitting colon the feature key stays null, which anyFeatureKey treats
                // as any key.
                resource = input;
            }

            // The trimmed input is kept as the line text, so save writes the line back as it was
            // read.
            return new Rule(input, resource, featureKey);
        }

        private final String resource;

        private final String featureKey;

        private String[] resourceSegments;

        private String[] featureKeySegments;

        public Rule(String string, String resource, String featureKey)
        {
            super(string);

            this.resource = resource;
            this.featureKey = featureKey;
        }

        public Rule(String resource, String featureKey)
        {
            // Rebuilds the line text by joining the resource and the key with the splitter.
            super(resource + SPLITTER + featureKey);

            this.resource = resource;
            this.featureKey = featureKey;
        }

        public String getResource()
        {
            return resource;
        }

        public String[] getResourceSegments()
        {
            if (resourceSegments == null)
            {
                if (getResource() != null)
                {
                    String[] segments = WILDCARD_PATTERN.split(getResource());

                    if (getResource().endsWith("*") && !getResource().endsWith("\\*")) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        var newSegments = new String[segments.length + 1];

                        System.arraycopy(segments, 0, newSegments, 0, segments.length);
                        newSegments[segments.length] = ""; //$NON-NLS-1$
                        segments = newSegments;

                    }
                    resourceSegments = segments;
                }
                else
                {
                    // A null resource leaves no segments, which anyResource treats as any
                    // resource.
                    resourceSegments = new String[0];
                }
            }

            return resourceSegments;
        }

        /**
         * True when a wildcard stands before the end of the resource, so that its literal parts do
         * not form one path. Asked only of rules whose resource is not any resource.
         */
        public boolean hasInnerResourceWildcard()
        {
            String[] segments = getResourceSegments();
            // Indexing the last segment needs at least one segment. Worked: [Catalogs/, ""] gives
            // 2 > 2, which is false; [Catalogs/, /Form] gives 2 > 1, which is true; ["", Foo] is
            // also true.
            return segments.length > (StringUtils.isNullOrEmpty(segments[segments.length - 1]) ? 2 : 1);
        }

        public boolean anyResource()
        {
            // Holds for a null pattern, an empty pattern or a lone *, since each leaves no
            // segments or only one empty segment.
            if (getResourceSegments().length == 0
                || (getResourceSegments().length == 1
                    && StringUtils.isNullOrEmpty(getResourceSegments()[0])))
            {
                return true;
            }

            return false;
        }

        public boolean validForResource(String res)
        {
            // An empty input never matches, not even against a lone *.
            if (StringUtils.isNullOrEmpty(res))
            {
                return false;
            }
            else if (getResource() != null && getResource().equals(res))
            {
                return true;
            }
            else
            {
                return validForSegments(getResourceSegments(), res);
            }
        }

        public String getFeatureKey()
        {
            return featureKey;
        }

        public String[] getFeatureKeySegments()
        {
            if (featureKeySegments == null)
            {
                if (getFeatureKey() != null)
                {
                    String[] segments = WILDCARD_PATTERN.split(getFeatureKey());

                    if (getFeatureKey().endsWith("*") && !getFeatureKey().endsWith("\\*")) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        var newSegments = new String[segments.length + 1];

                        System.arraycopy(segments, 0, newSegments, 0, segments.length);
                        newSegments[segments.length] = ""; //$NON-NLS-1$
                        segments = newSegments;

                    }

                    featureKeySegments = segments;
                }
                else
                {
                    featureKeySegments = new String[0];
                }
            }

            return featureKeySegments;
        }

        public boolean anyFeatureKey()
        {
            if (getFeatureKeySegments().length == 0
                || (getFeatureKeySegments().length == 1 //
                    && StringUtils.isNullOrEmpty(getFeatureKeySegments()[0])))
            {
                return true;
            }

            return false;
        }

        public boolean validForFeatureKey(FeatureKey key)
        {
            // A missing or empty key never matches.
            if (key == null || key.isEmpty())
            {
                return false;
            }

            final String fk = key.toString();

            if (getFeatureKey() != null && getFeatureKey().equals(fk))
            {
                return true;
            }
            else
            {
                // A rule without a feature key has no segments here, so the walk ends with the
                // whole key left and fails for a non-empty string. Such rules take effect through
                // ignoreAllChildren instead.
                return validForSegments(getFeatureKeySegments(), fk);
            }
        }

        @SuppressWarnings("nls")
        private boolean validForSegments(String[] segments, final String res)
        {
            /*
             * Matches the string against the wildcard-separated segments in order;
             * an empty last segment means a trailing wildcard
             */

            String current = res;

            for (int i = 0; i < segments.length; i++)
            {
                String segment = segments[i];

                // The first literal must be a prefix; a leading wildcard makes this segment empty
                // and skips the check. Worked with [Catalogs/, /Form] on Catalogs/X/Form: the
                // prefix is cut, leaving X/Form.
                if (i == 0 && !segment.isEmpty())
                {
                    if (!current.startsWith(segment))
                    {
                        return false;
                    }
                    current = current.substring(segment.length());
                }
                else if (i == segments.length - 1
                    && segment.isEmpty())
                {
                    return true;
                }
                else if (i == segments.length - 1
                    && !segment.isEmpty())
                {
                    // In that example, X/Form ends with /Form, so the resource matches.
                    if (current.endsWith(segment))
                    {
                        return true;
                    }
                    return false;
                }
                else if (!segment.isEmpty())
                {
                    // A middle literal is found leftmost, and everything up to its end is
                    // consumed. Worked: [a, b, c] on axbyc cuts to xbyc, then to yc, and yc ends
                    // with c.
                    int offset = current.indexOf(segment);
                    if (offset == -1)
                    {
                        return false;
                    }
                    current = current.substring(offset + segment.length());
                }
            }

            // Reached only with no segments or with a single literal prefix, so the remainder must
            // be empty: Foo matches Foo but not FooBar.
            return current.isEmpty();
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append(SPLITTER);
            sb.append(" ");
            if (getResource() != null)
            {
                sb.append(getResource());
            }
            if (getFeatureKey() != null)
            {
                sb.append(SPLITTER);
                sb.append(getFeatureKey());
            }

            return sb.toString();
        }
    }

    public TransIgnoreFile(IPath pathPreffix)
    {
        Assert.isNotNull(pathPreffix);
        this.pathPreffix = pathPreffix;
    }

    public IPath getPathPreffix()
    {
        return pathPreffix;
    }

    public Iterator<Line> getLines()
    {
        // The iterator may or may not see lines added during iteration, and it never throws
        // ConcurrentModificationException.
        return lines.iterator();
    }

    public synchronized void addLine(Line line)
    {
        lines.add(line);
        ignoreAllChildren = null;
        ignoreAll = null;
    }

    public synchronized void removeLine(Line line)
    {
        // Line does not override equals, so only this same instance is removed.
        lines.remove(line);
        ignoreAllChildren = null;
        ignoreAll = null;
    }

    public boolean isEmpty()
    {
        // Comment and blank lines are counted too, so a file holding only comments is not empty.
        return lines.isEmpty();
    }

    public synchronized void clear()
    {
        lines.clear();
        ignoreAllChildren = null;
        ignoreAll = null;
    }

    public int size()
    {
        return lines.size();
    }

    public List<Rule> getRules()
    {
        // Builds a fresh list of rules in file order on every call.
        return lines.stream() //
            .filter(Rule.class::isInstance) //
            .map(Rule.class::cast) //
            .collect(Collectors.toList());
    }

    public boolean ignoreAll()
    {
        Boolean result = ignoreAll;
        if (result == null)
        {
            // Worked: a line * or *:* matches any resource and any key, so it makes
            // ignoreAllChildren true for every non-empty path at or below the folder.
            result = lines.stream()
                .filter(Rule.class::isInstance) //
                .map(Rule.class::cast)
                .anyMatch(r -> r.anyResource() && r.anyFeatureKey());
            ignoreAll = result;
        }

        return result;
    }

    public boolean ignoreAllChildren(IPath path)
    {
        // Only paths at or below the folder that holds this file are answered.
        if (!pathPreffix.isPrefixOf(path) //
            || path == null
            || path.isEmpty())
        {
            return false;
        }

        if (ignoreAll())
        {
            return true;
        }

        // Worked: with prefix Catalogs, the path Catalogs/Foo/Form becomes Foo/Form. The folder
        // itself becomes empty and, unless ignoreAll held, is not matched.
        IPath resource = path.removeFirstSegments(pathPreffix.segmentCount());
        if (resource.isEmpty())
        {
            return false;
        }

        // A rule with a wildcard before its end is not in the map and is matched on the whole
        // path.
        String res = resource.toString();
        if (getRules().stream().anyMatch(r -> r.anyFeatureKey() && !r.anyResource()
            && r.hasInnerResourceWildcard() && r.validForResource(res)))
        {
            return true;
        }

        if (getIgnoreAllChildren().isEmpty())
        {
            return false;
        }

        // A listed path is itself ignored whatever its flag, so a rule Foo ignores Foo even though
        // its flag is false.
        if (getIgnoreAllChildren().containsKey(resource))
        {
            return true;
        }

        Boolean wild;
        // Climbs through the ancestors until one has the flag true. Worked with Foo=false and
        // Docs=true: Docs/X/Y climbs to Docs/X (absent), then to Docs (true), and answers true.
        // Foo/Form climbs to Foo (false), then to the empty path, and answers false.
        do
        {
            if (resource.isEmpty())
            {
                return false;
            }

            resource = resource.removeLastSegments(1);

            wild = getIgnoreAllChildren().get(resource);
        }
        while (wild == null //
            || !wild);

        return true;
    }

    @SuppressWarnings("nls")
    public boolean hasRules(IPath path)
    {
        // Answers whether any rule names the path, whatever its feature key.
        if (!pathPreffix.isPrefixOf(path))
        {
            return false;
        }

        IPath resource = path.removeFirstSegments(pathPreffix.segmentCount());
        if (resource == null || resource.isEmpty())
        {
            return false;
        }

        String res = resource.toString();

        return lines.stream() //
            .filter(Rule.class::isInstance) //
            .map(l -> (Rule)l)
            .anyMatch(r -> r.validForResource(res));
    }

    public boolean ignore(IPath path, FeatureKey featureKey)
    {
        if (!pathPreffix.isPrefixOf(path))
        {
            return false;
        }

        IPath resource = path.removeFirstSegments(pathPreffix.segmentCount());
        if (resource == null || resource.isEmpty())
        {
            return false;
        }

        String res = resource.toString();

        // Worked: in a file under Catalogs, the rule Foo:Synonym matches the path Catalogs/Foo
        // with a key whose string form is Synonym. Foo:* matches that path with any key whose
        // string is not empty.
        return lines.stream() //
            .filter(Rule.class::isInstance) //
            .map(l -> (Rule)l)
            .anyMatch(r -> r.validForResource(res)
                && r.validForFeatureKey(featureKey));
    }

    @SuppressWarnings("nls")
    private Map<IPath, Boolean> getIgnoreAllChildren()
    {
        // Double-checked locking: the volatile read skips the lock once the map is built, and the
        // second read under the lock stops two threads from both building it.
        Map<IPath, Boolean> result = ignoreAllChildren;
        if (result == null)
        {
            synchronized (this)
            {
                result = ignoreAllChildren;
                if (result == null)
                {
                    Map<IPath, Boolean> ignore = new HashMap<>();

                    for (Rule rule : getRules())
                    {
                        if (rule.anyFeatureKey()
                            && !rule.anyResource())
                        {
                            // если игнорируется весь контент ресурса,
                            // то запоминаем его путь и признак игнорирования всех дочерних элементов

                            String[] segments = rule.getResourceSegments();
                            boolean allChildren = StringUtils.isNullOrEmpty(segments[segments.length - 1]);

                            // The trailing wildcard is dropped and the literal part is taken as the
                            // path. A resource with a wildcard before its end, or one that does
                            // not form a valid POSIX path, is left out.
                            String path = String.join("/", rule.getResourceSegments());
                            if (!rule.hasInnerResourceWildcard() && Path.isValidPosixPath(path))
                            {
                                // When two rules name the same path, the later line's flag
                                // replaces the earlier one.
                                ignore.put(Path.forPosix(path), allChildren);
                            }
                        }
                    }

                    // An immutable copy is published through the volatile field, so readers see a
                    // complete map that cannot change. Later edits to the lines only drop the
                    // reference.
                    result = ImmutableMap.copyOf(ignore);
                    ignoreAllChildren = result;
                }
            }
        }

        return result;
    }
}
