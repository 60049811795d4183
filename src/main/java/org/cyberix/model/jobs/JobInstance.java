package org.cyberix.model.jobs;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured job: its parameter values by code, text as String and whole numbers as Long.
 */
public class JobInstance {
    private final Map<String, Object> paramValues = new HashMap<>();

    public Object getParamValue(String code) {
        return paramValues.get(code);
    }

    /**
     * Setting a code again replaces its value: the launcher given "a=1" then "a=2" keeps 2.
     */
    public void setParamValue(String code, Object value) {
        paramValues.put(code, value);
    }
}
