package com.ibm.jzos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for JZOS {@code ZUtil}: the version of the native layer (here the stand-in's own, so the
 * data set services of {@link LocalDataSets} count as present) and the environment of the z/OS
 * runtime, which Java cannot change and which is kept here for the stand-in's process.
 */
public class ZUtil {

    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>();

    public static String getJzosDllVersion() {
        return "local stand-in";
    }

    public static void setEnv(String name, String value) {
        ENVIRONMENT.put(name, value);
    }
}
