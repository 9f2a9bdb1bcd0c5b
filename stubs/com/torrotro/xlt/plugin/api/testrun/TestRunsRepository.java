// Stand-in for the maker's test-results plugin API: the stored test runs a qualifier may compare a run with.
// The project calls none of its members; it is handed on to qualifications.
package com.torrotro.xlt.plugin.api.testrun;

public interface TestRunsRepository {
}
