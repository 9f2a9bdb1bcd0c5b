/*
 * Creates a weighted JMS distributed queue in a JMS module by running a WLST script. getArgs
 * flattens the queue, its policy, its forward delay and its member queues into a positional
 * argument list.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.hostsession.CmdLineArgument;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsDistributedQueue;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsQueue;

import java.util.ArrayList;
import java.util.List;

public class CreateWlsJmsDistributedQueueStep extends SimpleWlstExecutingStep {
    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-jms-distributed-queue.py";

    public CreateWlsJmsDistributedQueueStep(final WlsDomain domain, final String jmsModuleName, final WlsJmsDistributedQueue queue) {
        super(
        		"Create JMS Distributed Queue " + queue + " in module " + jmsModuleName + " in domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                getArgs(queue, jmsModuleName));
    }

    /**
     * The fixed arguments are module name, queue name, JNDI name, load balancing policy value,
     * forward delay and member count, followed by one name per member. For example, two members
     * give 8 arguments.
     */
    private static List<CmdLineArgument> getArgs(final WlsJmsDistributedQueue queue, final String jmsModuleName) {
        final List<CmdLineArgument> args = new ArrayList<CmdLineArgument>();
        
        args.add(CmdLineArgument.arg(jmsModuleName));
        args.add(CmdLineArgument.arg(queue.getName()));
        args.add(CmdLineArgument.arg(queue.getJndiName()));
        args.add(CmdLineArgument.arg(queue.getLoadBalancingPolicy().getValue()));
        // A forward delay of 0 is passed as -1, while any other value is passed unchanged. For
        // example, 0 becomes "-1" and 5 becomes "5".
        args.add(CmdLineArgument.arg(String.valueOf(queue.getForwardDelay() == 0 ? -1 : queue.getForwardDelay())));
        // The member count comes before the member names, so the script can tell where the
        // variable-length tail begins.
        args.add(CmdLineArgument.arg(String.valueOf(queue.getMembers().size())));
        
        for (final WlsJmsQueue member : queue.getMembers()) {
        	args.add(CmdLineArgument.arg(member.getName()));
        }
        
        return args;
    }
}
