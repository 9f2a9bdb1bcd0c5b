package com.torrotro.deployit.engine.api.dto;

/**
 * One deployed application and the state of its package, as the application status listing
 * returns it.
 */
public class ApplicationDeploymentPackageState extends AbstractDto {
}
