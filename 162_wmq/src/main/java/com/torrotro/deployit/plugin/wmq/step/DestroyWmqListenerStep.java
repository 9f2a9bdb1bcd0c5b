/*
 * Builds the PCF request that deletes a listener from a queue manager. init stores the command
 * code in the inherited mqCommand field, the listener name is the sole parameter, and the text
 * methods name the listener and the queue manager.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqListener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

public class DestroyWmqListenerStep extends BaseWmqStep {

  private WmqListener wmqListener;

  public DestroyWmqListenerStep(WmqListener wmqListener, WmqQueueManager wmqQmanager) {
    this.wmqListener = wmqListener;
    this.wmqQmanager = wmqQmanager;
  }

  @Override
  protected void init() {
    mqCommand = 96;
  }

  @Override
  public void setPCFMessageParameters(PCFMessage pcfCmd) {
    pcfCmd.addParameter(3554, wmqListener.getListenerName());
  }

  @Override
  public String getDescription() {
    // A null queue manager name gives the generic label instead.
    if (wmqQmanager.getQueueManagerName() != null) {
      return "Deleting Listener \""
          + wmqListener.getListenerName()
          + "\" from QueueManager \""
          + wmqQmanager.getQueueManagerName() + "\"";
    }
    return "Deleting Listener Step";
  }

  @Override
  protected String getSuccessMessage() {
    return "The Listener \"" + wmqListener.getListenerName()
        + "\" is deleted from QueueManager \""
        + wmqQmanager.getQueueManagerName() + "\"";
  }

}
