// Stands in for the maker's satellite library: a step that names the satellite it has to run on (null: on the server).
package com.torrotro.xlplatform.satellite;

import com.torrotro.deployit.plugin.api.flow.Step;

public interface SatelliteAware extends Step {
    Satellite getSatellite();
}
