/*
 * Declares a configuration-rooted item holding a required date and a required comment text, with
 * no accessors for either field.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class DummyComment extends BaseConfigurationItem {
	@Property(required = true)
	private Date date;
	@Property(required = true)
	private String comment;

}
