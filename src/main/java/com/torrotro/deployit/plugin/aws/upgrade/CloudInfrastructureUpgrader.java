/*
 * Upgrade step for xld-aws-plugin 7.1.1 that renames the repository type aws.ec2.Cloud to
 * aws.Cloud with a single renameType call, logging before and after.
 */
package com.torrotro.deployit.plugin.aws.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudInfrastructureUpgrader extends JcrUpgrade {
  private static final Logger logger = LoggerFactory.getLogger(CloudInfrastructureUpgrader.class);

  @Override
  public boolean doUpgrade(RawRepository repository) throws UpgradeException {
    logger.info("*** AWS Cloud infrastructure upgrading started ***");
    repository.renameType("aws.ec2.Cloud", "aws.Cloud");
    logger.info("*** AWS Cloud infrastructure upgrading done ***");
    // Reports success unconditionally once renameType returns.
    return true;
  }

  @Override
  public Version upgradeVersion() {
    // Ties this rename to plugin version 7.1.1.
    return Version.valueOf("xld-aws-plugin", "7.1.1");
  }
}
