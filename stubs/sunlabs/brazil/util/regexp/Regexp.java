/*
 * Replacement for the Brazil web server's regular expressions (not served by any registry),
 * written from what this app calls, on java.util.regex.
 */
package sunlabs.brazil.util.regexp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regexp {

    private final Pattern pattern;

    public Regexp(String pattern) {
        this(pattern, false);
    }

    public Regexp(String pattern, boolean ignoreCase) {
        this.pattern = Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    /**
     * Looks for the first match in the string.
     *
     * @param groups filled with the whole match at 0 and each group at its number
     * @return true when the string matches
     */
    public boolean match(String string, String[] groups) {
        Matcher matcher = pattern.matcher(string);
        if (!matcher.find()) {
            return false;
        }
        for (int i = 0; groups != null && i < groups.length && i <= matcher.groupCount(); i++) {
            groups[i] = matcher.group(i);
        }
        return true;
    }

    /**
     * @return the string with every match replaced by the given text
     */
    public String subAll(String string, String subst) {
        return pattern.matcher(string).replaceAll(Matcher.quoteReplacement(subst));
    }
}
