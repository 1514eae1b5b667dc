/*
 * Holds one call's place in a distributed trace: trace id, span id, service, path signature and
 * rpc type, kept in BaseContext fields, plus a link to the parent context. createChild derives a
 * child by cloning this context and extending the span id and path signature. buildHeadStr and
 * buildFromHead convert to and from a five-field header string joined by "~~". Fields marked
 * serialize=false are left out of fastjson output.
 */
package com.mivaro.monitor.trace.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.concurrent.atomic.AtomicInteger;

public class TraceContext extends BaseContext implements Cloneable {
    public final static String HEAD_DELIMITER = "~~";
    public final static String PATH_DELIMITER = "|";
    public final static String SPANID_DELIMITER = ".";
    public final static String ROOT_SPAN_ID = "0";

    /**
     * 上下文父节点
     */
    @JSONField(serialize = false)
    TraceContext parentContext;
    /**
     * 子节点spanID序列号
     */
    @JSONField(serialize = false)
    private AtomicInteger childSeq = new AtomicInteger(0);
    /**
     * 上下文日志记录标识
     */
    @JSONField(serialize = false)
    private volatile boolean logged = false;

    public TraceContext getParentContext() {
        return parentContext;
    }

    public void setParentContext(TraceContext parentContext) {
        this.parentContext = parentContext;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    private int nextChildSeq() {
        // Sequence numbers start at 1 for each parent, and the atomic counter gives concurrent
        // children distinct span ids.
        return childSeq.incrementAndGet();
    }

    /**
     * 创建子调用链事件上下文
     */
    public TraceContext createChild(int rpcType, String serviceUri) {
        // The clone is shallow and would share this context's childSeq, so the child is given a
        // fresh counter and its logged flag is reset. With parent span "0", the first child is
        // "0.1" and the second "0.2", and each child's path sign is the parent's sign plus "|"
        // plus Hashing.hash(serviceUri).
        TraceContext childCtx = cloneInstance();
        childCtx.setRpcType(rpcType);
        childCtx.setService(serviceUri);
        childCtx.setPathSign(getPathSign() + PATH_DELIMITER + Hashing.hash(serviceUri));
        String childSpanId = getSpanId() + SPANID_DELIMITER + nextChildSeq();
        childCtx.setSpanId(childSpanId);
        childCtx.setParentContext(this);
        childCtx.setEventTime(System.currentTimeMillis());
        childCtx.childSeq = new AtomicInteger(0);
        childCtx.setLogged(false);
        return childCtx;
    }

    /**
     * 构建调用链head字符串
     */
    @JSONField(serialize = false)
    public String buildHeadStr() {
        // Fields go in the order traceId, spanId, service, pathSign, rpcType, the same order
        // buildFromHead reads. A field containing "~~" would break that five-way split, and a null
        // field is written as "null".
        StringBuilder buffer = new StringBuilder(128);
        buffer.append(traceId).append(HEAD_DELIMITER);
        buffer.append(spanId).append(HEAD_DELIMITER);
        buffer.append(service).append(HEAD_DELIMITER);
        buffer.append(pathSign).append(HEAD_DELIMITER);
        buffer.append(rpcType);

        return buffer.toString();
    }

    private TraceContext cloneInstance() {
        TraceContext copy = null;
        try {
            // The class implements Cloneable, so Object.clone does not throw here.
            copy = (TraceContext) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public TraceContext(TraceContextBuilder builder) {
        super(builder.traceId, builder.spanId);

        // A context built this way is a root with no parent; createChild sets the parent on
        // children.
        this.parentContext = null;
        this.rpcType = builder.rpcType;
        this.pathSign = builder.pathSign;
        this.service = builder.service;
        this.sideType = builder.sideType;
    }

    /**
     * 解析调用链head字符串,生成调用链事件上下文
     */
    public static TraceContext buildFromHead(String traceHeadStr) {
        // A null or empty header yields null. A wrong field count throws IllegalArgumentException,
        // and a non-numeric rpc type throws NumberFormatException.
        if (com.mivaro.framework.scm.util.StringUtils.isEmpty(traceHeadStr))
            return null;

        String[] headStr = traceHeadStr.split(HEAD_DELIMITER);
        if (headStr.length != 5) {
            throw new IllegalArgumentException("Invalid head str:" + traceHeadStr);
        }

        TraceContext traceContext = new TraceContextBuilder(headStr[0], headStr[1]).build();
        traceContext.setService(headStr[2]);
        traceContext.setPathSign(headStr[3]);
        traceContext.setRpcType(Integer.parseInt(headStr[4]));
        // Contexts rebuilt from a received header are marked with side type 2.
        traceContext.setSideType(2);
        return traceContext;
    }

    /**
     * Only traceId and spanId are required; the other fields default to null or 0 until set.
     */
    public static class TraceContextBuilder {
        private String traceId;
        private String spanId;
        private String pathSign;
        private int rpcType;
        private String service;
        private int sideType;

        public TraceContextBuilder(String traceId, String spanId) {
            this.traceId = traceId;
            this.spanId = spanId;
        }

        public TraceContextBuilder service(String service) {
            this.service = service;
            return this;
        }

        public TraceContextBuilder pathSign(String pathSign) {
            this.pathSign = pathSign;
            return this;
        }

        public TraceContextBuilder rpcType(int rpcType) {
            this.rpcType = rpcType;
            return this;
        }

        public TraceContextBuilder sideType(int sideType) {
            this.sideType = sideType;
            return this;
        }

        public TraceContext build() {
            return new TraceContext(this);
        }
    }
}
