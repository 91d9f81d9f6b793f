/*
 * Checks that CustomExceptionHandler prints a crash's trace to standard output between two marker
 * lines and then passes the same throwable to the default handler that was in place when it was
 * built.
 */
package com.fensalio.cordova;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class CustomExceptionHandlerTest {
    @Test
    public void printsTheTraceAndHandsItOn() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        PrintStream out = System.out;
        Throwable[] got = new Throwable[1];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // The capturing handler must be the default at construction time, since that is the
            // one the new handler forwards to; the old default comes back on the next line.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
            CustomExceptionHandler h = new CustomExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(old);
            System.setOut(new PrintStream(buf));
            Exception e = new Exception("boom");
            h.uncaughtException(Thread.currentThread(), e);
            assertSame(e, got[0]);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            // Output must be exactly the marker, the trace and the marker again, each followed by
            // a newline.
            assertEquals("<TA>\n" + trace + "\n<TA>\n", buf.toString());
        } finally {
            // Standard output and the default handler are restored even when an assertion fails.
            System.setOut(out);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
