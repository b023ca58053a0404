/*
 * The tests expect isNewer to compare version parts as numbers, so 1.10 beats 1.9. They expect
 * missing parts to count as zero, so 2.0 equals 2 while 2.0.1 is newer. A null store version is
 * never newer.
 */
package com.solrafen.snappii.application.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The store-version rule behind the splash's new-version dialog (START-6). */
public class LiveAppLoaderTest {

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(LiveAppLoader.isNewer("1.10", "1.9"));
        assertFalse(LiveAppLoader.isNewer("1.9", "1.10"));
        assertFalse("equal with a trailing zero", LiveAppLoader.isNewer("2.0", "2"));
        assertTrue(LiveAppLoader.isNewer("2.0.1", "2"));
        assertFalse("no store version", LiveAppLoader.isNewer(null, "1"));
    }
}
