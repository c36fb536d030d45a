package com.ixravio.ion.log;

import android.annotation.SuppressLint;
import android.util.Log;

import app.text.TextHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a log message
 */
public class LogMessage {
    /**
     * Read once at class load; every message in this process shares it.
     */
    private static final int processId = android.os.Process.myPid();
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    public final String tag;
    public final int level;
    private final String message;

    private final Throwable throwable;
    private final String threadGroupName;
    private final String threadName;
    private final long threadId;
    private final int threadPriority;
    private final long date;

    public LogMessage(String tag, String message, int level, Throwable throwable) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;

        // fetch the current thread information
        Thread currentThread = Thread.currentThread();
        // Time and thread details are captured at construction, on the logging thread, not when
        // the message is later formatted.
        this.date = System.currentTimeMillis();
        this.threadId = currentThread.getId();
        this.threadPriority = currentThread.getPriority();
        this.threadName = currentThread.getName();
        // A thread's group can be null once the thread has ended, so an empty name is used
        // instead.
        this.threadGroupName = (currentThread.getThreadGroup() != null) ? currentThread.getThreadGroup().getName()
                : "";
    }

    /**
     * Returns thread information formatted into a string.
     *
     * @return Thread information string
     */
    @SuppressLint("DefaultLocale")
    private String getThreadInfo() {
        return String.format("Thread-%d[%s,%s,%s] ", threadId, threadName, threadPriority, threadGroupName);
    }

    /**
     * Returns a string that can easily be printed to Logcat without repeating information that Logcat already gives you.
     */
    @SuppressLint("DefaultLocale")
    public String toLogcatString() {
        // Time, level, tag, pid and stack trace are left out because logcat shows them, and log()
        // passes the throwable to Log separately.
        return String.format("%s%s", getThreadInfo(), this.message);
    }

    /**
     * This will generate the string representation of the complete log message.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        String stackString = "";
        if (throwable != null) {
            stackString = TextHelper.newBuilder("\n").append(Log.getStackTraceString(throwable)).toString();
        }
        String formattedDate;
        // Synchronizes on FORMAT because SimpleDateFormat keeps mutable state between calls.
        synchronized (FORMAT) {
            formattedDate = FORMAT.format(new Date(this.date));
        }
        // %5d pads the pid to at least five characters, so 42 prints as "   42".
        return String.format(
                "%s %s %s (%5d): %s %s %s",
                formattedDate,
                getLogLevelString(this.level),
                this.tag,
                processId,
                getThreadInfo(),
                this.message,
                stackString);
    }

    /**
     * This method is used to determine the string identifier for a particular log level.
     *
     * @param logLevel the logLevel to get the string representation of.
     *
     * @return the log level String
     */
    private static String getLogLevelString(int logLevel) {
        // An unrecognised level gives an empty prefix rather than failing.
        switch (logLevel) {
        case Log.ASSERT:
            return "A/";
        case Log.ERROR:
            return "E/";
        case Log.WARN:
            return "W/";
        case Log.INFO:
            return "I/";
        case Log.DEBUG:
            return "D/";
        case Log.VERBOSE:
            return "V/";
        default:
            return "";
        }
    }
}
