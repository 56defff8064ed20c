package amazon.localization.stringsdb;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the localized string class: a text whose {name} macros are filled from a map.
 */
public class AmznString {
    private static final Pattern MACRO = Pattern.compile("\\{(\\w+)\\}");

    private final String text;

    public AmznString(String stringId, String locale, String text) {
        this.text = text;
    }

    /**
     * Replaces each {name} with the map's value; a macro the map does not hold is left as it is.
     */
    public String getValue(Map<String, String> substitutes) {
        Matcher matcher = MACRO.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = substitutes.get(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
