/*
 * Holds the fields every trace record carries, with a getter and setter for each except traceId.
 * toString hands the object to fastjson, which serialises through the public getters, so the JSON
 * keys are these property names and a subclass's extra getters add keys of their own.
 */
package com.mivaro.monitor.trace.api;

import com.alibaba.fastjson.JSON;

/**
 * Fields shared by every trace context. toString gives the JSON record that Tracer logs.
 */
public class BaseContext {
    /**
     * There is no setter, so a context keeps the trace id it was built with, while spanId can
     * still be replaced.
     */
    protected String traceId;
    protected String spanId;
    protected String service;
    protected String pathSign;
    protected int rpcType;
    /**
     * In the tests, 1 marks a client span, 2 a server span and 3 a local span.
     */
    protected int sideType;
    /**
     * Start of the event: the accept time in a server's path sign, and the start of the cost time.
     */
    protected long eventTime;
    /**
     * In the tests, 0 is success and 1 is failure, with errorMsg holding the reason.
     */
    protected int result;
    protected String errorMsg;
    protected long costTime;

    public BaseContext(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
        // Wall-clock milliseconds at construction, so the event starts when the context is created
        // unless setEventTime moves it.
        this.eventTime = System.currentTimeMillis();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPathSign() {
        return pathSign;
    }

    public void setPathSign(String pathSign) {
        this.pathSign = pathSign;
    }

    public int getRpcType() {
        return rpcType;
    }

    public void setRpcType(int rpcType) {
        this.rpcType = rpcType;
    }

    public int getSideType() {
        return sideType;
    }

    public void setSideType(int sideType) {
        this.sideType = sideType;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        // fastjson leaves out null fields by default, so a context with no error message has no
        // errorMsg key.
        return JSON.toJSONString(this);
    }
}
