/*
 * Checks that hash gives null for null and otherwise time33 of md5's decimal string.
 */
package com.mivaro.monitor.trace.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Hashing.hash, md5 and time33.
 */
class HashingTest {
    @Test
    void hashIsMd5ThenTime33() {
        assertNull(Hashing.hash(null));
        // Fits a hash that starts at zero and takes hash*33 plus each char: '1' is 49 and '2' is
        // 50, so 49*33+50 = 1667.
        assertEquals(1667, Hashing.time33("12"));
        // MD5("abc") starts 90 01 50 98: read little-endian and unsigned
        assertEquals(2555380112L, Hashing.md5("abc"));
        assertEquals(String.valueOf(Hashing.time33("2555380112")), Hashing.hash("abc"));
    }
}
