/*
 * Traces each HTTP request once. The request is marked as filtered, then handed to
 * AsyncTraceFilter on Servlet 3 and later containers, or traced synchronously here on older ones.
 * On the synchronous path a server context is accepted, set in a thread local and used to record
 * the response or error after the chain runs, and the thread local is always cleared afterwards.
 * The protected chain method is the single point where both paths continue the filter chain.
 */
package com.mivaro.monitor.trace.api;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TraceFilter implements Filter {
    private final static int SERVLET_3_VERSION = 3;
    /**
     * Given as a string and loaded in init, so this class has no compile-time link to the async
     * filter or its Servlet 3 types.
     */
    private final static String ASYNC_FILTER_CLASS
            = "com.mivaro.monitor.trace.api.AsyncTraceFilter";

    /**
     * Null on containers with a major version below 3, which selects the inline path in doFilter.
     */
    private Filter asyncFilter;

    @Override
    public void init(FilterConfig config) throws ServletException {
        int majorVersion = config.getServletContext().getMajorVersion(); // use reflection here to load AsyncTraceFilter;
        boolean servlet3 = majorVersion >= SERVLET_3_VERSION; // servlet3.0 above;
        if (servlet3) {
            try {
                Class<?> clz = Class.forName(ASYNC_FILTER_CLASS);
                final Constructor<?> constructor = clz.getConstructor(TraceFilter.class);
                // Passing this makes the async filter continue chains through this instance's
                // chain method.
                asyncFilter = (Filter) constructor.newInstance(this);
            } catch (Throwable ex) {
                // A failure aborts filter initialization instead of silently falling back to the
                // synchronous path.
                throw new ServletException("Can not instance AsyncTraceFilter.", ex);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // A request already marked by Tracer passes straight through, so it is not traced a second
        // time.
        if (Tracer.hasFilter(httpRequest)) {
            chain(request, response, chain);
            return;
        }
        Tracer.filtered(httpRequest);

        if (asyncFilter != null) {
            //High version container
            asyncFilter.doFilter(request, response, chain);
            return;
        }
        //Low version containers
        TraceContext context = Tracer.serverAccept(httpRequest);
        if (context == null) {
            //no trace context, just continue the chain
            Tracer.clearThreadLocal();
            chain(request, response, chain);
            return;
        }

        Tracer.setThreadLocal(context);
        try {
            chain(request, response, chain);
            // The response is recorded as soon as the chain returns, because async requests never
            // reach this path.
            Tracer.serverResponse(context);
        } catch (IOException ex) {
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

    /**
     * Overridable hook that both this filter and AsyncTraceFilter use to continue the chain.
     */
    protected void chain(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException{
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
