/** The test-results server's configuration items: test runs, test sets, stores and event processors. */
@Prefix("xltest")
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Prefix;
