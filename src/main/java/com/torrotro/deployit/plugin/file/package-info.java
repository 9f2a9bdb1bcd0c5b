/** Types of file and folder copying. */
@Prefix("file")
package com.torrotro.deployit.plugin.file;

import com.torrotro.deployit.plugin.api.udm.Prefix;
