// Stands in for the cloud host library's host (com.torrotro.overcast.host.CloudHost): a test host to set up and tear down.
package com.torrotro.overcast.host;

public interface CloudHost {

    void setup();

    void teardown();

    String getHostName();
}
