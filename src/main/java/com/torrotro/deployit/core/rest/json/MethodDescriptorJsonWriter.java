package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

/** A control task of a type as the JSON object of the type's metadata: its name, label and description. */
public class MethodDescriptorJsonWriter {
    public static void writeJson(MethodDescriptor controlTask, JsonWriter writer) {
        writer.object();
        writer.key("name").value(controlTask.getName());
        writer.key("label").value(controlTask.getLabel());
        writer.key("description").value(controlTask.getDescription());
        writer.endObject();
    }
}
