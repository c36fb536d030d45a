package com.ixravio.ion.security;

import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The local cache file of the {@link DeviceStorageMap}. The map holds the tenant store and the
 * client credentials, so the file is kept in the app's private files directory and encrypted
 * with the application's {@link IonApplication#getEncryption()}, like the session store.
 */
public final class DeviceStorageFileUtil {

    private static final String TAG = DeviceStorageFileUtil.class.getSimpleName();

    /** Name of the cache file in the app's files directory. */
    private static final String DEVICE_STORAGE_FILE = "device_storage.map";

    private DeviceStorageFileUtil() {
        // static utility
    }

    /**
     * Writes the map to the cache file. A null map deletes the file.
     */
    public static synchronized void writeDeviceStorageFile(DeviceStorageMap map) {
        AtomicFile file = getFile();
        if (map == null) {
            Logger.d(TAG, "No device storage map to write, deleting file");
            file.delete();
            return;
        }
        FileOutputStream out = null;
        try {
            String json = new Gson().toJson(map);
            byte[] encrypted = IonApplication.getInstance().getEncryption().encrypt(json.getBytes(Charsets.UTF_8));
            out = file.startWrite();
            out.write(encrypted);
            file.finishWrite(out);
        } catch (IOException | EncryptionException e) {
            if (out != null) {
                file.failWrite(out);
            }
            Logger.e(TAG, "Failed to write the device storage file", e);
        }
    }

    /**
     * @return the map read from the cache file, or null when there is no file or it cannot be
     * read.
     */
    public static synchronized DeviceStorageMap readDeviceStorageFile() {
        AtomicFile file = getFile();
        if (!file.getBaseFile().exists()) {
            Logger.d(TAG, "No device storage file");
            return null;
        }
        try {
            byte[] json = IonApplication.getInstance().getEncryption().decrypt(file.readFully());
            return new Gson().fromJson(new String(json, Charsets.UTF_8), DeviceStorageMap.class);
        } catch (IOException | EncryptionException | JsonSyntaxException e) {
            Logger.e(TAG, "Failed to read the device storage file", e);
            return null;
        }
    }

    private static AtomicFile getFile() {
        return new AtomicFile(new File(IonApplication.getInstance().getFilesDir(), DEVICE_STORAGE_FILE));
    }
}
