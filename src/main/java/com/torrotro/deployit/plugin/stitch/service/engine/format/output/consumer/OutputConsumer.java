/*
 * Writes a Jackson JsonNode tree to an output stream, and reports through getFileFormats the set
 * of file formats it serves, the reverse of InputAdapter.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

@PublicApiRef
public interface OutputConsumer {
    Set<String> getFileFormats();

    void write(JsonNode node, OutputStream target) throws IOException;
}
