/*
 * Compiles all wildcard patterns into one regular expression of alternatives, so a key is tested
 * once against every pattern.
 */
package kd.bos.cache;

import java.util.regex.Pattern;

/**
 * 白名单匹配：'*' 匹配任意个字符，'?' 匹配一个字符；没有模式时不匹配任何key
 */
public class WildCardMatcher {

    private final Pattern pattern;

    private WildCardMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    public static WildCardMatcher create(String[] wildcards) {
        if (wildcards == null || wildcards.length == 0) {
            return new WildCardMatcher(null);
        }
        StringBuilder sb = new StringBuilder();
        for (String wildcard : wildcards) {
            // Alternatives are joined with |, so a key matching any one pattern passes.
            sb.append(sb.length() == 0 ? "" : "|");
            for (char c : wildcard.toCharArray()) {
                // Every other character is quoted, so regex characters such as . or + match
                // literally. For {"user:*", "a?c"}, the keys user:42 and abc match but abbc does
                // not.
                sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets * span line breaks. match uses matches(), so the whole key must fit a
        // pattern, not just a substring of it.
        return new WildCardMatcher(Pattern.compile(sb.toString(), Pattern.DOTALL));
    }

    public boolean match(String key) {
        return pattern != null && key != null && pattern.matcher(key).matches();
    }
}
