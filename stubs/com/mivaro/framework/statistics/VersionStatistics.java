/*
 * Plain stand-in for the maker's version-reporting service, which can't be had here: it only
 * logs the class and its jar's version, and sends nothing anywhere.
 */
package com.mivaro.framework.statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionStatistics {
    private static Logger logger = LoggerFactory.getLogger(VersionStatistics.class);

    public static void reportVersion(Class<?> clz) {
        String version = clz.getPackage() == null ? null : clz.getPackage().getImplementationVersion();
        logger.info("{} version: {}", clz.getName(), version == null ? "none" : version);
    }
}
