package com.torrotro.deployit.plugin.api.udm.artifact;

import java.io.Reader;
import java.util.Set;

/** Finds the placeholders in a text. */
public interface PlaceholderScanner {
    Set<String> scan(Reader text);
}
