package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixravio.ion.log.Logger;

import java.security.SecureRandom;

/**
 * Per-install secrets for {@link Encryption}. Each named secret is made once from SecureRandom and
 * kept in app-private SharedPreferences, so it stays the same until the app data is cleared.
 */
public final class EncryptionHelper {

    private static final String TAG = EncryptionHelper.class.getSimpleName();

    private static final String PREFERENCES_NAME = "com.ixravio.ion.util.EncryptionHelper";
    private static final String SALT_PREFIX = "salt.";
    private static final String STRING_PREFIX = "string.";

    /**
     * 8 bytes, the salt length of the RNCryptor format.
     */
    private static final int SALT_LENGTH = 8;
    private static final int SECURE_STRING_LENGTH = 32;

    private EncryptionHelper() {
        // static methods only
    }

    public static byte[] getSalt(String name, Context context) {
        return Base64.decode(getOrCreate(SALT_PREFIX + name, SALT_LENGTH, context), Base64.NO_WRAP);
    }

    public static String getSecureString(String name, Context context) {
        return getOrCreate(STRING_PREFIX + name, SECURE_STRING_LENGTH, context);
    }

    private static synchronized String getOrCreate(String key, int length, Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            Logger.d(TAG, "Creating secret " + key);
            byte[] bytes = new byte[length];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // written at once, so a second reader never makes a different secret
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}
