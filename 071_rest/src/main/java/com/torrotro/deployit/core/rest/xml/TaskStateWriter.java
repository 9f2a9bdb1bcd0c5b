/*
 * Registers a converter for TaskState under the "task" tag that inherits writing from
 * AbstractTaskConverter and refuses to read tasks.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.xltype.serialization.xstream.AbstractTaskConverter;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

@XStreamProvider(readable = TaskState.class, tagName = "task")
public class TaskStateWriter extends AbstractTaskConverter {

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Any parse of a task element fails here, so task XML sent in cannot become a TaskState.
    throw new UnsupportedOperationException("Core will not deserialize tasks");
  }

}
