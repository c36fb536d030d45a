package com.ixravio.ion.util;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import javax.crypto.SecretKey;

/**
 * Password-based encryption of small blobs (the stored session). Two AES-256 keys are derived
 * once with PBKDF2 from the password: one with the salt for the cipher, one with the HMAC salt for
 * the HMAC. The output is the RNCryptor v3 key-based format (AES-256-CBC plus HMAC-SHA256).
 */
public class Encryption {

    private final AES256JNCryptor cryptor = new AES256JNCryptor();
    private final SecretKey encryptionKey;
    private final SecretKey hmacKey;

    public Encryption(byte[] salt, byte[] hmacSalt, char[] password) throws EncryptionException {
        try {
            encryptionKey = cryptor.keyForPassword(password, salt);
            hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to derive the encryption keys", e);
        }
    }

    public byte[] encrypt(byte[] data) throws EncryptionException {
        try {
            return cryptor.encryptData(data, encryptionKey, hmacKey);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to encrypt data", e);
        }
    }

    /**
     * Fails with an EncryptionException when the data was changed or was encrypted with other keys.
     */
    public byte[] decrypt(byte[] data) throws EncryptionException {
        try {
            return cryptor.decryptData(data, encryptionKey, hmacKey);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to decrypt data", e);
        }
    }
}
