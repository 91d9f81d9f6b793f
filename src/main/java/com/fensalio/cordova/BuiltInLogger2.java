/*
 * Appends timestamped lines and stack traces to two files in the app's private files folder, and
 * can zip them into one archive and hand it to a mail app through a share intent. Every method is
 * synchronized on the class, so appends, deletes and the zip-and-send sequence from different
 * threads do not interleave on the same files.
 */
package com.fensalio.cordova;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's own log: a log file and an error log in the files folder, sent by mail on request.
 */
public class BuiltInLogger2 {
    static final String LOG_FILE = "log.txt";
    static final String ERR_FILE = "err.txt";

    /**
     * Opens the log in append mode on each call, so lines pile up across runs until clearLogs
     * deletes the file; on an I/O failure the trace is printed and the text is lost.
     */
    public static synchronized void addLog(Context context, String text) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE), true));
            writer.println(new Date() + " " + text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current date and then the full stack trace, appended after earlier entries.
     */
    public static synchronized void addErr(Context context, Throwable err) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), ERR_FILE), true));
            writer.println(new Date());
            err.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The log file is always deleted, the error file only when withErrors is set.
     */
    public static synchronized void clearLogs(Context context, boolean withErrors) {
        new File(context.getFilesDir(), LOG_FILE).delete();
        if (withErrors) {
            new File(context.getFilesDir(), ERR_FILE).delete();
        }
    }

    public static synchronized void sendLogFiles(Context context, String subject, boolean withErrors, boolean clear) {
        ArrayList<File> files = new ArrayList<>();
        // Only files that exist go into the archive, so with nothing logged yet the array passed
        // to zipFiles may be empty.
        for (String name : withErrors ? new String[]{LOG_FILE, ERR_FILE} : new String[]{LOG_FILE}) {
            File file = new File(context.getFilesDir(), name);
            if (file.exists()) {
                files.add(file);
            }
        }
        File zip = Utils.zipFiles(new File(context.getFilesDir(), "logs.zip"), files.toArray(new File[0]));
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Utils.getSharedUri(context, zip));
        // Lets the receiving mail app read the archive through its shared URI.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("message/rfc822");
        context.startActivity(sharingIntent);
        // Clearing runs right after the send intent is started; the archive was already written,
        // so the mail still carries the old contents.
        if (clear) {
            clearLogs(context, withErrors);
        }
    }
}
