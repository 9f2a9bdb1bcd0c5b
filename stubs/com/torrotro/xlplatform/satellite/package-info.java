// Stands in for the maker's satellite library: its configuration items are of the prefix "xl".
@Prefix("xl")
package com.torrotro.xlplatform.satellite;

import com.torrotro.deployit.plugin.api.udm.Prefix;
