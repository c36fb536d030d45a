package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The tenant's client certificate, one per environment and region.
 * <p>
 * A credential is the base64 text of a PKCS#12 keystore with an empty password that holds one
 * private key and its X.509 certificate. It is kept, as that text, under the key
 * {@code PROD_<regionId>} or {@code NON_PROD_<regionId>} in two places: this class's app-private
 * SharedPreferences, and the device-storage map under {@code CERT_SERIAL_NUMBERS_KEY} (a JSON
 * map of those keys to credentials), which is synced with the device-storage service. A lookup
 * takes the device-storage value when there is one, else the private one. The certificate's
 * serial number, in hex, is the device id.
 */
public final class CertUtil {

    private static final String TAG = CertUtil.class.getSimpleName();

    private static final String PREFERENCES_NAME = "com.ixravio.ion.util.CertUtil";
    private static final String CERT_SERIAL_NUMBERS_KEY = "CERT_SERIAL_NUMBERS_KEY";
    private static final char[] KEYSTORE_PASSWORD = new char[0];

    /**
     * Built socket factories and serial numbers, by credential text. Cleared by resetAll.
     */
    private static final Map<String, SSLSocketFactory> socketFactories = new HashMap<>();
    private static final Map<String, String> serialNumbers = new HashMap<>();

    private CertUtil() {
        // static methods only
    }

    /**
     * Checks the credential and keeps it for the environment and region, replacing any earlier
     * one. The device-storage copy is local until the next sync with the service.
     *
     * @throws GeneralSecurityException when the credential is not a PKCS#12 keystore with a key
     */
    public static void saveClientCertificate(String credential, boolean prod, String regionId)
            throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore(credential);
        getCertificate(keyStore);
        String key = getKey(prod, regionId);

        getPreferences().edit().putString(key, credential).commit();

        HashMap<String, String> deviceCertificates = readDeviceCertificates();
        deviceCertificates.put(key, credential);
        DeviceStorageUtil.getInstance().setKeyValue(CERT_SERIAL_NUMBERS_KEY, deviceCertificates, true);
        Logger.d(TAG, "Saved client certificate for " + key);
    }

    /**
     * A socket factory that presents the client certificate, with the platform's trust, or null
     * when there is no certificate for the environment and region.
     */
    public static SSLSocketFactory getSSLSocketFactory(boolean prod, String regionId) {
        String credential = readCertificate(prod, regionId);
        if (credential == null) {
            return null;
        }
        synchronized (socketFactories) {
            SSLSocketFactory factory = socketFactories.get(credential);
            if (factory == null) {
                try {
                    KeyManagerFactory keyManagerFactory =
                            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(loadKeyStore(credential), KEYSTORE_PASSWORD);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
                    factory = sslContext.getSocketFactory();
                    socketFactories.put(credential, factory);
                } catch (GeneralSecurityException e) {
                    Logger.e(TAG, "Could not use the client certificate for " + getKey(prod, regionId), e);
                    return null;
                }
            }
            return factory;
        }
    }

    /**
     * The serial number of the certificate in lower-case hex, or null when there is none.
     */
    public static String getCertificateSerialNumber(boolean prod, String regionId) {
        String credential = readCertificate(prod, regionId);
        if (credential == null) {
            return null;
        }
        synchronized (serialNumbers) {
            String serialNumber = serialNumbers.get(credential);
            if (serialNumber == null) {
                try {
                    serialNumber = getCertificate(loadKeyStore(credential)).getSerialNumber().toString(16);
                    serialNumbers.put(credential, serialNumber);
                } catch (GeneralSecurityException e) {
                    Logger.e(TAG, "Could not read the client certificate for " + getKey(prod, regionId), e);
                }
            }
            return serialNumber;
        }
    }

    public static boolean hasClientCert(boolean prod, String regionId) {
        return readCertificate(prod, regionId) != null;
    }

    public static boolean hasAnyClientCerts() {
        for (Object credential : getPreferences().getAll().values()) {
            if (credential instanceof String && !((String) credential).isEmpty()) {
                return true;
            }
        }
        for (String credential : readDeviceCertificates().values()) {
            if (!NullCheckUtils.isNullOrEmpty(credential)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteClientCertFromDevice(boolean prod, String regionId) {
        String key = getKey(prod, regionId);
        Logger.d(TAG, "Deleting client certificate for " + key);
        getPreferences().edit().remove(key).commit();

        HashMap<String, String> deviceCertificates = readDeviceCertificates();
        if (deviceCertificates.remove(key) != null) {
            DeviceStorageUtil.getInstance().setKeyValue(CERT_SERIAL_NUMBERS_KEY,
                    deviceCertificates.isEmpty() ? null : deviceCertificates, true);
        }
        resetAll();
    }

    public static void deleteAllClientCertsFromDevice() {
        Logger.d(TAG, "Deleting all client certificates");
        getPreferences().edit().clear().commit();
        if (!readDeviceCertificates().isEmpty()) {
            DeviceStorageUtil.getInstance().setKeyValue(CERT_SERIAL_NUMBERS_KEY, null, true);
        }
        resetAll();
    }

    /**
     * Drops the socket factories and serial numbers built so far; the next use reads the stored
     * certificates again. Nothing stored is deleted.
     */
    public static void resetAll() {
        synchronized (socketFactories) {
            socketFactories.clear();
        }
        synchronized (serialNumbers) {
            serialNumbers.clear();
        }
    }

    /**
     * The credential that a device-storage map holds for the environment and region, or null.
     */
    public static String readEncodedCertificateFromDeviceMap(boolean prod, String regionId, DeviceStorageMap deviceMap) {
        HashMap<String, String> certificates = getCertificateMap(deviceMap);
        return certificates.get(getKey(prod, regionId));
    }

    /**
     * A new map with the region's entry ({@code PROD_<id>} or {@code NON_PROD_<id>} to
     * credential), empty when there is no certificate. This is what the region's device storage
     * holds under CERT_SERIAL_NUMBERS_KEY.
     */
    public static HashMap<String, String> getSerialNumbersForRegion(boolean prod, String regionId) {
        HashMap<String, String> regionCertificates = new HashMap<>();
        String credential = readCertificate(prod, regionId);
        if (credential != null) {
            regionCertificates.put(getKey(prod, regionId), credential);
        }
        return regionCertificates;
    }

    /**
     * Keeps a credential read back from the region's device storage. A null or empty one changes
     * nothing (a merge never deletes).
     */
    public static void mergeFromRetrieve(String credential, boolean prod, String regionId) {
        if (NullCheckUtils.isNullOrEmpty(credential)) {
            return;
        }
        String key = getKey(prod, regionId);
        if (!credential.equals(getPreferences().getString(key, null))) {
            Logger.d(TAG, "Merging retrieved client certificate for " + key);
            getPreferences().edit().putString(key, credential).commit();
        }
    }

    /**
     * Copies the privately kept certificates into the device-storage map (local until the next
     * sync), so they reach the device-storage service.
     */
    public static void stageCertificateMigration() {
        HashMap<String, String> deviceCertificates = readDeviceCertificates();
        boolean changed = false;
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            if (entry.getValue() instanceof String && !entry.getValue().equals(deviceCertificates.get(entry.getKey()))) {
                deviceCertificates.put(entry.getKey(), (String) entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            DeviceStorageUtil.getInstance().setKeyValue(CERT_SERIAL_NUMBERS_KEY, deviceCertificates, true);
        }
    }

    /**
     * True when both are empty, or both hold the same certificate (even if the texts differ).
     */
    public static boolean certificatesEqual(String first, String second) {
        boolean firstEmpty = NullCheckUtils.isNullOrEmpty(first);
        boolean secondEmpty = NullCheckUtils.isNullOrEmpty(second);
        if (firstEmpty || secondEmpty) {
            return firstEmpty && secondEmpty;
        }
        if (first.equals(second)) {
            return true;
        }
        try {
            return getCertificate(loadKeyStore(first)).equals(getCertificate(loadKeyStore(second)));
        } catch (GeneralSecurityException e) {
            Logger.w(TAG, "Could not compare client certificates", e);
            return false;
        }
    }

    /**
     * The stored credential: the device-storage one when present, else the private one. A
     * device-storage value that differs from the private one replaces it.
     */
    private static String readCertificate(boolean prod, String regionId) {
        String key = getKey(prod, regionId);
        String privateCredential = getPreferences().getString(key, null);
        String deviceCredential = readDeviceCertificates().get(key);
        if (!NullCheckUtils.isNullOrEmpty(deviceCredential)) {
            if (!deviceCredential.equals(privateCredential)) {
                getPreferences().edit().putString(key, deviceCredential).apply();
            }
            return deviceCredential;
        }
        return NullCheckUtils.isNullOrEmpty(privateCredential) ? null : privateCredential;
    }

    /**
     * The certificates of the current device-storage map (a new map; empty when none).
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, String> readDeviceCertificates() {
        HashMap<String, String> certificates = (HashMap<String, String>) DeviceStorageUtil.getInstance()
                .getKeyValue(CERT_SERIAL_NUMBERS_KEY, getMapType());
        return certificates == null ? new HashMap<String, String>() : certificates;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> getCertificateMap(DeviceStorageMap deviceMap) {
        HashMap<String, String> certificates = (HashMap<String, String>) DeviceStorageUtil.getInstance()
                .getKeyValueFromDeviceMap(CERT_SERIAL_NUMBERS_KEY, getMapType(), deviceMap);
        return certificates == null ? new HashMap<String, String>() : certificates;
    }

    private static Type getMapType() {
        return new TypeToken<HashMap<String, String>>() {
        }.getType();
    }

    private static String getKey(boolean prod, String regionId) {
        return (prod ? "PROD_" : "NON_PROD_") + regionId;
    }

    private static SharedPreferences getPreferences() {
        return IonApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static KeyStore loadKeyStore(String credential) throws GeneralSecurityException {
        if (NullCheckUtils.isNullOrEmpty(credential)) {
            throw new KeyStoreException("No client credential");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.decode(credential, Base64.DEFAULT)), KEYSTORE_PASSWORD);
            return keyStore;
        } catch (IOException | IllegalArgumentException e) {
            throw new KeyStoreException("Client credential is not a PKCS#12 keystore", e);
        }
    }

    /**
     * The certificate of the keystore's private key entry.
     */
    private static X509Certificate getCertificate(KeyStore keyStore) throws GeneralSecurityException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    return (X509Certificate) certificate;
                }
            }
        }
        throw new KeyStoreException("Client credential holds no private key with an X.509 certificate");
    }
}
