/*
 * Traces an HTTP request on Servlet 3 and later containers, where a request may finish after
 * doFilter returns. The response is recorded right after the chain returns, or, if the request
 * went async, by a listener when the async cycle ends. TraceFilter builds this filter by
 * reflection and passes itself in, so each chain step goes through TraceFilter.chain and any
 * override of it. The context sits in a thread local only while doFilter runs, and the finally
 * block clears it on return or throw. Any exception from the chain is recorded as an error
 * response and rethrown unchanged.
 */
package com.mivaro.monitor.trace.api;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTraceFilter implements Filter {
    private static Logger logger = LoggerFactory.getLogger(AsyncTraceFilter.class);
    private TraceFilter traceFilter;

    public AsyncTraceFilter(TraceFilter traceFilter) {
        this.traceFilter = traceFilter;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // With no context the request runs untraced; the thread local is cleared first so a
        // context left on a pooled thread is not seen by later code.
        TraceContext context = Tracer.serverAccept(httpRequest);
        if (context == null) {
            Tracer.clearThreadLocal();
            traceFilter.chain(request, response, chain);
            return;
        }
        Tracer.setThreadLocal(context);
        try {
            traceFilter.chain(request, response, chain);
            // A synchronous request is complete here; an async one has not written its response
            // yet, so recording waits for the listener.
            if (!httpRequest.isAsyncStarted()) {
                Tracer.serverResponse(context);
            } else {
                // If the listener cannot be registered, the failure is only logged and the request
                // goes on, but this trace then gets no response record.
                try {
                    AsyncContext asyncContext = httpRequest.getAsyncContext();
                    asyncContext.addListener(new TraceAsyncListener(context));
                } catch (Throwable ex) {
                    logger.error("Exception:", ex);
                }
            }
        } catch (IOException ex) {
            // Each throwable kind is caught separately so it can be rethrown with its own declared
            // type after the error is recorded.
            Tracer.serverResponseWithError(context, ex.getMessage());
            throw ex;
        } catch (ServletException ex) {
            Tracer.serverResponseWithError(context, ex.getMessage());
            throw ex;
        } catch (RuntimeException ex) {
            Tracer.serverResponseWithError(context, ex.getMessage());
            throw ex;
        } catch (Error ex) {
            Tracer.serverResponseWithError(context, ex.getMessage());
            throw ex;
        } finally {
            Tracer.clearThreadLocal();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Keeps its own reference to the context, because the callbacks run after doFilter has cleared
     * the thread local.
     */
    private class TraceAsyncListener implements AsyncListener {
        private TraceContext context;

        public TraceAsyncListener(TraceContext context) {
            this.context = context;
        }

        @Override
        public void onComplete(AsyncEvent event) throws IOException {
            // Completion counts as an error only when the event carries a throwable.
            if (event.getThrowable() != null) {
                Tracer.serverResponseWithError(context, event.getThrowable().getMessage());
            } else {
                Tracer.serverResponse(context);
            }
        }

        @Override
        public void onTimeout(AsyncEvent event) throws IOException {
            Tracer.serverResponseWithError(context, "Async web is timeout.");
        }

        @Override
        public void onError(AsyncEvent event) throws IOException {
            // A missing throwable is recorded with an empty message.
            Tracer.serverResponseWithError(context, event.getThrowable() == null ? "" : event.getThrowable().getMessage());
        }

        @Override
        public void onStartAsync(AsyncEvent event) throws IOException {
        }
    }
}
