package com.torrotro.xltest.utils.glob;

import java.util.regex.Pattern;

/**
 * A glob over paths relative to a search root, '/' between names: '*' and '?' stay within one name, '**' spans
 * names, and a leading or inner '**&#47;' also matches no directory at all ("**&#47;*" matches every file).
 */
public class FileMatcher {
    private final String glob;
    private final Pattern pattern;

    public FileMatcher(String glob) {
        this.glob = glob;
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && glob.startsWith("**/", i)) {
                re.append("(.*/)?");
                i += 2;
            } else if (c == '*' && glob.startsWith("**", i)) {
                re.append(".*");
                i++;
            } else if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        this.pattern = Pattern.compile(re.toString());
    }

    public boolean matches(String relativePath) {
        return pattern.matcher(relativePath).matches();
    }

    @Override
    public String toString() {
        return glob;
    }
}
