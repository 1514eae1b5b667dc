/*
 * Stand-in for the maker's SCM config-center client, whose server can't be had here. The
 * directory named by the system property "scm.dir" stands for the server: the app's node at
 * path p is the file <scm.dir>/app<p>, the global node is <scm.dir>/global<p>. With "scm.dir"
 * unset there is no config center and every node is null.
 */
package com.mivaro.framework.scm.client;

import java.io.File;

public class SCMClientImpl {
    private static final SCMClientImpl INSTANCE = new SCMClientImpl();

    public static SCMClientImpl getInstance() {
        return INSTANCE;
    }

    public SCMNode getConfig(String path) {
        return node("app", path);
    }

    public SCMNode getGlobalConfig(String path) {
        return node("global", path);
    }

    private SCMNode node(String scope, String path) {
        String dir = System.getProperty("scm.dir");
        if (dir == null) {
            return null;
        }
        return new SCMNode(new File(dir, scope + path));
    }
}
