package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.repository.ConfigurationItemData;

import java.util.function.Function;

/** Turns repository results into REST DTOs. */
public class DtoReader {
    public static final Function<ConfigurationItemData, ConfigurationItemId> ciDataToCiId =
            cid -> new ConfigurationItemId(cid.getId(), cid.getType());
}
