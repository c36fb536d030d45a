package com.ixravio.ion.security;

import app.security.listeners.ResumeOnClickListener;

import com.ixravio.ion.log.Logger;

/**
 * Contains info for the system message to display
 */
public class SystemMessage {
    private static final String TAG = SystemMessage.class.getSimpleName();
    /**
     * One pending message for the whole process. A non-null systemMessage is what marks it
     * pending; title and label may stay null.
     */
    public static String systemTitle = null;
    public static String systemOkLabel = null;
    public static String systemMessage = null;

    /**
     * Configure system message
     *
     * @param title   The message title
     * @param message The message alert
     * @param okLabel The dialog ok label
     */
    public static synchronized void configureSystemMessage(final String title, final String message,
                                                           final String okLabel) {
        // A later call overwrites one not yet shown. Only the latest is kept.
        systemTitle = title;
        systemMessage = message;
        systemOkLabel = okLabel;
    }

    /**
     * Display the system message if any is configured, and reset the state
     *
     * @param activity Related activity
     * @return true if the system message was dispalyed, false otherwise.
     */
    public static synchronized boolean displaySystemMessage(final IonActivity activity) {
        Logger.i(TAG, systemMessage);
        if (systemMessage != null) {
            final ResumeOnClickListener listener = new ResumeOnClickListener(activity);
            activity.getDialogs().showError(systemTitle, systemMessage, systemOkLabel, listener, null, null, null,
                    null, null);
            // Cleared inside the lock after showing, so each configured message is shown once even
            // if several activities call this.
            systemTitle = systemOkLabel = systemMessage = null;
            return true;
        } else {
            return false;
        }
    }
}
