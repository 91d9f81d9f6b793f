package com.fensalio.cordova;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultUEH;

    // Keeps the previous default handler so it still receives the exception.
    public CustomExceptionHandler() {
        this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        //get trace message
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();


        //pass on to the previous default handler
        mDefaultUEH.uncaughtException(thread, ex);

        System.out.println("<TA>");
        System.out.println(stacktrace);
        System.out.println("<TA>");
        
        ex.printStackTrace();

    }
}
