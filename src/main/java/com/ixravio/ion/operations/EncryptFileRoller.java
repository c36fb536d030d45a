/*
 * Writes data into a series of files, each encrypted with AES-256 through a JNCryptor output
 * stream under a new random password. That password is RSA-encrypted with the given public key and
 * stored next to the data file, under the same name plus ".pw". The first write opens a file pair,
 * and later writes start a new pair when the next chunk would push bytesWritten past maxBytes.
 * doFinal closes the open stream. getEncryptedFilePairs lists the pairs on disk and skips the one
 * still open unless asked for all.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;

import app.text.TextHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Place encrypted crap in files
 *
 */
@SuppressWarnings("nullness")
public class EncryptFileRoller {
	private static final String TAG = EncryptFileRoller.class.getSimpleName();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String RSA_ALGORITHM = 
		"RSA/NONE/OAEPWithMD5AndMGF1Padding";
	
	private long bytesWritten;
	private String currentPasswordPath;
	private AES256JNCryptorOutputStream crypt;
	
	private final String path;
	private final long maxBytes;
	private final PublicKey publicKey;
	
	public EncryptFileRoller(String path, long maxBytes, PublicKey publicKey) {
		this.path = path;
		this.maxBytes = maxBytes;
		this.publicKey = publicKey;
	}
	
	@SuppressLint("TrulyRandom")
	private static byte[] encrypt(
			String plaintextPassword, 
			PublicKey key) 
					throws EncryptRollerException {
		try {
			// The password is short enough for RSA-OAEP: 130 random bits written in base 32 give
			// at most 26 characters, so at most 26 UTF-8 bytes.
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		    cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(
					plaintextPassword.getBytes(StandardCharsets.UTF_8));
		} catch(Exception e) {
			throw new EncryptRollerException("Failed to encrypt password", e);
		}
	}
	
	private void initFilePair() throws EncryptRollerException {
		OutputStream fileStream = null;
		try {
			
			// Millisecond precision gives each pair its own name, for example path "logs/err"
			// becomes "logs/err-" followed by 15 digits.
			String timeStamp = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US)
    			.format(new Date());
			String newFilePath = this.path + '-' + timeStamp;
			
			File newLogFile = new File(newFilePath);
			File parentDir = newLogFile.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
			    boolean mkdirs = parentDir.mkdirs();
			    if (!mkdirs) {
			    	throw new EncryptRollerException(
			    			"Unable to create parent directory for encrypted files");
			    }
			} 
			fileStream = new BufferedOutputStream(
					new FileOutputStream(newLogFile));
			
			//Set up the crypt password and store it
			BigInteger bigInt = new BigInteger(130, RANDOM);
			// The password lives only as a local string; after this call it survives only as the
			// RSA-encrypted ".pw" file.
			String pw = bigInt.toString(32);
			
			// The password file is written before the crypt stream exists, so if saving fails, the
			// catch closes the raw file stream and crypt is not replaced.
			savePassword(pw, this.publicKey, newFilePath);
			
			//Set up the crypt stream
			this.crypt = new AES256JNCryptorOutputStream(fileStream, pw.toCharArray());
			return;
		} catch (CryptorException|IOException|EncryptRollerException e) {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch(Exception closeMeIfYouCan) {
					throw new EncryptRollerException("Failed to close out stream", e);
				}
			}
			throw new EncryptRollerException("Failed setup encryption", e);
		} 
	}
	
	private void savePassword(
			String password, 
			PublicKey publickey, 
			String filePath) throws IOException, EncryptRollerException {
		byte[] encryptedPassword = encrypt(password, publickey);
		// The recorded path lets getEncryptedFilePairs leave out the pair that is still being
		// written.
		this.currentPasswordPath = TextHelper.concatPair(filePath, ".pw");
	
		File passwordFile = new File(this.currentPasswordPath);
		FileUtils.writeByteArrayToFile(passwordFile, encryptedPassword);
	}
	
	public void doFinal() throws EncryptRollerException {
		if (this.crypt == null) {
			return; //No encryption stream for whatever reason
		}
    	
    	try {
			// A count of zero makes the next write open a fresh file pair.
			this.bytesWritten = 0;
	    	this.crypt.close();
	    	// Clearing this lets getEncryptedFilePairs return the pair that was just closed.
	    	this.currentPasswordPath = null;
		} catch (IOException e) {
			throw new EncryptRollerException("Failed to close encryption stream", e);
		}
	}
	
	/**
	 * Scans the directory of path for names ending in ".pw" and pairs each .pw path with its data
	 * file path. Unless getAll is set, the pair still being written is left out. Returns an empty
	 * list if path has no parent or the directory cannot be listed.
	 */
	public List<Pair<String,String>> getEncryptedFilePairs(boolean getAll) {
		//Local dir
		ArrayList<Pair<String,String>> errLogs = new ArrayList<Pair<String,String>>();
		File defaultErrorLogFile = new File(this.path);
		String logFileDirPath = defaultErrorLogFile.getParent();
		if (logFileDirPath != null) {
			File logFileDir = new File(logFileDirPath);
			File[] logFiles = logFileDir.listFiles();
			if (logFiles != null) {
				for (File f : logFiles) {
					String name = f.getName();
					if (name.endsWith(".pw")) {
						if (getAll || this.currentPasswordPath == null
								|| !(name.equals(new File(this.currentPasswordPath).getName()))) {
							String full = f.getAbsolutePath();
							// The data file path is the ".pw" path without its suffix, for example
							// "/d/err-X.pw" becomes "/d/err-X".
							String prefix = full.substring(0, full.length() - ".pw".length());
							errLogs.add(Pair.of(full, prefix));
						}
					}
				}
			}
		}
		
		return errLogs;
	}
	
	public void write(String msg) throws EncryptRollerException {
		this.write(msg.getBytes(StandardCharsets.UTF_8));
	}
	
    public void write(byte[] bytes) 
    		throws EncryptRollerException {
    	// A count of zero means no pair has received data yet, so a new pair is opened before
    	// writing.
    	if (this.bytesWritten == 0) {
    		//Fresh stream and FILE; a stream whose first write failed is closed first
    		this.doFinal();
			this.initFilePair();
    	} else if (this.maxBytes < this.bytesWritten + bytes.length) {
    		//Start a new FILE and new stream
    		this.doFinal();
    		// With maxBytes 100, 90 bytes written and a 20-byte chunk, 110 exceeds 100, so the
    		// stream rolls. A chunk larger than maxBytes still goes whole into the new file.
    		this.initFilePair();
    	}
    	
    	try {
			this.crypt.write(bytes);
			// The count grows only after a successful write. If the first write fails, it stays
			// zero, and the next call closes that stream and opens a new pair.
			this.bytesWritten += bytes.length;
		} catch (IOException e) {
			throw new EncryptRollerException("Failed to write bytes", e);
		}
    }
}
