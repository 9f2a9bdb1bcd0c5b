package com.torrotro.deployit.cli.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher {

    /**
     * ['|"] also accepts a pipe, and the quotes need not match, so upload('a.txt") yields a.txt.
     */
    public static final String UPLOAD_PATTERN = "upload\\(['|\"](.*?)['|\"]\\)";
    public static final String READ_PATTERN = "read\\(['|\"](.*?)['|\"]\\)";

    /**
     * Find all matches of matchPattern in containingString
     *
     * @param matchPattern The pattern to search for
     * @param containingString The string to search upon
     * @return All matches
     */
    public static List<String> findMatches(String matchPattern, String containingString) {
        List<String> allMatches = new ArrayList<>();
        Pattern pattern = Pattern.compile(matchPattern);
        Matcher matcher = pattern.matcher(containingString);

        while(matcher.find()) {
            // The pattern must have at least one capture group. Only group 1 is collected.
            allMatches.add(matcher.group(1));
        }
        return allMatches;
    }
}
