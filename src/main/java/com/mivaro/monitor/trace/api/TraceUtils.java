package com.mivaro.monitor.trace.api;

import java.util.UUID;

public class TraceUtils {
    /**
     * A new trace id: the hex digits of a random UUID, so it never holds the head delimiter "~~".
     */
    public static String generateTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
