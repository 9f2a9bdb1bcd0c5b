/*
 * One processor parameter, with its name, a JSON value and its content as a string.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public interface StitchProcessorParameterDto {

    String getName();
    JsonNode getValue();
    String getContent();

}
