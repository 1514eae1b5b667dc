/*
 * Stand-in for the maker's framework class com.mivaro.framework.scm.util.StringUtils, which
 * can't be had here: only the member that the project calls.
 */
package com.mivaro.framework.scm.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
