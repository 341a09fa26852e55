/*
 * Renders a throwable's full stack trace, as printStackTrace prints it, into a string.
 */
package ru.cysavio.vird.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class ErrorUtil {

    private static final int INITIAL_SIZE = 1024*8;
    
    public static String getStackTrace(Throwable e) {
        // Preallocates 8192 chars; longer traces still fit because the StringWriter grows.
        StringWriter stringWriter = new StringWriter( INITIAL_SIZE );
        PrintWriter printWriter = new PrintWriter( stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        String result = stringWriter.toString();
        // closeQuietly discards any exception raised while closing.
        IOUtils.closeQuietly(printWriter);
        IOUtils.closeQuietly(stringWriter);
        return result;
    }
}
