/*
 * Stand-in for the maker's SCM config node (see SCMClientImpl): one file of the "scm.dir"
 * directory, read on sync and watched by monitor.
 */
package com.mivaro.framework.scm.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SCMNode {
    private static final long POLL_MILLIS = 1000;

    private final File file;
    private volatile String value;

    SCMNode(File file) {
        this.file = file;
    }

    /**
     * Reads the node's current value; a missing file is no value.
     */
    public void sync() {
        value = read();
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads the file again about once a second and calls the listener each time its value changes.
     */
    public void monitor(final SCMListener listener) {
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    String oldValue = value;
                    String newValue = read();
                    if (newValue == null ? oldValue != null : !newValue.equals(oldValue)) {
                        value = newValue;
                        listener.execute(oldValue, newValue);
                    }
                }
            }
        }, "scm-monitor-" + file.getName());
        watcher.setDaemon(true);
        watcher.start();
    }

    private String read() {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
