/*
 * Runs TraceFilter two ways. The first is in Jetty through ExampleServer, reading trace ids from
 * response bodies and then the matching records from the log. The second calls the filter directly
 * with Spring mocks, where the mock context's major version selects the Servlet 3 async-aware path
 * or the older synchronous one. Both paths must bind the context while the chain runs, write one
 * record per request, rethrow chain exceptions unchanged and leave the thread unbound. Async
 * requests are written only when their listener sees completion, an error or a timeout.
 */
package com.mivaro.monitor.trace.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.AsyncEvent;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockAsyncContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.alibaba.fastjson.JSONObject;
import com.mivaro.monitor.trace.example.ExampleServer;

/**
 * TraceFilter on Servlet 3+ and older containers: in Jetty through the example, and driven as a
 * container drives it.
 */
class TraceFilterTest {
    /**
     * Matches the line that ExampleServlet.describe writes; the span id is digits and dots.
     */
    private static final Pattern BODY = Pattern.compile("traceId: (\\w+), spanId: ([\\d.]+)");

    private static Server server;

    @BeforeAll
    static void startJetty() throws Exception {
        server = ExampleServer.start(0);
    }

    @AfterAll
    static void stopJetty() throws Exception {
        server.stop();
    }

    private static String get(String path) throws IOException {
        // Port 0 was asked for, so the bound port is read back from the connector.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new URL("http://localhost:" + port + path).openStream(), "UTF-8"));
        StringBuilder body = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line).append('\n');
        }
        reader.close();
        return body.toString();
    }

    @Test
    void jettyTracesRequestsAndPassesTheHeadDownstream() throws Exception {
        // A plain request gives the root span 0 and the servlet's local span 0.1.
        Matcher plain = BODY.matcher(get("/traced/a"));
        assertTrue(plain.find());
        List<JSONObject> records = TraceRecords.await(plain.group(1), 2);
        assertEquals(2, records.size());
        JSONObject root = TraceRecords.span(records, "0");
        assertEquals(0, root.getIntValue("result"));
        assertEquals(2, root.getIntValue("sideType"));

        // root 0, local span 0.1, client span 0.1.1, which the downstream request continues
        Matcher next = BODY.matcher(get("/traced/a?next=/traced/b"));
        assertTrue(next.find());
        String traceId = next.group(1);
        assertTrue(next.find());
        assertEquals(traceId, next.group(1));
        assertEquals("0.1.1", next.group(2));
        // The five records are 0, 0.1, the client 0.1.1, the downstream server 0.1.1, and its
        // local 0.1.1.1.
        assertEquals(5, TraceRecords.await(traceId, 5).size());

        // The body is written on another thread, and the root record is expected only once the
        // async context completes.
        Matcher async = BODY.matcher(get("/traced/a?async=true"));
        assertTrue(async.find());
        assertEquals(0, TraceRecords.span(TraceRecords.await(async.group(1), 2), "0").getIntValue("result"));
    }

    private static TraceFilter filter(int majorVersion) throws ServletException {
        MockServletContext context = new MockServletContext();
        // The filter reads the version at init; 3 or more takes the async-aware path.
        context.setMajorVersion(majorVersion);
        TraceFilter filter = new TraceFilter();
        filter.init(new MockFilterConfig(context));
        return filter;
    }

    private static MockHttpServletRequest request(String traceId) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/traced/x");
        request.setServletPath("/traced/x");
        request.setParameter(Tracer.TRACE_ID_PARAM, traceId);
        request.setAsyncSupported(true);
        return request;
    }

    /**
     * A chain that records the context bound while it runs, and throws the given error if any.
     */
    private static class Chain implements FilterChain {
        private final RuntimeException error;
        TraceContext bound;

        Chain(RuntimeException error) {
            this.error = error;
        }

        public void doFilter(ServletRequest request, ServletResponse response) {
            // Captured during the chain, because the filter unbinds the thread before returning.
            bound = Tracer.getThreadLocal();
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * A request is bound while the chain runs and written with result 0; a chain that throws is
     * written with result 1 and the same exception comes out; the thread is cleared either way.
     */
    private static void writesOnceRethrowsAndClearsTheThread(final TraceFilter filter) throws Exception {
        String ok = TraceUtils.generateTraceId();
        Chain chain = new Chain(null);
        filter.doFilter(request(ok), new MockHttpServletResponse(), chain);
        assertEquals(ok, chain.bound.getTraceId());
        assertNull(Tracer.getThreadLocal());
        assertEquals(0, TraceRecords.await(ok, 1).get(0).getIntValue("result"));

        final String failed = TraceUtils.generateTraceId();
        final IllegalStateException boom = new IllegalStateException("boom");
        // assertSame shows the filter rethrows the chain's own exception rather than wrapping it.
        assertSame(boom, assertThrows(IllegalStateException.class, new Executable() {
            public void execute() throws Throwable {
                filter.doFilter(request(failed), new MockHttpServletResponse(), new Chain(boom));
            }
        }));
        assertNull(Tracer.getThreadLocal());
        JSONObject record = TraceRecords.await(failed, 1).get(0);
        assertEquals(1, record.getIntValue("result"));
        assertEquals("boom", record.getString("errorMsg"));
    }

    @Test
    void servlet3FilterWritesOnceRethrowsAndClearsTheThread() throws Exception {
        TraceFilter filter = filter(3);
        writesOnceRethrowsAndClearsTheThread(filter);

        // the same request through the filter twice
        String twice = TraceUtils.generateTraceId();
        // MockFilterChain runs the filter again before the servlet, so the same request passes it
        // twice yet must produce one record.
        filter.doFilter(request(twice), new MockHttpServletResponse(),
                new MockFilterChain(new HttpServlet() {
                }, filter));
        assertEquals(1, TraceRecords.await(twice, 1).size());
    }

    @Test
    void servlet3FilterWritesAsyncRequestsWhenTheyEnd() throws Exception {
        TraceFilter filter = filter(3);
        String[] traceIds = new String[3];
        MockAsyncContext[] asyncs = new MockAsyncContext[3];
        for (int i = 0; i < 3; i++) {
            traceIds[i] = TraceUtils.generateTraceId();
            MockHttpServletRequest request = request(traceIds[i]);
            filter.doFilter(request, new MockHttpServletResponse(), new FilterChain() {
                public void doFilter(ServletRequest req, ServletResponse res) {
                    // Starting async makes the filter defer its record until the async listener
                    // fires.
                    req.startAsync();
                }
            });
            asyncs[i] = (MockAsyncContext) request.getAsyncContext();
            // A count of 0 returns on the first read, so this checks that nothing was written at
            // return.
            assertEquals(0, TraceRecords.await(traceIds[i], 0).size());
        }
        // The filter's listener is the only one registered; each context ends a different way:
        // plain completion, completion with an error, and timeout.
        asyncs[0].getListeners().get(0).onComplete(new AsyncEvent(asyncs[0]));
        asyncs[1].getListeners().get(0).onComplete(new AsyncEvent(asyncs[1], new IllegalStateException("broken")));
        asyncs[2].getListeners().get(0).onTimeout(new AsyncEvent(asyncs[2]));

        // Plain completion records result 0, and a completion event carrying a throwable records
        // its message.
        assertEquals(0, TraceRecords.await(traceIds[0], 1).get(0).getIntValue("result"));
        assertEquals("broken", TraceRecords.await(traceIds[1], 1).get(0).getString("errorMsg"));
        JSONObject timeout = TraceRecords.await(traceIds[2], 1).get(0);
        assertEquals(1, timeout.getIntValue("result"));
        // A timeout records result 1 with this fixed message.
        assertEquals("Async web is timeout.", timeout.getString("errorMsg"));
    }

    @Test
    void olderContainerTakesTheSynchronousPath() throws Exception {
        // Major version 2 marks a container without async, so the filter must behave as in the
        // synchronous case.
        writesOnceRethrowsAndClearsTheThread(filter(2));
    }
}
