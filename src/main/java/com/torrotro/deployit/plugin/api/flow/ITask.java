package com.torrotro.deployit.plugin.api.flow;

import java.util.Map;

/** The task a step runs in, as the step sees it. */
public interface ITask {
    String getId();

    String getUsername();

    Map<String, String> getMetadata();
}
