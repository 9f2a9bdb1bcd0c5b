package com.torrotro.xltest.serialize.exceptionmappers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the JSON error answers: a body whose fields keep the order they are put in. */
public abstract class AbstractExceptionMapper {
    protected Map<String, Object> getBaseResponse() {
        return new LinkedHashMap<>();
    }
}
