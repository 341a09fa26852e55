/*
 * Checks that ErrorUtil.getStackTrace renders a caught exception as text that starts with its
 * class and message and names the method that threw it.
 */
package ru.cysavio.vird.common.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorUtilTest {

    /**
     * A separate method that throws gives the trace a frame of known name to look for.
     */
    private static void fail() {
        throw new IllegalStateException("сломалось");
    }

    @Test
    public void stackTraceNamesClassMessageAndOrigin() {
        String trace = null;
        try {
            fail();
        } catch (IllegalStateException e) {
            trace = ErrorUtil.getStackTrace(e);
        }
        // Passing the trace as the assertion message prints the whole text when the check fails.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: сломалось"));
        assertTrue(trace, trace.contains("at ru.cysavio.vird.common.util.ErrorUtilTest.fail("));
    }
}
