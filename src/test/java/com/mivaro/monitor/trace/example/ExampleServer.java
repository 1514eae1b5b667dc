/*
 * Starts Jetty with TraceFilter on every request and one servlet that uses the Tracer API. The
 * servlet opens a local span, optionally calls another path on the same server inside a client
 * span that carries the trace head, and closes the local span. It then reports the thread-bound
 * trace id and span id in the body, directly or from an async thread. The fail, next and async
 * parameters choose these paths, and TraceFilterTest reads the bodies to find each request's
 * records.
 */
package com.mivaro.monitor.trace.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.mivaro.monitor.trace.api.TraceContext;
import com.mivaro.monitor.trace.api.TraceFilter;
import com.mivaro.monitor.trace.api.Tracer;

/**
 * The shortest application of the library: Jetty with TraceFilter in front of every request, and
 * one servlet that calls the Tracer API as application code would. Not part of the library jar.
 */
public class ExampleServer {
    public static void main(String[] args) throws Exception {
        // Port from the first argument or 8080; join blocks until the server stops.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }

    /**
     * Starts Jetty on localhost; port 0 takes a free port.
     */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        // Registered as a web.xml would: every request, async supported.
        FilterHolder filter = new FilterHolder(TraceFilter.class);
        filter.setAsyncSupported(true);
        // Only REQUEST dispatches pass the filter, so async and internal dispatches are not traced
        // again.
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder servlet = context.addServlet(ExampleServlet.class, "/*");
        // Both filter and servlet must support async, or startAsync throws.
        servlet.setAsyncSupported(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static class ExampleServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            // Opens a child of the context the filter bound for this request.
            Tracer.startLocalSync("example.doGet");
            if ("true".equals(request.getParameter("fail"))) {
                // The local span is closed before throwing so the thread pops back to the root
                // before the filter records the failure.
                Tracer.endLocalSync("Example failure.");
                throw new ServletException("Example failure.");
            }
            String next = request.getParameter("next");
            // The call runs inside the local span, so its client span becomes 0.1.1.
            String downstream = next == null ? "" : "\nnext: " + call(request.getLocalPort(), next);
            // Closed before describe, so the body reports the root span "0".
            Tracer.endLocalSync();

            // Built on the request thread, since the thread-bound context does not follow into the
            // new thread.
            final String body = describe(Tracer.getThreadLocal()) + downstream;
            if ("true".equals(request.getParameter("async"))) {
                final AsyncContext async = request.startAsync();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            async.getResponse().getWriter().println(body);
                        } catch (IOException ex) {
                            // the client has gone; the request is completed all the same
                        }
                        // Completing in every case lets the filter's async listener write the root
                        // record.
                        async.complete();
                    }
                }).start();
                return;
            }
            response.getWriter().println(body);
        }

        /**
         * Calls path on this server inside a client span, passing the trace head downstream.
         */
        private static String call(int port, String path) {
            String url = "http://localhost:" + port + path;
            // The span is null when this request is not traced.
            TraceContext span = Tracer.clientRequest(Tracer.getThreadLocal(), 1, url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty(Tracer.TRACE_HEAD_NAME,
                        span == null ? Tracer.DO_NOT_TRACE : span.buildHeadStr());
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder answer = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    answer.append(line);
                }
                reader.close();
                // The client span is ended only after the whole response is read, so its cost time
                // spans the downstream call.
                Tracer.clientAccept(span);
                return answer.toString();
            } catch (IOException ex) {
                // A failed call is ended with an error, and its message is returned as the body.
                Tracer.clientAcceptWithError(span, ex.getMessage());
                return "failed: " + ex.getMessage();
            }
        }

        private static String describe(TraceContext context) {
            // An unbound thread reads "not traced", which the BODY pattern in the tests does not
            // match.
            return context == null ? "not traced"
                    : "traceId: " + context.getTraceId() + ", spanId: " + context.getSpanId();
        }
    }
}
