package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * New values for credentials stored in a user's profile, named by their id; a secret left out stays as it was.
 */
@XmlRootElement
public class UpdateUserCredentials extends AddUserCredentials {
}
