/*
 * Builds the PCF request that deletes a channel from a queue manager. init stores the command code
 * in the inherited mqCommand field, and the channel name is the only parameter sent, so every
 * WmqChannel is handled the same way whatever its kind.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

public class DestroyWmqChannelStep extends BaseWmqStep {

  private WmqChannel channel;

  public DestroyWmqChannelStep(WmqChannel channel, WmqQueueManager wmqQmanager) {
    this.channel = channel;
    this.wmqQmanager = wmqQmanager;
  }

  @Override
  protected void init() {
    mqCommand = 24;
  }

  @Override
  public void setPCFMessageParameters(PCFMessage pcfCmd) {
    pcfCmd.addParameter(3501, channel.getChannelName());
  }

  @Override
  public String getDescription() {
    // Without a queue manager name, the description drops both names.
    if (wmqQmanager.getQueueManagerName() != null) {
      return "Deleting Channel \""
          + channel.getChannelName()
          + "\" from QueueManager \""
          + wmqQmanager.getQueueManagerName() + "\"";
    }
    return "Deleting Channel Step";
  }

  @Override
  protected String getSuccessMessage() {
    return "The Channel \"" + channel.getChannelName()
        + "\" is deleted from QueueManager \""
        + wmqQmanager.getQueueManagerName() + "\"";
  }

}
