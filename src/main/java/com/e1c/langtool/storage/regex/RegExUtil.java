/*
 * Gathers the helpers behind regex translation files: naming and placing the file, turning pattern
 * groups into the ${name} and ${1} placeholders used in translation templates and back, reading a
 * group's captured text, and storing RegExSettings as YAML with SnakeYAML. getRegExGroups produces
 * placeholders and getGroupSource turns one back into captured text, which is how templates get
 * filled. Both save methods dump with field access, block style, null properties left out and
 * properties limited to languageCode, comment and items, then create or overwrite the workspace
 * file; the hashing one also returns the digest of the bytes written.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.regex.model.RegExItem;
import com.e1c.langtool.storage.regex.model.RegExSettings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.HashingOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class RegExUtil {

	private static final String GROUP_PREFIX = "${"; //$NON-NLS-1$
	private static final String GROUP_SUFFIX = "}"; //$NON-NLS-1$

	public static final String REG_EX_FILE_EXTENSION = "yml"; //$NON-NLS-1$

	public static final String TRANS_FILE_COMMENT_PREFIX = "Translations for:"; //$NON-NLS-1$

	public static RegExFile createRegExFile(TranslateLanguage translateLanguage, IFile source, String rule) {
		return new YamlRegExFile(translateLanguage.getLanguageCode(), source, generateComment(rule));
	}

	/**
	 * Example: rule 'common' gives 'Translations for: common'.
	 */
	public static String generateComment(String rule) {
		StringBuilder comment = new StringBuilder();
		comment.append(RegExUtil.TRANS_FILE_COMMENT_PREFIX);
		comment.append(" "); //$NON-NLS-1$
		comment.append(rule);
		return comment.toString();
	}

	/**
	 * The file sits beside the model: rule 'common', language code 'en' and model
	 * 'src/a/model.mdo' give 'src/a/common_regex_en.yml' in the model's project.
	 */
	public static IFile getRegExFilePath(IFile model, TranslateLanguage targetLanguage, String rule) {

		StringBuilder builder = new StringBuilder();
		builder.append(rule);
		builder.append("_"); //$NON-NLS-1$
		builder.append("regex"); //$NON-NLS-1$
		builder.append("_"); //$NON-NLS-1$
		builder.append(targetLanguage.getLanguageCode());

		IPath prefixFilePath = model.getProjectRelativePath().removeLastSegments(1);
		prefixFilePath = prefixFilePath.append(builder.toString()).addFileExtension(REG_EX_FILE_EXTENSION);

		return model.getProject().getFile(prefixFilePath);
	}

	private RegExUtil() {
		super();
		// Throws even when reached by reflection, so no instance can exist.
		throw new IllegalAccessError("Utility class."); //$NON-NLS-1$
	}

	/**
	 * Scans the regex text, not a compiled pattern, for '(?<' plus a name that starts with a
	 * letter and goes on with letters or digits, so lookbehinds such as '(?<=' are not picked up.
	 * Candidates may also come from escaped or bracketed text, which getRegExGroups filters out;
	 * the set is sorted and has no duplicates.
	 */
	public static Set<String> getNamedGroupCandidates(String regex) {

		Set<String> namedGroups = Sets.newTreeSet();

		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex); //$NON-NLS-1$

		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		return namedGroups;
	}

	public static List<String> getRegExGroups(RegExItem item) {
		return getRegExGroups(item, null);
	}

	/**
	 * Returns presentations of the named and numbered groups of the item pattern
	 * when the matcher (or the item test string) matches.
	 * 
	 * @param matcher
	 *            skip pattern reparse if exist
	 */
	public static List<String> getRegExGroups(RegExItem item, Matcher matcher) {

		List<String> groups = Lists.newArrayList();

		Pattern pattern = item.getPattern();
		if (pattern == null) {
			return groups;
		}

		// Without a matcher the item's test string serves as sample input; no test string means no
		// groups.
		if (matcher == null) {
			if (StringUtils.isNullOrEmpty(item.getTestString())) {
				return groups;
			}
			matcher = pattern.matcher(item.getTestString());
		}

		// Groups are listed only when the whole input matches.
		if (!matcher.matches()) {
			return groups;
		}

		Set<String> namedGroups = getNamedGroupCandidates(item.getRegEx());
		for (String name : namedGroups) {
			try {
				// group(name) throws IllegalArgumentException for a name the pattern does not
				// define, which drops false candidates.
				matcher.group(name);
				String codeKey = getGroupPresentation(name);
				groups.add(codeKey);
			} catch (IllegalArgumentException e) {
				// not a group of this pattern
			}
		}
		// Named groups come first, sorted, then every group by number, so a named group appears
		// under its name and again under its number. Example: '(?<w>\\w+) (\\d+)' gives ${w},
		// ${1}, ${2}.
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String codeKey = getGroupPresentation(Integer.toString(i));
			groups.add(codeKey);
		}

		return groups;
	}

	public static String getGroupPresentation(String rawKey) {
		// A blank key fails Assert.isLegal with an IllegalArgumentException.
		Assert.isLegal(!StringUtils.isBlank(rawKey));
		return GROUP_PREFIX + rawKey + GROUP_SUFFIX;
	}

	public static String getGroupNameFromPresentation(String formattedKey) {
		Assert.isLegal(!StringUtils.isBlank(formattedKey));
		// Example: '${name}' gives 'name'; text lacking either delimiter gives null.
		if (formattedKey.startsWith(GROUP_PREFIX) && formattedKey.endsWith(GROUP_SUFFIX)) {
			return formattedKey.substring(0, formattedKey.length() - GROUP_SUFFIX.length())
					.substring(GROUP_PREFIX.length());
		}
		return null;
	}

	public static String getGroupSource(Matcher matcher, String group) {

		// matches() resets the matcher and runs the match again, so its earlier state does not
		// matter; no match gives empty.
		if (!matcher.matches()) {
			return StringUtils.EMPTY;
		}

		group = getGroupNameFromPresentation(group);
		if (StringUtils.isNullOrEmpty(group)) {
			return StringUtils.EMPTY;
		}

		try {
			// Numeric names pick numbered groups, and out-of-range numbers give empty; other names
			// fail to parse and are looked up by name, where an unknown name also gives empty. A
			// group that took no part in the match returns null, not empty.
			int groupNumber = Integer.parseInt(group);
			if (groupNumber <= 0 || groupNumber > matcher.groupCount()) {
				return StringUtils.EMPTY;
			}
			return matcher.group(groupNumber);
		} catch (IllegalStateException e) {
			return StringUtils.EMPTY;
		} catch (NumberFormatException e) {
			try {
				return matcher.group(group);
			} catch (IllegalStateException | IllegalArgumentException e1) {
				return StringUtils.EMPTY;
			}
		}
	}

	public static void saveRegExSettings(RegExSettings regExSettings, IFile file, IProgressMonitor monitor)
			throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// With the platform line separator the written bytes, and the hash of the other overload,
		// differ between operating systems.
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

		Representer representer = new Representer() {
			@Override
			protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue,
					Tag customTag) {
				// Returning null leaves the property out of the YAML, so unset fields are not
				// written as null.
				if (propertyValue == null) {
					return null;
				} else {
					return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
				}
			}
		};
		representer.getPropertyUtils().setSkipMissingProperties(true);

		final Yaml yaml = new Yaml(representer, options);
		// Fields are read directly, so no getters are needed.
		yaml.setBeanAccess(BeanAccess.FIELD);

		yaml.addTypeDescription(createRegExSettingsTypeDescription());
		yaml.dump(regExSettings, writer);
		try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
			// An existing file is overwritten with force and local history kept; a missing one is
			// created with force.
			if (file.exists()) {
				file.setContents(input, true, true, monitor);
			} else {
				file.create(input, true, monitor);
			}
		} catch (CoreException e) {
			// Workspace failures reach the caller as an IOException wrapping the CoreException.
			throw new IOException(e);
		}
	}

	public static byte[] saveRegExSettings(RegExSettings regExSettings, IFile file, HashFunction hash,
			IProgressMonitor monitor) throws IOException {
		final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		// The digest is computed over the UTF-8 bytes as they pass into the buffer, so it covers
		// exactly the content written to the file.
		HashingOutputStream out = new HashingOutputStream(hash, byteOutputStream);

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

		Representer representer = new Representer() {
			@Override
			protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue,
					Tag customTag) {
				if (propertyValue == null) {
					return null;
				} else {
					return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
				}
			}

		};
		representer.getPropertyUtils().setSkipMissingProperties(true);

		final Yaml yaml = new Yaml(representer, options);
		yaml.setBeanAccess(BeanAccess.FIELD);

		yaml.addTypeDescription(createRegExSettingsTypeDescription());
		yaml.dump(regExSettings, writer);
		try (InputStream input = new ByteArrayInputStream(byteOutputStream.toByteArray())) {
			if (file.exists()) {
				file.setContents(input, true, true, monitor);
			} else {
				file.create(input, true, monitor);
			}
		} catch (CoreException e) {
			throw new IOException(e);
		}
		return out.hash().asBytes();
	}

	private static TypeDescription createRegExSettingsTypeDescription() {
		// The tag is the RegExSettings class name, the same name RegExSettingsContentDescriber
		// looks for after '!!'.
		final TypeDescription descr = new TypeDescription(RegExSettings.class, new Tag(RegExSettings.class));
		descr.setIncludes("languageCode", "comment", "items"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return descr;
	}

	/**
	 * Returns null for a missing file; otherwise the settings are built by SettingsYamlConstructor
	 * with field access, and keys with no matching field are skipped rather than failing the load.
	 */
	public static RegExSettings loadSettings(IFile file) {
		if (file.exists()) {
			final Constructor cnstr = new SettingsYamlConstructor();
			final Yaml yaml = new Yaml(cnstr);
			yaml.setBeanAccess(BeanAccess.FIELD);
			cnstr.getPropertyUtils().setSkipMissingProperties(true);
			try (InputStream inputStream = file.getContents()) {
				return yaml.loadAs(inputStream, RegExSettings.class);
			} catch (IOException | CoreException e) {
				// An unread file is not taken for an empty one, so it is never saved over.
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

}
