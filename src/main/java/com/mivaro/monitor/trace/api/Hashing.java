/*
 * Reduces a string to a short decimal signature. The UTF-8 bytes are MD5-digested, the first four
 * digest bytes become a long, and that number's decimal text is folded by time33. Each thread
 * caches its own MessageDigest, so no digest object is shared between threads.
 */
package com.mivaro.monitor.trace.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {
    public static ThreadLocal<MessageDigest> md5Holder = new ThreadLocal<MessageDigest>();

    public static String hash(String key) {
        // A null key comes back as null.
        if (key == null)
            return key;

        return String.valueOf(time33(String.valueOf(md5(key))));
    }

    public static long md5(String key) {
        try {
            return md5(key.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public static long md5(byte[] key) {
        try {
            if (md5Holder.get() == null)
                md5Holder.set(MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No MD5 algorithm found");
        }
        MessageDigest md5 = md5Holder.get();
        md5.reset();
        md5.update(key);
        byte[] bKey = md5.digest();
        // Digest bytes 0 to 3 are packed little-endian, so the result lies in 0 to 2^32-1 and is
        // never negative.
        return ((long) (bKey[3] & 0xFF) << 24)
                | ((long) (bKey[2] & 0xFF) << 16)
                | ((long) (bKey[1] & 0xFF) << 8)
                | (long) (bKey[0] & 0xFF);
    }

    // time33哈希算法
    public static long time33(String key) {
        long hash = 0;
        char[] keys = key.toCharArray();

        for(char ch : keys) {
            // Overflow wraps silently. For example, "12" gives (0*33+49)*33+50 = 1667.
            hash = hash * 33 + ch;
        }

        return hash;
    }

}
