/*
 * Serves a fixed set of GUI and server settings as string values. getProperties looks up each key
 * under the "xl." prefix in the root configuration, falls back to a built-in default when the key
 * is missing or has the wrong type, and returns the values under their unprefixed keys.
 */
package com.torrotro.deployit.core.rest.api;

import com.typesafe.config.ConfigException;
import com.torrotro.deployit.core.api.XlDeployConfigurationService;
import com.torrotro.deployit.core.config.XldConfig;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class XlDeployConfigurationResource implements XlDeployConfigurationService {
    private static final String GUI_TOASTR_ERROR_TIMEOUT = "gui.toastr.error.timeout-ms";
    private static final String GUI_TOASTR_INFO_TIMEOUT = "gui.toastr.info.timeout-ms";
    private static final String GUI_TOASTR_SUCCESS_TIMEOUT = "gui.toastr.success.timeout-ms";
    private static final String GUI_TOASTR_WARNING_TIMEOUT = "gui.toastr.warning.timeout-ms";
    private static final String GUI_LANDING_PAGE = "gui.landing-page";
    private static final String GUI_LOGIN_AUTH_MESSAGE = "gui.login.auth-html-message";

    private static final String STITCH_ENABLED = "deploy.stitch.enabled";

    private static final String GUI_TASK_STATUS_POLL_INTERVAL = "gui.task.status.poll-interval-ms";

    private static final String LABEL = "server.label";

    private static final int DEFAULT_GUI_TOASTR_TIMEOUT = 10000;
    /**
     * An error timeout default of 0, unlike the 10000 ms for the other notification kinds.
     */
    private static final int DEFAULT_GUI_TOASTR_ERROR_TIMEOUT = 0;
    private static final int DEFAULT_GUI_TASK_STATUS_POLL_INTERVAL = 1000;

    private static final Boolean DEFAULT_STITCH_ENABLED = true;

    private static final String DEFAULT_GUI_LANDING_PAGE = "explorer";

    private final XldConfig xldConfig;

    @Autowired
    public XlDeployConfigurationResource(XldConfig xldConfig) {
        this.xldConfig = xldConfig;
    }

    @Override
    public Map<String, String> getProperties() {
        // The returned map always holds the same nine keys, with every value converted to a
        // string.
        final Map<String, String> properties = new HashMap<>();

        properties.put(GUI_TOASTR_ERROR_TIMEOUT, Integer.toString(getConfigInt(GUI_TOASTR_ERROR_TIMEOUT, DEFAULT_GUI_TOASTR_ERROR_TIMEOUT)));

        //For now, info, success and warning use the same timeout value
        properties.put(GUI_TOASTR_INFO_TIMEOUT, Integer.toString(getConfigInt(GUI_TOASTR_INFO_TIMEOUT, DEFAULT_GUI_TOASTR_TIMEOUT)));
        properties.put(GUI_TOASTR_SUCCESS_TIMEOUT, Integer.toString(getConfigInt(GUI_TOASTR_SUCCESS_TIMEOUT, DEFAULT_GUI_TOASTR_TIMEOUT)));
        properties.put(GUI_TOASTR_WARNING_TIMEOUT, Integer.toString(getConfigInt(GUI_TOASTR_WARNING_TIMEOUT, DEFAULT_GUI_TOASTR_TIMEOUT)));
        properties.put(GUI_LANDING_PAGE, getConfigString(GUI_LANDING_PAGE, DEFAULT_GUI_LANDING_PAGE));
        properties.put(GUI_LOGIN_AUTH_MESSAGE, getConfigString(GUI_LOGIN_AUTH_MESSAGE, ""));
        properties.put(GUI_TASK_STATUS_POLL_INTERVAL, Integer.toString(getConfigInt(GUI_TASK_STATUS_POLL_INTERVAL, DEFAULT_GUI_TASK_STATUS_POLL_INTERVAL)));

        // The stitch flag comes from the constant and is not read from configuration, so it is
        // always "true".
        properties.put(STITCH_ENABLED, DEFAULT_STITCH_ENABLED.toString());

        // An empty string is returned when no server label is configured.
        properties.put(LABEL, getConfigString(LABEL, ""));

        return properties;

    }

    /**
     * For example, getConfigInt("gui.task.status.poll-interval-ms", 1000) reads
     * "xl.gui.task.status.poll-interval-ms" and returns 1000 if that path is absent or holds a
     * non-numeric value. Other ConfigException subtypes propagate to the caller.
     */
    private int getConfigInt(String property, int defaultValue) {
        try {
            return xldConfig.rootConfig().getInt(prefixKey(property));
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            return defaultValue;
        }
    }

    /**
     * Behaves like getConfigInt but for strings: a missing landing page, for example, yields
     * "explorer".
     */
    private String getConfigString(String property, String defaultValue) {
        try {
            return xldConfig.rootConfig().getString(prefixKey(property));
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            return defaultValue;
        }
    }

    private String prefixKey(String raw) {
        return "xl." + raw;
    }
}
