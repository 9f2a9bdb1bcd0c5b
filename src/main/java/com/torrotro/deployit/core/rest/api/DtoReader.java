package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemData;

import java.util.function.Function;

/** Turns repository results into REST DTOs. */
public class DtoReader {
    public static final Function<ConfigurationItemData, ConfigurationItemId> ciDataToCiId =
            cid -> new ConfigurationItemId(cid.getId(), cid.getType());
    public static final com.google.common.base.Function<ConfigurationItem, ConfigurationItemId> ciToCiId =
            ci -> new ConfigurationItemId(ci.getId(), ci.getType());
}
