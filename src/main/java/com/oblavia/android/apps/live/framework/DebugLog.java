/*
 * Collects debug log lines in a small in-memory array and writes them to a log file in the app
 * cache directory, then uploads a copy of that file on request. log, logMessage and logFormatted
 * filter by category, apply the string replacements, prefix the tag and pass the line to
 * appendLine. appendLine numbers the line and flushes the array once it fills. While an upload
 * runs, uploadPending sends flushed lines to a separate buffer file; afterwards that file replaces
 * the main log on success or is appended to it on failure. The buffer array's monitor guards the
 * array, the choice of target file and the file copies.
 */
package com.oblavia.android.apps.live.framework;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.oblavia.android.apps.live.ConnChangedManager;
import com.oblavia.android.apps.live.calutil.CalendarUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DebugLog
{
    // append debug message data to file and upload when an upload is requested via upload() method.

    public enum LogCategory
    {
        LIFECYCLE,
        EVENTBUS,
        DATA,
        HTTP,
        LOCATION,
        EXTSERVICE,
        INCLUDE_ACCESS_TOKENS,
        INCLUDE_RAW_RESPONSES,
        GRAPHICS,
        WIDGETS,
        MEMORY,
        CACHE,
        EXTDEBUG,
        COUNTER,
        TIMER,
    }

    /**
     * Name of the main log file in the cache directory; it is also sent as the logFileName
     * argument of the upload request.
     */
    private static String logFileName = "ddbg.dbg";
    private static File logFile = null;
    private static File bufferFile = null;
    /**
     * True from just before the log is copied for upload until the upload finishes; flushBuffer
     * reads it to pick its target file.
     */
    private static volatile boolean uploadPending = false;
    /**
     * Holds up to 20 formatted lines; bufferCount is the number of filled slots counted from index
     * 0.
     */
    private static final String buffer[] = new String[20];
    private static int bufferCount = 0;
    /**
     * Per-process counter written into each line; it is incremented under bufferLock together with
     * taking the timestamp.
     */
    private static long sequence = 0;
    private static final Object bufferLock = new Object();
    /**
     * Substring replacements applied to every message before it is stored, in the map's iteration
     * order.
     */
    private static final HashMap<String, String> replacements = new HashMap<String, String>();

    public static void flushBuffer()
    {
        // Without a cache directory nothing is written and the buffered lines stay in memory for a
        // later flush.
        if (AppConfig.getCacheDir() == null)
        {
            return;
        }
        synchronized (buffer)
        {
            File targetFile;

            // Outside an upload, lines go to the main log. During an upload they go to
            // ddbg_buffer.dbg, so the file being copied for upload is not changed.
            if (!uploadPending)
            {
                if (logFile == null)
                {
                    logFile = new File(AppConfig.getCacheDir(), logFileName);
                }
                targetFile = logFile;
            }
            else
            {
                if (bufferFile == null)
                {
                    bufferFile = new File(AppConfig.getCacheDir(), "ddbg_buffer.dbg");
                }
                targetFile = bufferFile;
            }

            try
            {
                // start the file over once it has grown too large
                boolean append = targetFile.length() < (512 * 768);
                // With append false, FileOutputStream truncates the file. The threshold is 512 *
                // 768 = 393216 bytes, so a 400000-byte log starts over, beginning with the marker
                // line below.
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetFile, append));
                try
                {
                    if (!append)
                    {
                        fos.write((CalendarUtil.getTimestamp() + ": " + android.os.Process.myPid()
                                +  ": " + -1 + ": " + "FLUSHLOG"
                                + ": " + "LOG FILE WAS TRUNCATED.\n").getBytes());
                    }
                    synchronized (buffer)
                    {
                        for (int i = 0; i < bufferCount; i++)
                        {
                            fos.write(buffer[i].getBytes());
                        }
                        // Reset only after every line was written. If opening or writing throws,
                        // the exception is swallowed and the count is kept, so the lines are
                        // written again on the next flush.
                        bufferCount = 0;
                    }
                }
                finally
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public static void log(LogCategory category, int priority, String tag, String msg)
    {
        // Disabled categories are dropped before any replacement work.
        if (!AppConfig.isCategoryEnabled(category))
        {
            return;
        }

        String logLine = applyReplacements(msg);

        // For COUNTER the prefix ends up inside DDBG, e.g. tag "hits" becomes "DDBG.COUNTER.hits".
        if (category == LogCategory.COUNTER)
        {
            tag = "COUNTER." + tag;
        }
        if (!tag.startsWith("DDBG."))
        {
            tag = "DDBG." + tag;
        }

        // VERBOSE lines are never stored, and nothing is stored unless logging is globally
        // enabled.
        if (AppConfig.isEnabled() &&
                (priority != Log.VERBOSE))
        {
            appendLine(tag, logLine);
        }
    }

    public static void log(LogCategory category, String tag, String msg)
    {
        log(category, Log.DEBUG, tag, msg);
    }

    public static void logMessage(LogCategory category, String tag, String msg)
    {
        log(category, Log.DEBUG, tag, msg);
    }

    public static void logFormatted(LogCategory category, String tag, String msg, Object... args)
    {
        // Checked before String.format, so formatting is skipped for disabled categories.
        if (!AppConfig.isCategoryEnabled(category))
        {
            return;
        }

        msg = String.format(msg, args);
        log(category, Log.DEBUG, tag, msg);
    }

    /**
     * Copies the main log to ddbg_upload.dbg after deleting any older copy and returns that copy.
     * Returns null when there is no log file yet or the copy fails.
     */
    private static File prepareUploadFile()
    {
        if (logFile == null)
        {
            logFile = new File(AppConfig.getCacheDir(), logFileName);
        }
        if (!logFile.exists())
        {
            return (null);
        }

        File uploadFile = new File(AppConfig.getCacheDir(), "ddbg_upload.dbg");
        uploadFile.delete();

        // flush buffered events to log file
        flushBuffer();
        try
        {
            // Holding the buffer lock during the copy keeps flushBuffer from writing to the log
            // file until the copy is complete.
            synchronized (buffer)
            {
                // now copy so logging can append to file
                Utility.copyFile(logFile, uploadFile);
            }
        }
        catch (IOException ioe)
        {
            return (null);
        }
        return (uploadFile);
    }

    /**
     * Synchronized on the class, so concurrent callers apply the replacements one at a time.
     */
    private static synchronized String applyReplacements(String inputString)
    {
        for (Map.Entry<String, String> entry: replacements.entrySet())
        {
            inputString = inputString.replace(entry.getKey(), entry.getValue());
        }

        return(inputString);
    }

    /**
     * Returns true only when the response passes HttpGraphResponse2.isValid. Returns false without
     * uploading when an upload is already running, when offline, or when the log cannot be copied.
     */
    public static boolean upload(Context context)
    {
        synchronized (buffer)
        {
            if (uploadPending)
            {
                logMessage(LogCategory.LIFECYCLE, "Tech149Log", "log upload pending, exiting.");
                return (false);
            }
            if (!NetworkMonitor.isConnected2())
            {
                // When offline, a connectivity-change callback is scheduled through
                // ConnChangedManager instead of uploading.
                ConnChangedManager.scheduleConnChanged(context, 16);
                return (false);
            }
            // Flushing before uploadPending is set puts every line logged so far into the main
            // log, so the copy includes them.
            flushBuffer();

            uploadPending = true;    // log writes go to the buffer file while uploading
        }
        boolean uploaded = false;
        File uploadFile = prepareUploadFile();
        if (uploadFile == null)
        {
            logMessage(LogCategory.LIFECYCLE, "Tech149Log", "cannot copy log file for upload, exiting.");
            // Cleared here as well, because this early return skips the finally block below.
            uploadPending = false;
            return (false);
        }
        ContentValues jsonArguments = new ContentValues();
        jsonArguments.put("logFileName", logFileName);
        jsonArguments.put("package", context.getPackageName());

        HttpGraphRequest graphRequest = new HttpGraphRequest(100, jsonArguments);
        graphRequest.setFilePayload(uploadFile);
        uploaded = HttpGraphResponse2.isValid(HttpGraphClient.executeSync(graphRequest), 100, true);
        // Still runs with uploadPending set, so lines logged during the request land in the buffer
        // file before it is merged.
        flushBuffer();

        try
        {
            synchronized (buffer)
            {
                // if successfully uploaded, replace the main log file with the buffer file, else append it
                if (uploaded)
                {
                    // On success, the lines written after the copy become the whole new main log
                    // and the uploaded lines are dropped. On failure, those lines are added after
                    // the unsent log.
                    Utility.copyFile(bufferFile, logFile);
                    bufferFile.delete();
                }
                else
                {
                    Utility.appendFile(bufferFile, logFile);
                    bufferFile.delete();
                }
            }
        }
        catch (IOException e)
        {
            // nothing to recover if the buffer file cannot be copied
        }
        finally
        {
            uploadPending = false;
        }

        return (uploaded);
    }

    /**
     * Builds the line "timestamp: pid: sequence: tag: message" and stores it. A line arriving
     * while all 20 slots are full is not stored.
     */
    private static void appendLine(String tag, String message)
    {
        long sequenceNumber;
        String timestamp;
        // Taking the sequence number and the timestamp under one lock keeps both in the same order
        // across threads.
        synchronized (bufferLock)
        {
            sequenceNumber = sequence++;
            timestamp = CalendarUtil.getTimestamp();
        }
        String logLine = timestamp
                    +  ": " + android.os.Process.myPid()
                    +  ": " + sequenceNumber + ": " + tag
                    + ": " + message + "\n";

        synchronized (buffer)
        {
            if (bufferCount < buffer.length)
            {
                buffer[bufferCount] = logLine;
                bufferCount++;
            }
        }

        // if the buffer is full, flush the buffer to the log file
        if (bufferCount == buffer.length)
        {
            flushBuffer();
        }
    }
}
