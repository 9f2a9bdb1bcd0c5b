package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.PendoConfigurationService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;

/**
 * The GUI's analytics settings: the entries the server's configuration holds under deploy.client.gui.pendo,
 * none when the section is absent. The server itself sends nothing anywhere.
 */
@Controller
public class PendoConfigurationResource implements PendoConfigurationService {

    @Autowired
    private Environment environment;

    @Override
    public Map<String, Object> getProperties() {
        return Binder.get(environment).bind("deploy.client.gui.pendo", Bindable.mapOf(String.class, Object.class))
                .map(HashMap::new).orElseGet(HashMap::new);
    }
}
