package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the 3.x server tells about itself.
 */
@XmlRootElement(name = "server-info")
public class ServerInfo extends AbstractDTO {
}
