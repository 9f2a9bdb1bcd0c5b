/*
 * A deployed JDBC provider that targets a dummy server on a dummy host and declares no planning
 * methods of its own.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class DummyJeeServerOnDummyHostDeployedJdbcProvider extends BaseDeployed<DummyJdbcProvider, DummyJeeServerOnDummyHost> {
    public DummyJeeServerOnDummyHostDeployedJdbcProvider() {
    }
}
