/** Stitch sources as configuration items (types stitch.GitSource, stitch.FolderSource, ...). */
@Prefix("stitch")
package com.torrotro.deployit.plugin.stitch.model.ci;

import com.torrotro.deployit.plugin.api.udm.Prefix;
