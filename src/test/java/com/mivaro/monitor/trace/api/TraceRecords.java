package com.mivaro.monitor.trace.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the records that reached the "monitorTrace" logger, from the log file that surefire
 * names in org.slf4j.simpleLogger.logFile.
 */
class TraceRecords {
    private static final String MARK = " monitorTrace - ";

    /**
     * The records of one trace, waiting up to five seconds for at least count of them.
     */
    static List<JSONObject> await(String traceId, int count) throws Exception {
        for (int tries = 0; ; tries++) {
            List<JSONObject> records = new ArrayList<JSONObject>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("org.slf4j.simpleLogger.logFile")),
                    StandardCharsets.UTF_8)) {
                int at = line.indexOf(MARK);
                JSONObject record = at < 0 ? null : JSON.parseObject(line.substring(at + MARK.length()));
                if (record != null && traceId.equals(record.getString("traceId"))) {
                    records.add(record);
                }
            }
            if (records.size() >= count || tries == 50) {
                return records;
            }
            Thread.sleep(100);
        }
    }

    static JSONObject span(List<JSONObject> records, String spanId) {
        for (JSONObject record : records) {
            if (spanId.equals(record.getString("spanId"))) {
                return record;
            }
        }
        return null;
    }
}
