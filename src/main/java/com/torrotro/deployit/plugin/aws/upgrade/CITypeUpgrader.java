/*
 * Renames a fixed set of repository item types from old names to new ones as one upgrade step of
 * xld-aws-plugin. doUpgrade builds the old-to-new map in getRenamedCis, calls renameType once per
 * entry, and logs before and after the loop.
 */
package com.torrotro.deployit.plugin.aws.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CITypeUpgrader extends JcrUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(CITypeUpgrader.class);

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Starting AWS CI type upgrade ***");
        // HashMap iteration order is unspecified, so the renames run in no fixed order; that is
        // harmless here because no new name is also an old key, so one rename never feeds another.
        Map<String, String> cis = getRenamedCis();
        cis.entrySet().stream().forEach(entry -> {
            repository.renameType(entry.getKey(), entry.getValue());
        });
        logger.info("*** AWS CI type upgrade done ***");
        // Reports success unconditionally once every renameType call has returned.
        return true;
    }

    private Map<String, String> getRenamedCis() {
        Map<String, String> cis = new HashMap<>();
        cis.put("aws.ec2.VPC", "aws.vpc.VPC");
        cis.put("aws.ec2.VPCSpec", "aws.vpc.VPCSpec");
        cis.put("aws.ec2.Subnet", "aws.vpc.Subnet");
        cis.put("aws.ec2.SubnetSpec", "aws.vpc.SubnetSpec");
        cis.put("aws.ec2.SecurityGroup", "aws.vpc.SecurityGroup");
        cis.put("aws.ec2.SecurityGroupSpec", "aws.vpc.SecurityGroupSpec");
        cis.put("aws.ec2.SecurityGroupInboundRule", "aws.vpc.SecurityGroupInboundRule");
        cis.put("aws.ec2.SecurityGroupInboundRuleSpec", "aws.vpc.SecurityGroupInboundRuleSpec");
        cis.put("aws.ec2.SecurityGroupOutboundRule", "aws.vpc.SecurityGroupOutboundRule");
        cis.put("aws.ec2.SecurityGroupOutboundRuleSpec", "aws.vpc.SecurityGroupOutboundRuleSpec");
        // Only the case of "Ebs" changes here; the package stays aws.ec2, unlike the network
        // entries above, which move to aws.vpc.
        cis.put("aws.ec2.EbsVolume",  "aws.ec2.EBSVolume");
        cis.put("aws.ec2.EbsVolumeSpec", "aws.ec2.EBSVolumeSpec");
        cis.put("aws.LambdaFunction.Zip", "aws.lambda.Function");
        // The Spec variant maps to FunctionZip, not FunctionSpec, so the name-plus-Spec pattern of
        // the other pairs does not hold here.
        cis.put("aws.LambdaFunction.ZipSpec", "aws.lambda.FunctionZip");

        return cis;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xld-aws-plugin", "7.5.0");
    }
}
