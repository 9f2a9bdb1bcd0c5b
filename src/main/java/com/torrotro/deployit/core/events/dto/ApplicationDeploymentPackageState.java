package com.torrotro.deployit.core.events.dto;

/**
 * One deployed application and the state of its package, as the application status listing
 * returns it.
 */
public class ApplicationDeploymentPackageState {
}
