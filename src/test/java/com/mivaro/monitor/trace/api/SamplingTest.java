/*
 * Drives Tracer.serverAccept and Sampling.needSampling against the sampling rules in the directory
 * named by scm.dir. It checks that forced or named requests start a trace where sampling would
 * not, and that each path follows its rule's strategy. It also checks that editing the config file
 * changes decisions while running, with no gap for a rule that both versions hold.
 */
package com.mivaro.monitor.trace.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Whether a new request starts a trace: forceTrace, traceId and Sampling's rules, with the SCM
 * stand-in reading src/test/resources/scm (surefire sets scm.dir).
 */
class SamplingTest {
    /**
     * The mock does not derive servlet path or path info from the URI, so both are set here
     * explicitly.
     */
    private static MockHttpServletRequest request(String servletPath, String pathInfo) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);
        return request;
    }

    @Test
    void forceTraceAndTraceIdStartATraceThatSamplingWouldNot() {
        // the global strategy samples nothing
        assertNull(Tracer.serverAccept(request("/other", null)));

        MockHttpServletRequest forced = request("/other", null);
        // The force parameter alone gives a generated id, root span "0" and server side type 2.
        forced.setParameter(Tracer.FORCE_TRACE, "1");
        TraceContext context = Tracer.serverAccept(forced);
        // 32 is a random UUID's 36 characters less its 4 dashes.
        assertEquals(32, context.getTraceId().length());
        assertEquals("0", context.getSpanId());
        assertEquals(2, context.getSideType());

        // With an id parameter present, that id is used instead of a generated one.
        forced.setParameter(Tracer.TRACE_ID_PARAM, "named");
        assertEquals("named", Tracer.serverAccept(forced).getTraceId());

        // sampling sees servlet path plus path info: "/traced/order" matches "/traced/*"
        assertNotNull(Tracer.serverAccept(request("/traced", "/order")));
    }

    @Test
    void rulesPointPathsAtTheirStrategies() throws Exception {
        assertTrue(Sampling.needSampling("/traced/order"));
        assertTrue(Sampling.needSampling("/shop/switch"));
        assertFalse(Sampling.needSampling("/shop/list"));

        // Six calls give exactly 2 for a one-in-three rule whatever phase its counter starts in.
        int sampled = 0;
        for (int i = 0; i < 6; i++) {
            if (Sampling.needSampling("/shop/every3")) {
                sampled++;
            }
        }
        assertEquals(2, sampled);

        // at most one sample in each 500 ms interval
        for (int i = 0; i < 50 && !Sampling.needSampling("/shop/timed"); i++) {
            Thread.sleep(20);
        }
        assertFalse(Sampling.needSampling("/shop/timed"));
        // 600 ms passes the 500 ms interval, so the next call opens a new one.
        Thread.sleep(600);
        assertTrue(Sampling.needSampling("/shop/timed"));
    }

    @Test
    void configChangeInScmTakesEffectWhileRunning() throws Exception {
        // The app node for /sampling.conf is this file, so writing it changes the live config.
        Path conf = Paths.get(System.getProperty("scm.dir"), "app", "sampling.conf");
        String config = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
        assertTrue(Sampling.needSampling("/shop/switch"));
        // a rule that both configs hold samples all along, while the config is reloaded
        final AtomicBoolean reloading = new AtomicBoolean(true);
        final AtomicBoolean missed = new AtomicBoolean();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                while (reloading.get()) {
                    if (!Sampling.needSampling("/traced/order")) {
                        missed.set(true);
                    }
                }
            }
        });
        reader.start();
        try {
            // In the finally block the original text is written back, so later tests see the
            // unchanged config.
            write(conf, config.replace("flip.percent=100", "flip.percent=0"));
            assertTrue(await(false));
        } finally {
            write(conf, config);
        }
        assertTrue(await(true));
        reloading.set(false);
        reader.join();
        assertFalse(missed.get());
    }

    private static void write(Path conf, String config) throws Exception {
        Files.write(conf, config.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s, which covers the file watcher's roughly
     * one-second reread.
     */
    private static boolean await(boolean sampled) throws Exception {
        for (int i = 0; i < 50 && Sampling.needSampling("/shop/switch") != sampled; i++) {
            Thread.sleep(100);
        }
        return Sampling.needSampling("/shop/switch") == sampled;
    }
}
