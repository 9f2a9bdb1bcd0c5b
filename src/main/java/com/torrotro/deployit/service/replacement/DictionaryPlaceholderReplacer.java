package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.engine.replacer.PlaceholderReplacer;
import com.torrotro.deployit.engine.replacer.Placeholders;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Replaces the placeholders of artifact files with the values a deployed holds for them, through
 * {@link MustachePlaceholderReplacer}: &lt;ignore&gt; keeps a placeholder as written, &lt;empty&gt; blanks it.
 */
public class DictionaryPlaceholderReplacer implements PlaceholderReplacer {
    @Override
    public void replace(Reader input, Writer output, Map<String, String> map) {
        replace(input, output, map, Placeholders.DEFAULT_DELIMS);
    }

    @Override
    public void replace(Reader input, Writer output, Map<String, String> map, String delimiters) {
        new MustachePlaceholderReplacer(map, true).replace(input, output, delimiters);
    }
}
