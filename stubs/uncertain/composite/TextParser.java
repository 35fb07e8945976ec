// Stand-in for the host framework's TextParser: replaces each ${path} with the map's value at that path.
package uncertain.composite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextParser {

	private static final Pattern TAG = Pattern.compile("\\$\\{([^}]*)\\}");

	public static String parse(String text, CompositeMap map) {
		return TAG.matcher(text).replaceAll(tag -> {
			Object value = map.getObject(tag.group(1));
			return Matcher.quoteReplacement(value == null ? "" : value.toString());
		});
	}
}
