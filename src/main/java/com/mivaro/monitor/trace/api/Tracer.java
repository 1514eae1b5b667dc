package com.mivaro.monitor.trace.api;

import com.mivaro.framework.scm.util.StringUtils;
import com.mivaro.framework.statistics.VersionStatistics;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracer {

    //trace log name, monitorTrace.
    private static final String TRACE_LOG_NAME = "monitorTrace";

    /**
     * Traces go to a logger named "monitorTrace" instead of this class's name, so logging config
     * can route them on their own.
     */
    private static Logger logger = LoggerFactory.getLogger(TRACE_LOG_NAME);

    //hold trace context during synchronous calling.
    private static final ThreadLocal<TraceContext> traceThreadLocal = new ThreadLocal<TraceContext>();

    //name of trace head key, used in HttpHeader param.
    public static final String TRACE_HEAD_NAME = "Monitor-Trace-Head";

    //name of trace id key, used as request parameter.
    public static final String TRACE_ID_PARAM = "traceId";

    //name of force trace key, used to ignore sampling.
    public static final String FORCE_TRACE = "forceTrace";

    //trace head: do not trace.
    public static final String DO_NOT_TRACE = "DO_NOT_TRACE";

    private static final String FILTERED_FLAG = "FILTERED_FLAG";

    static {
        VersionStatistics.reportVersion(Tracer.class);
    }

    /**
     * does previous filter has processed this request.
     * we need filtered flag to ensure the same request will not be traced twice.
     * @param request http request.
     * @return true means has been processed by previous filter.
     */
    public static boolean hasFilter(HttpServletRequest request) {
        Object obj = request.getAttribute(FILTERED_FLAG);
        return obj != null && Boolean.TRUE.equals(obj);
    }

    /**
     * mark this request filtered.
     * @param request http request.
     */
    public static void filtered(HttpServletRequest request) {
        // Request attributes live as long as the request, so a second pass of the filter over the
        // same request sees the flag and skips tracing.
        request.setAttribute(FILTERED_FLAG, Boolean.TRUE);
    }

    /**
     * set trace context for this thread.
     *
     * @param context context need to be bound to thread.
     */
    public static void setThreadLocal(TraceContext context) {
        traceThreadLocal.set(context);
    }

    /**
     * get trace context for this thread.
     *
     * @return bounded context.
     */
    public static TraceContext getThreadLocal() {
        return traceThreadLocal.get();
    }

    /**
     * clear trace context for this thread.
     * invoke this method when request finish.
     */
    public static void clearThreadLocal() {
        // Call this when the request ends. Otherwise a pooled thread carries the old context into
        // its next request.
        traceThreadLocal.set(null);
    }


    /**
     * request is accepted by server, create trace context for this http request.
     *
     * @param request accept from client.
     * @return initiated context from request.
     */
    public static TraceContext serverAccept(HttpServletRequest request) {
        String head = request.getHeader(TRACE_HEAD_NAME);
        // A DO_NOT_TRACE head is checked first, so it wins over forceTrace and sampling alike.
        if (DO_NOT_TRACE.equals(head)) {
            return null;
        }
        // A non-empty incoming head continues the caller's trace and skips sampling and the
        // traceId parameter.
        if (!StringUtils.isEmpty(head)) {
            TraceContext context = TraceContext.buildFromHead(head);
            //add accept_time into pathSign.
            appendServerAcceptTimeToPathSign(context);
            return context;
        }

        //check force trace
        boolean needSample = false;
        String force = request.getParameter(FORCE_TRACE);
        if (!StringUtils.isEmpty(force)) {
            needSample = true;
        }
        //check need new trace context or not.
        String servletPath = request.getServletPath();
        // Path info is appended so sampling sees the full path, e.g. "/api" plus "/order" gives
        // "/api/order".
        if (request.getPathInfo() != null) {
            servletPath += request.getPathInfo();
        }
        if (!needSample) {
            needSample = Sampling.needSampling(servletPath);
        }

        String traceId = request.getParameter(TRACE_ID_PARAM); //上层业务指定traceId
        String requestUrl = request.getRequestURL().toString();
        // An unsampled request yields null. Every Tracer method accepts null and does nothing, so
        // callers need no extra checks. A new root uses id "0", side type 2 like other server
        // contexts, and a path sign hashed from the full request URL.
        TraceContext context = needSample ? new TraceContext.TraceContextBuilder(StringUtils.isEmpty(traceId)
                ? TraceUtils.generateTraceId() : traceId, TraceContext.ROOT_SPAN_ID).service(requestUrl)
                .rpcType(1).sideType(2).pathSign(Hashing.hash(requestUrl)).build() : null;
        if (context != null) {
            appendServerAcceptTimeToPathSign(context);
        }
        return context;
    }

    private static void appendServerAcceptTimeToPathSign(TraceContext context) {
        String pathSign = context.getPathSign();
        // The accept time is added in brackets, e.g. sign "abc" with event time 1000 becomes
        // "abc(1000)".
        context.setPathSign(pathSign + "(" + context.getEventTime() + ")");
    }

    /**
     * request is accepted by server, create trace context for this http request.
     *
     * @param traceHeadStr accept from client.
     * @return initiated context from request.
     */
    public static TraceContext serverAccept(String traceHeadStr) {
        // Unlike the request variant, a missing head returns null here and never starts a sampled
        // trace.
        if (DO_NOT_TRACE.equals(traceHeadStr)) {
            return null;
        }
        if (!StringUtils.isEmpty(traceHeadStr)) {
            TraceContext context = TraceContext.buildFromHead(traceHeadStr);
            //add accept_time into pathSign.
            appendServerAcceptTimeToPathSign(context);
            return context;
        }
        return null;
    }

    /**
     * response trace context to server for this http request.
     *
     * @param context which is bounded to current thread.
     */
    public static void serverResponse(TraceContext context) {
        endContext(context, 0, null);
    }

    /**
     * response trace context to server for this http request.
     *
     * @param context  which is bounded to current thread.
     * @param errorMsg server deal the request with an error.
     */
    public static void serverResponseWithError(TraceContext context, String errorMsg) {
        endContext(context, 1, errorMsg);
    }

    /**
     * push one client request and create a client context.
     *
     * @param parent  parent context which need to handle client request.
     * @param rpcType request protocol type.
     * @param service request service info.
     * @return created client context.
     */
    public static TraceContext clientRequest(TraceContext parent, int rpcType, String service) {
        if (parent == null) {
            return null;
        }
        // The client context is not bound to the thread. The caller must keep it and pass it to
        // clientAccept or clientAcceptWithError.
        TraceContext childCtx = parent.createChild(rpcType, service);
        childCtx.setSideType(1);
        return childCtx;
    }

    /**
     * invoke startLocal using stack discipline.
     *
     * @param service service info.
     */
    public static void startLocalSync(String service) {
        TraceContext parent = getThreadLocal();
        if (parent == null) {
            return;
        }
        // The child replaces the parent in the thread local, and endLocalSync restores the parent
        // from the child.
        TraceContext child = startLocal(parent, service);
        if (child != null) {
            setThreadLocal(child);
        }
    }

    /**
     * quickly create local context for recording process,
     * parent relationship will be maintained.
     *
     * @param parent  context.
     * @param service service info.
     * @return child context.
     */
    public static TraceContext startLocal(TraceContext parent, String service) {
        if (parent == null) {
            return null;
        }
        // Local contexts use rpc type 0 and side type 3, against side type 1 for client contexts.
        TraceContext childCtx = parent.createChild(0, service);
        childCtx.setSideType(3);
        return childCtx;
    }

    /**
      * Operation contexts should be closed in the reverse order from which they were created
     */
    public static void endLocalSync() {
        TraceContext context = getThreadLocal();
        if (context == null) {
            return;
        }
        endContext(context, 0, null);
        // This pops back to the parent, so starts and ends must pair up on the same thread. Ending
        // the root leaves its parent, possibly null, bound.
        setThreadLocal(context.getParentContext());
    }

    /**
     * end local process using stack discipline with error code.
     *
     * @param errorMsg error found.
     */
    public static void endLocalSync(String errorMsg) {
        TraceContext context = getThreadLocal();
        if (context == null) {
            return;
        }
        endContext(context, 1, errorMsg);
        setThreadLocal(context.getParentContext());
    }

    /**
     * close local context.
     *
     * @param context which no used.
     */
    public static void endLocal(TraceContext context) {
        endContext(context, 0, null);
    }

    /**
     * close local context.
     *
     * @param context  which is no used.
     * @param errorMsg error found.
     */
    public static void endLocal(TraceContext context, String errorMsg) {
        endContext(context, 1, errorMsg);
    }

    /**
     * system has received client request response, pop out client context.
     *
     * @param context context to be ended.
     */
    public static void clientAccept(TraceContext context) {
        endContext(context, 0, null);
    }

    /**
     * system has received client request response, pop out client context.
     *
     * @param context  context to be ended.
     * @param errorMsg error found during invoking.
     */
    public static void clientAcceptWithError(TraceContext context, String errorMsg) {
        endContext(context, 1, errorMsg);
    }

    /**
     * end current context.
     *
     * @param context context current used.
     * @param result  result to add.
     * @param errorMsg error msg need to add, maybe null.
     */
    private static void endContext(TraceContext context, int result, String errorMsg) {
        if (context == null) {
            return;
        }
        //update result and cost_time.
        context.setResult(result);
        // A null message keeps any error message already set on the context.
        if (errorMsg != null) {
            context.setErrorMsg(errorMsg);
        }

        // Cost time runs from the context's event time to the moment it is ended. For example, an
        // event time of 1000 ended at 1250 records a cost of 250.
        context.setCostTime(System.currentTimeMillis() - context.getEventTime());

        log(context);
    }

    /**
     * log context to logger.
     *
     * @param context need to be log and no used now.
     */
    private static void log(TraceContext context) {
        // Each context is written at most once. Ending it again still overwrites result and cost
        // time, but nothing more is logged.
        if (!context.isLogged()) {
            logger.info(context.toString());
            context.setLogged(true);
        }
    }
}
