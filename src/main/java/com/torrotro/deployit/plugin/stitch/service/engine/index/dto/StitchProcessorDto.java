/*
 * A processor's parameters, as DTOs with JsonNode values, plus a text description of the
 * processor.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;

@PublicApiRef
public interface StitchProcessorDto {
    List<? extends StitchProcessorParameterDto> getProcessorParameters();

    String describeAsString();

}
