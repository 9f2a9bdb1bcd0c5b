package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.plugin.stitch.model.StitchProcessor;
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext;
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto;
import com.torrotro.deployit.plugin.stitch.service.engine.processor.InvalidProcessorException;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Map;

/**
 * Responsible for handling a particular type of stitch processor and translating it to a set of actions on a given stitch file document.
 */
@PublicApiRef
public interface ProcessorHandler {

    /**
     * @return ID of the stitch processor managed.
     */
    String type();

    /**
     * @return parameter name of the processor that is mapped to a file.
     */
    String fileParameterName();

    /**
     * @param payload          Payload document which contains the stitch parameters and where results can be added on the stitch deployed.
     * @param processorDto     Contains the stitch parameters to be injected on the payload document.
     */
    JsonNode handle(JsonNode payload, StitchProcessor processorDto, DeploymentContext deploymentContext, Map<String,Object> contextVariables) throws Exception;


    /**
     * @throws InvalidProcessorException when there is missing parameters or they are wrongly formatted
     */
    void validate(StitchProcessorDto processorDto) throws InvalidProcessorException;
}
