// Stand-in for the maker's test-results plugin API: marks an exception as one of the test-results server's own.
package com.torrotro.xlt.plugin.api;

public interface XltException {
}
