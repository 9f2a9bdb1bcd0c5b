/*
 * Declares no members of its own; all behavior is inherited from its base class.
 */
package com.torrotro.deployit.plugin.wls.step;

public class WlstObjectInfoCollectingCallbackHandler extends WlstObjectInfoCollectingCallbackHandlerBase {
}
