/*
 * Removes a mail session from a domain by running the destroy-mail-session script, with its path
 * given inline rather than in a constant.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.hostsession.CmdLineArgument;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsMailSession;

import java.util.List;

public class DestroyWlsMailSessionStep extends SimpleWlstExecutingStep {

    public DestroyWlsMailSessionStep(WlsMailSession mailSession, WlsDomain domain) {
        super("Destroy Mail Session " + mailSession, domain,
                "com/torrotro/deployit/plugin/wls/step/destroy-mail-session.py",
                getArgs(mailSession, domain));
    }

    /**
     * Orders the arguments as domain name, then mail session name.
     */
    private static List<CmdLineArgument> getArgs(WlsMailSession mailSession, WlsDomain domain) {
        return asArguments(domain.getName(), mailSession.getName());
    }

}
