package com.ixravio.ion.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * A logger class that allows logging to the Android console. In addition to this, this Logger maintains a thread safe
 * history of log entries which can be fetched using {@link #getLogs()}.
 */
public final class Logger {

    /**
     * Where all logs are actually maintained, uses {@link LinkedList} to sort entries by insertion time.
     */
    private static final Queue<LogMessage> LOGS = new LinkedList<>();

    /**
     * This Object should be used for synchronizing code blocks
     */
    private static final Object SYNC = new Object();

    /**
     * Handlers are called in no fixed order, and registering a handler that is already equal to
     * one in the set has no effect.
     */
    private static final Set<LogHandler> logHandlers = new HashSet<>();

    private static final String TAG = Logger.class.getSimpleName();

    /**
     * The maximum number of log entries to maintain in {@link #LOGS},
     */
    private static int maxLogs = 100;

    /**
     * Defaults to false, so nothing reaches logcat until setLogADB(true) is called; history and
     * handlers still receive messages.
     */
    private static boolean logADB;

    /**
     * This class only has static methods, so the constructor is private.
     */
    private Logger() {
        // This Object is non-instantiable
    }

    /**
     * Logs the specified debug message with the specified tag.
     *
     * @param tag
     *            The tag identifying the source of a log entry
     * @param message
     *            The message to put in the log
     */
    public static void d(final String tag, final String message) {
        log(Log.DEBUG, tag, message, null);
    }

    /**
     * Logs the specified error message with the specified tag.
     *
     * @param tag
     *            The tag identifying the source of a log entry
     * @param message
     *            The message to put in the log
     */
    public static void e(final String tag, final String message) {
        log(Log.ERROR, tag, message, null);

    }

    /**
     * This returns all logs with level of {@link android.util.Log#VERBOSE} or higher. The list is always ordered by when
     * the log entries were sorted.
     *
     * @return The list of all log entries
     */
    public static List<String> getLogs() {
        // VERBOSE is the lowest Android level, so every stored entry is returned.
        return getLogs(Log.VERBOSE);
    }

    /**
     * This returns all logs with level higher or equal to the passed in value. The list is always ordered by when the
     * log entries were sorted.
     * @param level
     *            minimum level to be reported.
     * @return The list of any log entries {@code level} or higher.
     */
    public static List<String> getLogs(int level) {
        // Entries are formatted under the lock into a new list, so later logging does not change
        // the result the caller holds.
        synchronized (SYNC) {
            ArrayList<String> result = new ArrayList<>();
            for (LogMessage logMessage : LOGS) {
                if (logMessage.level >= level) {
                    result.add(logMessage.toString());
                }
            }
            return result;
        }
    }

    /**
     * Logs the specified information message with the specified tag.
     *
     * @param tag
     *            The tag identifying the source of a log entry
     * @param message
     *            The message to put in the log
     */
    public static void i(final String tag, final String message) {
        log(Log.INFO, tag, message, null);
    }

    /**
     * Logs all the specified information like the tag, message, and error.
     *
     * @param priority
     *            The log level
     * @param tag
     *            The tag identifying the source of the log entry
     * @param message
     *            The message to put in the log
     * @param throwable
     *            The exception to put in the log
     */
    private static void log(final int priority, final String tag, final String message, final Throwable throwable) {
        // A null tag or message is dropped entirely: not sent to logcat, not stored and not sent
        // to handlers.
        if (message == null || tag == null) {
            return;
        }
        LogMessage logMessage = new LogMessage(tag, message, priority, throwable);
        // Logcat output happens outside the lock, so slow console writes do not block other
        // threads.
        if (logADB) {
            switch (logMessage.level) {
            case Log.VERBOSE:
                Log.v(logMessage.tag, logMessage.toLogcatString(), throwable);
                break;
            case Log.DEBUG:
                Log.d(logMessage.tag, logMessage.toLogcatString(), throwable);
                break;
            case Log.INFO:
                Log.i(logMessage.tag, logMessage.toLogcatString(), throwable);
                break;
            case Log.WARN:
                Log.w(logMessage.tag, logMessage.toLogcatString(), throwable);
                break;
            // ASSERT and any unknown level fall through to Log.e.
            default:
                Log.e(logMessage.tag, logMessage.toLogcatString(), throwable);
            }
        }

        synchronized (SYNC) {
            // The oldest entries are removed before the new one is added. For example, at the
            // default 100, the 101st message evicts the first; after a lower setMaxLogs, the excess
            // goes at the next message.
            while (LOGS.size() >= maxLogs) {
                LOGS.poll();
            }
            LOGS.add(logMessage);

            // Handlers run while SYNC is held, so a slow handler stalls every other logging
            // thread. Each handler's exception is caught so the remaining handlers still run.
            for (LogHandler handler : logHandlers) {
                try {
                    handler.log(priority, tag, message, throwable);
                } catch (Exception e) {
                    if (logADB) {
                        // The failure goes straight to Log rather than through log(). Going
                        // through log() would feed the failure back to the same handlers.
                        Log.e(TAG, String.format("Error submitting log to %1$s.", handler.getClass().getSimpleName()), e);
                    }
                }
            }
        }
    }

    /**
     * This is to be called by a client that wants to receive log messages.
     *
     * @param logHandler
     *            LogHandler that will receive log messages.
     */
    public static void registerLogHandler(LogHandler logHandler) {
        synchronized (SYNC) {
            logHandlers.add(logHandler);
        }
    }

    /**
     * This clears all logs and all log handlers
     */
    public static void resetLogs() {
        // Handlers are cleared along with the history, so clients must register again after a
        // reset.
        synchronized (SYNC) {
            LOGS.clear();
            logHandlers.clear();
        }
    }

    /**
     * This will enable logging to the system log
     *
     * @param logADB
     *            True to enable, false to disable
     */
    public static void setLogADB(boolean logADB) {
        Logger.logADB = logADB;
    }

    /**
     * This sets the maximum number of log entries that this Logger will keep.
     *
     * @param newMaxLogs
     *            Must be > 0
     */
    public static void setMaxLogs(int newMaxLogs) {
        // Values of zero or less are ignored without any error.
        if (newMaxLogs > 0) {
            synchronized (SYNC) {
                Logger.maxLogs = newMaxLogs;
            }
        }
    }

    /**
     * This is to be called by a client that does not want to receive anymore log messages.
     *
     * @param logHandler
     *            LogHandler to be removed.
     */
    public static void unregisterLogHandler(LogHandler logHandler) {
        synchronized (SYNC) {
            logHandlers.remove(logHandler);
        }
    }

    /**
     * Logs the specified verbose message with the specified tag.
     *
     * @param tag
     *            The tag identifying the source of a log entry
     * @param message
     *            The message to put in the log
     */
    public static void v(final String tag, final String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    /**
     * Logs the specified warning message with the specified tag.
     *
     * @param tag
     *            The tag identifying the source of a log entry
     * @param message
     *            The message to put in the log
     */
    public static void w(final String tag, final String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void d(final String tag, final String message, final Throwable throwable) {
        log(Log.DEBUG, tag, message, throwable);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static boolean logADB() {
        return logADB;
    }

    public static void i(final String tag, final String message, final Throwable throwable) {
        log(Log.INFO, tag, message, throwable);
    }

    public static void v(final String tag, final String message, final Throwable throwable) {
        log(Log.VERBOSE, tag, message, throwable);
    }

    public static void w(final String tag, final String message, final Throwable throwable) {
        log(Log.WARN, tag, message, throwable);
    }
}
