package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility methods for interacting with persisted session information and stored token(s) (e.g.
 * authorization code, access token, etc.).  These "background" methods primarily apply to token
 * management and the session-level interactions around storing those tokens.
 */
public final class IonSessionUtils {
    
    private static final String LOGGING_OUT_TOKEN_KEY =
            IonSessionUtils.class.getName() + ".LOGGING_OUT_TOKEN_KEY";
    /** Debugging; logging tag. */
    private static final String TAG = "IonSessionUtils";
    /** Constant for the name of the session file on the file system. */
    private static final String SESSION_STORE_FILE = "session.store";
    
    /** This is just a static utility class. */
    private IonSessionUtils() {
        // Nothing to do here.
    }
    
    /**
     * Delete the stored session information and clear the in-memory session.
     *
     * @param context The context required to removed the store-related information.
     */
    public static void clear(final Context context) {
        // The file is deleted before the in-memory session is cleared.
        updateStoredSessionInfo(context, null);
        SessionStore.getInstance().clearSession();
    }

    public static String getLoggingOutToken() {
        return (String) SessionStore.getInstance().get(LOGGING_OUT_TOKEN_KEY);
    }
    
    /**
     * Get the actual store information.
     *
     * @param context The context necessary for retrieving the session data.
     *
     * @return The session information or null if none is available.
     */
    public static synchronized byte[] getStoredSessionInfo(final Context context) {
        Logger.d(TAG, "getStoredSessionInfo");
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), SESSION_STORE_FILE));
        byte[] session = null;
        if (file.getBaseFile().exists()) {
            try {
                // A read failure is logged and returns null, the same as when no file exists.
                session = file.readFully();
            } catch (IOException e) {
                Logger.w(TAG, "Failed to read stored session info from disk", e);
            }
        } else {
            Logger.d(TAG, "The session file was empty");
        }
        return session;
    }

    public static <T> T getValue(String key) {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) SessionStore.getInstance().get(key);
    }

    public static boolean isLoggingOut() {
        // Logging out means only that a token is present; setLoggingOutToken(null) ends that
        // state.
        return getLoggingOutToken() != null;
    }

    public static void setLoggingOutToken(String loggingOutToken) {
        SessionStore.getInstance().put(LOGGING_OUT_TOKEN_KEY, loggingOutToken);
    }

    /**
     * Update the session store information for the current device with the provided information.
     *
     * @param context The context necessary for storing the session information.
     * @param session The session item that is to be stored.
     */
    public static synchronized void updateStoredSessionInfo(final Context context,
                                                            final byte[] session) {
        Logger.d(TAG, "updateStoredSessionInfo");
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), SESSION_STORE_FILE));
        // Null or zero-length input deletes the file instead of writing an empty one, so
        // getStoredSessionInfo returns null afterwards.
        if (session == null || session.length == 0) {
            Logger.d(TAG, "Given an empty session to write, deleting file");
            file.delete();
        } else {
            FileOutputStream fileOutputStream = null;
            try {
                // AtomicFile writes to the base file while keeping a backup. failWrite restores
                // the previous contents, and the error is logged rather than thrown to the caller.
                fileOutputStream = file.startWrite();
                fileOutputStream.write(session);
                file.finishWrite(fileOutputStream);
            } catch (IOException e) {
                file.failWrite(fileOutputStream);
                Logger.e(TAG, "Failed to update the session store info.", e);
            }
        }
    }
}
