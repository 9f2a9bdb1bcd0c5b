package com.torrotro.deployit.cli.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher {
    // Captures the quoted argument of an upload('...') or upload("...") call
    static String UPLOAD_PATTERN = "upload\\(['|\"](.*?)['|\"]\\)";


    /**
     * Returns an empty list when nothing matches.
     */
    public static List<String> findMatchForUpload(String containingString) {
        List<String> allMatches = new ArrayList<String>();

        Pattern pattern = Pattern.compile(UPLOAD_PATTERN);
        Matcher matcher = pattern.matcher(containingString);
        // The reluctant capture stops at the first closing quote and parenthesis, so two calls on one
        // line yield two matches.
        while (matcher.find()) {
            allMatches.add(matcher.group(1));
        }
        return allMatches;
    }
}
