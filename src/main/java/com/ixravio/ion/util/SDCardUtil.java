package com.ixravio.ion.util;

import android.os.Environment;

import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

/**
 * The directory on shared external storage that Ixravio apps on the device share (used up to
 * API 29).
 */
public final class SDCardUtil {

    private static final String IXRAVIO_DIRECTORY = "Ixravio";

    private SDCardUtil() {
        // static methods only
    }

    /**
     * {@code <external storage>/Ixravio}. It may not exist yet.
     */
    @SuppressWarnings("deprecation")
    public static File getIxravioDirectory() {
        return new File(Environment.getExternalStorageDirectory(), IXRAVIO_DIRECTORY);
    }

    /**
     * @param msgResId string resource used as the exception message
     * @throws IOException when external storage is not mounted for reading and writing
     */
    public static void checkSDCardMounted(int msgResId) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(IonApplication.getInstance().getString(msgResId));
        }
    }
}
