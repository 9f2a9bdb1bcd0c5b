/*
 * Fills a PCF message that defines a process from a WmqProcessDefinition item, and supplies the
 * step's display and success text. The application type can come either from an enum or from a
 * numeric field in the range 65536 up to but not including 999999999. Giving both is rejected with
 * an MQPluginException, so the message gets at most one application type parameter. Optional text
 * fields are added only when they are non-null and non-empty.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqProcessDefinition;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqApplicationType;
import com.torrotro.deployit.plugin.wmq.utils.MQPluginException;

public class CreateWmqProcessDefinitionStep extends BaseWmqStep {

    /**
     * The process item that the parameter mapping and both messages read from. It is assigned in
     * the constructor.
     */
    public WmqProcessDefinition wmqProcessDefinition;

    @Override
    protected void init() {
        // Sets only the inherited command code and touches no fields of this step.
        this.mqCommand = 5; // PCF Command code
    }

    /**
     * The process item and the queue manager are stored without null checks.
     */
    public CreateWmqProcessDefinitionStep(WmqProcessDefinition wmqProcessDefinition, WmqQueueManager wmqQmanager) {
        super();
        this.wmqProcessDefinition = wmqProcessDefinition;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) throws MQPluginException {

        // from public static final int MQCA_PROCESS_NAME = 2012
        pcfCmd.addParameter(MQConstants.MQCA_PROCESS_NAME, wmqProcessDefinition.getProcessName());

        // Description, environment data and user data are skipped when they are null or "". A
        // value of spaces alone is still sent.
        if (wmqProcessDefinition.getDescription() != null && !"".equals(wmqProcessDefinition.getDescription())) {
            pcfCmd.addParameter(MQConstants.MQCA_PROCESS_DESC, wmqProcessDefinition.getDescription());
        }

        // Rejects an item that sets both kinds of application type. For example, UNIX with a
        // numeric type of 70000 throws, while UNIX with 0 does not. The process name and any
        // description have already been added to pcfCmd when this throws.
        if ((wmqProcessDefinition.getApplicationType() != null)
                && ((wmqProcessDefinition.getApplicationTypeInt() >= 65536) && (wmqProcessDefinition
                        .getApplicationTypeInt() < 999999999))) {
            throw new MQPluginException(
                    "ApplicationType and ApplicationTypeInt both should not be given at a time in CI");
        }
        // A numeric type is used only inside [65536, 999999999). A value such as 100 or 999999999
        // is ignored without any error.
        if ((wmqProcessDefinition.getApplicationTypeInt() >= 65536)
                && (wmqProcessDefinition.getApplicationTypeInt() < 999999999)) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, wmqProcessDefinition.getApplicationTypeInt());
        }
        // The check above ensures this branch and the numeric one never both add a type. DEFAULT
        // uses the literal 28, while the other types use MQConstants values. A null enum adds
        // nothing.
        if (WmqApplicationType.WINDOWS_NT == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_WINDOWS_NT);
        } else if (WmqApplicationType.WINDOWS == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_WINDOWS);
        } else if (WmqApplicationType.DEFAULT == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, 28);
        } else if (WmqApplicationType.UNIX == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_UNIX);
        } else if (WmqApplicationType.DOS == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_DOS);
        } else if (WmqApplicationType.CICS == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_CICS);
        } else if (WmqApplicationType.OS400 == wmqProcessDefinition.getApplicationType()) {
            pcfCmd.addParameter(MQConstants.MQIA_APPL_TYPE, MQConstants.MQAT_OS400);
        }

        // from public static final int MQCA_APPL_ID = 2001
        pcfCmd.addParameter(MQConstants.MQCA_APPL_ID, wmqProcessDefinition.getApplicationId());

        // Added only when non-null and non-empty, the same rule as for the description.
        if (wmqProcessDefinition.getEnvironmentData() != null && !"".equals(wmqProcessDefinition.getEnvironmentData())) {
            pcfCmd.addParameter(MQConstants.MQCA_ENV_DATA, wmqProcessDefinition.getEnvironmentData());
        }

        if (wmqProcessDefinition.getUserData() != null && !"".equals(wmqProcessDefinition.getUserData())) {
            pcfCmd.addParameter(MQConstants.MQCA_USER_DATA, wmqProcessDefinition.getUserData());
        }

    }

    /**
     * Returns the description of this step shown to the user.
     */
    @Override
    public String getDescription() {
        // Falls back to a generic label when the queue manager has no name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" on QueueManager \""
                    + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating ProcessDefinition Step";
        }
    }

    @Override
    protected String getSuccessMessage() {
        // The names are joined without a null check, so a missing name appears as "null".
        return "The ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" is created on QueueManager \""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
