package com.torrotro.deployit.plugin.api.udm.artifact;

import java.io.Reader;
import java.io.Writer;

/** Copies a text, replacing its placeholders with their values. */
public interface PlaceholderReplacer {
    void replace(Reader in, Writer out);
}
