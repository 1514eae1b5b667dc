/*
 * Exercises the static Tracer API without a container. Server contexts are continued from a
 * "~~"-separated head, and client and local spans are numbered as children of their parent. Ended
 * spans reach the monitorTrace log once each, as JSON. Local spans use the thread-bound context:
 * each sync start pushes a child and each end pops back to the parent.
 */
package com.mivaro.monitor.trace.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;

import com.alibaba.fastjson.JSONObject;

/**
 * The static Tracer API: continued traces, client and local spans, and the records it writes.
 */
class TracerTest {
    private static MockHttpServletRequest request(String head) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/other");
        request.setServletPath("/other");
        // The head goes in the request header named by TRACE_HEAD_NAME.
        request.addHeader(Tracer.TRACE_HEAD_NAME, head);
        return request;
    }

    private static TraceContext root() {
        // Root span "0" with path sign "p", so child path signs start with "p|".
        return new TraceContext.TraceContextBuilder(TraceUtils.generateTraceId(), "0").pathSign("p").build();
    }

    @Test
    void headContinuesTheCallersTrace() {
        // Head fields in order: trace id, span id, service, path sign and rpc type. A continued
        // server context appends its event time in parentheses to the path sign.
        TraceContext context = Tracer.serverAccept(request("t1~~0.2~~svc~~sign~~3"));
        assertEquals("t1", context.getTraceId());
        assertEquals("0.2", context.getSpanId());
        assertEquals("svc", context.getService());
        assertEquals(3, context.getRpcType());
        assertEquals(2, context.getSideType());
        assertEquals("sign(" + context.getEventTime() + ")", context.getPathSign());

        // A do-not-trace head wins over the force parameter.
        MockHttpServletRequest doNotTrace = request(Tracer.DO_NOT_TRACE);
        doNotTrace.setParameter(Tracer.FORCE_TRACE, "1");
        assertNull(Tracer.serverAccept(doNotTrace));

        // A head with four fields instead of five is rejected.
        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                Tracer.serverAccept(request("t1~~0.2~~svc~~sign"));
            }
        });

        // An empty head starts no trace, and the string overload continues a trace like the
        // request one.
        assertNull(Tracer.serverAccept(""));
        context = Tracer.serverAccept("t2~~0.4~~svc~~sign~~1");
        assertEquals("t2", context.getTraceId());
        assertEquals("sign(" + context.getEventTime() + ")", context.getPathSign());
    }

    @Test
    void clientRequestsAreChildSpansWithAHeadForDownstream() throws Exception {
        TraceContext parent = root();
        // Children of one parent are numbered in call order: 0.1, then 0.2.
        TraceContext first = Tracer.clientRequest(parent, 1, "http://a/x");
        TraceContext second = Tracer.clientRequest(parent, 1, "http://a/y");
        assertEquals("0.1", first.getSpanId());
        assertEquals("0.2", second.getSpanId());
        assertEquals(1, first.getSideType());
        // A client path sign is the parent's sign, a bar, and the hash of the URL.
        assertEquals("p|" + Hashing.hash("http://a/x"), first.getPathSign());

        // The head round-trips: the URL travels as the service, and the rpc type is kept.
        TraceContext read = TraceContext.buildFromHead(first.buildHeadStr());
        assertEquals(first.getTraceId(), read.getTraceId());
        assertEquals("0.1", read.getSpanId());
        assertEquals("http://a/x", read.getService());
        assertEquals(first.getPathSign(), read.getPathSign());
        assertEquals(1, read.getRpcType());

        // Ending a client span with an error writes its record at once, with result 1 and the
        // message.
        Tracer.clientAcceptWithError(first, "refused");
        JSONObject record = TraceRecords.await(parent.getTraceId(), 1).get(0);
        assertEquals("0.1", record.getString("spanId"));
        assertEquals(1, record.getIntValue("result"));
        assertEquals("refused", record.getString("errorMsg"));
    }

    @Test
    void localSpansNestAndPopBackToTheirParent() {
        TraceContext root = root();
        Tracer.setThreadLocal(root);
        Tracer.startLocalSync("outer");
        TraceContext outer = Tracer.getThreadLocal();
        Tracer.startLocalSync("inner");
        TraceContext inner = Tracer.getThreadLocal();
        // Inner is the first child of outer 0.1, which is the first child of root 0.
        assertEquals("0.1.1", inner.getSpanId());
        assertEquals(3, inner.getSideType());

        // Each sync end pops the thread back to the span's parent; only the span ended with a
        // message gets result 1.
        Tracer.endLocalSync();
        assertSame(outer, Tracer.getThreadLocal());
        Tracer.endLocalSync("failed");
        assertSame(root, Tracer.getThreadLocal());
        assertEquals(0, inner.getResult());
        assertEquals(1, outer.getResult());
        assertEquals("failed", outer.getErrorMsg());
        // Unbinding keeps root from leaking into later tests on this thread.
        Tracer.clearThreadLocal();

        TraceContext local = Tracer.startLocal(root, "explicit");
        // Root already gave out 0.1 to outer, so the next child, sync or explicit, is 0.2.
        assertEquals("0.2", local.getSpanId());
        Tracer.endLocal(local, "bad");
        assertEquals(1, local.getResult());
        assertEquals("bad", local.getErrorMsg());
    }

    @Test
    void endedContextIsWrittenOnceAsJson() throws Exception {
        TraceContext root = root();
        TraceContext child = Tracer.startLocal(root, "work");
        Tracer.endLocal(child);
        // The second end must not write again; the one record keeps the first end's result 0.
        Tracer.endLocal(child, "again");

        List<JSONObject> records = TraceRecords.await(root.getTraceId(), 1);
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals("0.1", record.getString("spanId"));
        assertEquals("work", record.getString("service"));
        assertEquals(0, record.getIntValue("result"));
        assertEquals(child.getEventTime(), record.getLongValue("eventTime"));
        // Parent link and written flag of TraceContext stay out of the JSON.
        assertFalse(record.containsKey("parentContext"));
        assertFalse(record.containsKey("logged"));
    }
}
