/*
 * A folder artifact holding SQL scripts that are run in the order of their names.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Folder in the Application Package containing SQL scripts, run in the order of their names")
public class SqlFolder extends Folder {
}
