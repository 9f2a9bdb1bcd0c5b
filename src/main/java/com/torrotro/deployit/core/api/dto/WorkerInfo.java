package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.dto.AbstractDto;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A worker of the server cluster, as the workers listing returns it.
 */
@XmlRootElement(name = "worker")
public class WorkerInfo extends AbstractDto {
}
