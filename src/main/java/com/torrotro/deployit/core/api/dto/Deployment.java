package com.torrotro.deployit.core.api.dto;

/**
 * A deployment as the CLI holds it: the server's deployment (engine.api.dto.Deployment), with its
 * deployed application and deployeds as configuration items the script can edit before sending it back.
 */
public class Deployment extends com.torrotro.deployit.engine.api.dto.Deployment {
}
