/*
 * Stand-in for the maker's SCM config-center client (see SCMClientImpl): called when a watched
 * node's value changes.
 */
package com.mivaro.framework.scm.client;

public interface SCMListener {
    void execute(String oldValue, String newValue);
}
