/*
 * Scope contract that adds a node name and narrows getCell to WasCell.
 */
package com.torrotro.deployit.plugin.was.ci;

public interface WasNode extends WasScope {
    String getNodeName();
    void setNodeName(String nodeName);
    @Override
    WasCell getCell();
}
