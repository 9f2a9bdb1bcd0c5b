/*
 * Converts an input stream into a Jackson JsonNode tree, and reports through getFileFormats the
 * set of file formats the adapter handles.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

@PublicApiRef
public interface InputAdapter {
    Set<String> getFileFormats();

    JsonNode convert(InputStream source) throws IOException;
}
