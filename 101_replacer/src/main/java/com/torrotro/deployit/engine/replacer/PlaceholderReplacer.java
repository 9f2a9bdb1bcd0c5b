package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Placeholders.replace opens and closes both streams, so implementations need not close them.
 */
public interface PlaceholderReplacer {

    /**
     * Copy one file to another, replacing placeholders as it goes.
     *
     * @param from the file with the placeholders
     * @param to the file to write the replaced placeholders to
     * @param resolution the values to place
     */
    void replace(Reader from, Writer to, Map<String, String> resolution);

}
