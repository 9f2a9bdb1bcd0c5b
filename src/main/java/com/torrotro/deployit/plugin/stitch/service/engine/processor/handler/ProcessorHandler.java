package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.plugin.stitch.model.StitchProcessor;
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext;
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto;
import com.torrotro.deployit.plugin.stitch.service.engine.processor.InvalidProcessorException;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.Map;

/**
 * Contract for a processor handler, identified by type(). validate checks a StitchProcessorDto and
 * signals problems with InvalidProcessorException, while handle receives the StitchProcessor model
 * and may throw any Exception back to its caller.
 */
@PublicApi
public interface ProcessorHandler {

    /**
     * Type of processor (e.g. GROOVY)
     */
    String type();

    /**
     * name of "file" parameter key for the specified processor handler
     */
    String fileParameterName();

    /**
     * Handle the processing
     */
    JsonNode handle(JsonNode payload,
                    StitchProcessor processor,
                    DeploymentContext deploymentContext,
                    Map<String, Object> processorContext) throws Exception;

    /**
     * Validate the processor to determine possible startup errors
     */
    void validate(StitchProcessorDto processorDto) throws InvalidProcessorException;
}
