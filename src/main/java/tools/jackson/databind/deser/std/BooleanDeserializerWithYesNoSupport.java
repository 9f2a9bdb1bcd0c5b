/*
 * Reads JSON booleans leniently for `boolean` and `Boolean` targets. It accepts true/false tokens,
 * integers, and the strings "true", "false", "yes", "no", "1" and "0" in any case, with
 * surrounding whitespace. The two shared instances differ only in whether the target is primitive.
 */
package tools.jackson.databind.deser.std;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.jsontype.TypeDeserializer;
import tools.jackson.databind.module.SimpleModule;

public final class BooleanDeserializerWithYesNoSupport
    extends StdScalarDeserializer<Boolean>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * True only for `boolean.class`; it decides whether null or blank input becomes `false` or
     * `null`.
     */
    private final boolean _primitive;
    
    /**
     * Deserialiser for primitive boolean inputs
     */
    public final static BooleanDeserializerWithYesNoSupport primitiveInstance = new BooleanDeserializerWithYesNoSupport(boolean.class);
    
    /**
     * Deserialiser for inputs that map to Boolean
     */
    public final static BooleanDeserializerWithYesNoSupport wrapperInstance = new BooleanDeserializerWithYesNoSupport(Boolean.class);
    
    /**
     * Registering under both classes covers wrapper and primitive properties alike.
     */
    public static SimpleModule createModule() {
        SimpleModule booleanIgnoreCaseModule = new SimpleModule();
        booleanIgnoreCaseModule.addDeserializer(Boolean.class, wrapperInstance);
        booleanIgnoreCaseModule.addDeserializer(boolean.class, primitiveInstance);
        return booleanIgnoreCaseModule;
    }
    
    public BooleanDeserializerWithYesNoSupport(Class<Boolean> cls) {
        super(cls);
        _primitive = cls.isPrimitive();
    }

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) {
        JsonToken t = p.currentToken();
        if (t == JsonToken.VALUE_TRUE) return Boolean.TRUE;
        if (t == JsonToken.VALUE_FALSE) return Boolean.FALSE;
        // Any nonzero integer is true, so 2 or -1 give `true` and only 0 gives `false`.
        if (t == JsonToken.VALUE_NUMBER_INT) return p.getIntValue() != 0;
        if (t == JsonToken.VALUE_STRING) {
            final String text = p.getString().trim();
            // Blank text maps to `false` for primitives and `null` for wrappers
            if (text.isEmpty()) {
                return _primitive ? Boolean.FALSE : null;
            }
            // After trimming and lowercasing, " YES " matches "yes".
            switch (text.toLowerCase()) {
                case "true":
                case "yes":
                case "1":
                    return Boolean.TRUE;
                case "false":
                case "no":
                case "0":
                    return Boolean.FALSE;
            }
            // Unmatched text such as "maybe" goes to the context's problem handling, and its
            // result is cast to Boolean.
            return (Boolean) ctxt.handleWeirdStringValue(Boolean.class, text,
                    "only \"true\", \"false\", \"yes\" or \"no\" recognized");
        }
        if (t == JsonToken.VALUE_NULL) {
            return _primitive ? Boolean.FALSE : null;
        }
        // Other tokens, such as arrays or objects, go to the context's unexpected-token handling.
        return (Boolean) ctxt.handleUnexpectedToken(Boolean.class, p);
    }

    @Override
    public Boolean deserializeWithType(JsonParser p, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer) {
        // The type deserializer is ignored, and the value is read as a plain scalar.
        return deserialize(p, ctxt);
    }
}
