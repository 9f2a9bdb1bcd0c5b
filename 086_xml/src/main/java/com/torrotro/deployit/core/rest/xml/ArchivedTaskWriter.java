/*
 * Writes an archived task's phase-container block as an XStream "block" element, overriding the
 * parent writer's hook and handing the element's content to Converters.writePhaseContainer.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.xltype.serialization.xstream.Converters;

public class ArchivedTaskWriter extends TaskWithBlockWriter {

    @Override
    protected void writePhaseContainer(HierarchicalStreamWriter writer, MarshallingContext context, BlockState block) {
        writer.startNode("block");
        // The cast throws ClassCastException for any BlockState that is not a PhaseContainerState,
        // and it runs between startNode and endNode, so the element would be left unclosed.
        Converters.writePhaseContainer((PhaseContainerState) block, writer, context, true);
        writer.endNode();
    }

}
