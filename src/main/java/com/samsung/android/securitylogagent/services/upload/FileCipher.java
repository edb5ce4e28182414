/*
 * Keeps one persistent AES key for the app and uses it to encrypt and decrypt whole files with
 * AES-GCM. It also builds a timestamped signature string for a piece of data. The constructor
 * loads the key first: from the SecureStorage class when the device supports it, otherwise from a
 * KeyStore saved as keystore.dat in the app's files directory, and it creates and saves a new
 * 256-bit key when none is found. cipherFile uses that key, but sign does not: sign hashes the
 * device flag, prefix, suffix and current time into its own key material, picks one of four
 * transformations and encrypts a digest of the data. The KeyStore helpers share the keyStore and
 * keyStoreFile fields, which only the fallback path sets.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.securitylogagent.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCipher {

    /**
     * Used to find the app's files directory for keystore.dat and to read the device flag in sign.
     */
    private final Context context;
    /**
     * AES key built from the bytes loadOrCreateKey returns; only cipherFile uses it, since sign
     * derives fresh key material on every call.
     */
    private Key secretKey;
    /**
     * Maps the 0 to 3 index from hashIndex to a transformation name; the keys are Byte, so a
     * lookup must pass a byte, because an Integer key would never match.
     */
    private final Map<Byte, String> cipherNames;
    /**
     * Set only when SecureStorage is unsupported; saveKeyStore, loadKeyStore, getSecretKey and
     * storeKey all rely on these two fields being set by that branch.
     */
    private File keyStoreFile;
    private KeyStore keyStore;

    public FileCipher(Context context) {
        this.context = context;
        // Key loading runs before the map is built; a failure inside it is logged there and comes
        // back as null bytes rather than as an exception from loadOrCreateKey.
        byte[] encodedKey = loadOrCreateKey();
        secretKey = new SecretKeySpec(encodedKey,  "AES");
        Log.d("SecurityLogAgent", "FileCipher : Key loaded. ");
        Map<Byte, String> names = new HashMap<>();
        names.put((byte) 0, "AES/CBC/PKCS5Padding");
        names.put((byte) 1, "AES/ECB/PKCS5Padding");
        names.put((byte) 2, "DESede/CBC/PKCS5Padding");
        names.put((byte) 3, "DESede/ECB/PKCS5Padding");
        cipherNames = Collections.unmodifiableMap(names);
    }

    /**
     * Adds the two hash codes with int wraparound and takes the remainder by 4, which Java returns
     * in -3 to 3 with the sign of the sum; a negative result is flipped, so the index is always 0
     * to 3. Example: "a" and "b" hash to 97 and 98, which sum to 195, and 195 % 4 = 3, selecting
     * DESede/ECB/PKCS5Padding; a sum of -7 gives -3, which is returned as 3.
     */
    private byte hashIndex(String first, String second) {
        byte index =  (byte) ((first.hashCode() + second.hashCode()) % 4);
        if (index < 0) {
            return (byte) (index * -1);
        }
        return index;
    }

    /**
     * Encrypts plainBytes with a key and IV cut from keyMaterial, which must hold at least 24
     * bytes (sign passes a 32-byte SHA-256 digest). Returns the ciphertext as unwrapped Base64, or
     * null after logging any of the caught crypto exceptions.
     */
    private String encrypt(byte[] plainBytes, String transformation,
                           byte[] keyMaterial){
        SecretKeySpec keySpec;
        IvParameterSpec ivSpec;
        // For AES, bytes 5 to 20 form the 128-bit key and bytes 0 to 15 form the IV; the offset of
        // 5 plus the length of 16 needs at least 21 bytes of material.
        if (transformation.startsWith("AES")) {
            keySpec = new SecretKeySpec(ByteBuffer
                    .allocate(16).put(keyMaterial, 5, 16).array(), "AES");
            ivSpec = new IvParameterSpec(ByteBuffer
                    .allocate(16).put(keyMaterial, 0, 16).array());
        }

        else {
            // Every other name is treated as DESede: bytes 0 to 23 form the 24-byte key and bytes
            // 0 to 7 form the 8-byte IV, matching its block size.
            keySpec = new SecretKeySpec(ByteBuffer
                    .allocate(24).put(keyMaterial, 0, 24).array(), "DESede");
            ivSpec = new IvParameterSpec(ByteBuffer.allocate(8)
                    .put(keyMaterial, 0, 8).array());
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // Only CBC transformations are given the IV; ECB ones are initialised with the key
            // alone.
            if (transformation.contains("CBC")) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            }
            // With PKCS5 padding, the 32-byte digest from sign grows to 48 bytes under AES and to
            // 40 under DESede, which Base64 renders as 64 and 56 characters.
            byte[] cipherText = cipher.doFinal(plainBytes);
            return new String(Base64.encode(cipherText, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchAlgorithmException = " + e.getMessage());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchPaddingException = " + e.getMessage());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchPaddingException = " + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : InvalidAlgorithmParameterException = " + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : IllegalBlockSizeException = " + e.getMessage());
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : BadPaddingException = " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the raw bytes of the stored AES key, or null when every path fails. It is
     * synchronized so that the load-or-create steps and their writes to keyStore and keyStoreFile
     * do not interleave with the other synchronized key methods.
     */
    private synchronized byte[] loadOrCreateKey(){
        byte[] encodedKey = null;
        Log.d("SecurityLogAgent", "FileCipher : getKey Called ");
        SecretKey secretKey;
        if (com.sec.android.securestorage.SecureStorage.isSupported()) {
            Log.d("SecurityLogAgent", "FileCipher : Secure Storage Supported ");
            com.sec.android.securestorage.SecureStorage storage = new com.sec.android.securestorage.SecureStorage();
            try {
                // The key is kept under the alias tyrfinger; a load failure of any kind leads to
                // generating a new key in the catch below.
                encodedKey = storage.load("tyrfinger");
                Log.d("SecurityLogAgent", "FileCipher : Got the key bytes ");
            } catch (com.sec.android.securestorage.SecureStorageException e) {
                e.printStackTrace();
                Log.d("SecurityLogAgent", "FileCipher : SecureStorageException = " + e.getMessage());
                // Generate new Key and save it to SecureStorage
                Log.d("SecurityLogAgent", "FileCipher : Generating Key using SecureRandom. ");
                secretKey = generateSecretKey();
                if(null != secretKey) {
                    encodedKey = secretKey.getEncoded();
                }
            }
            // The bytes are written back whether they were loaded or just generated, so a new key
            // persists for the next start; a failed save is only logged, and the key is still
            // returned.
            try {
                Log.d("SecurityLogAgent", "FileCipher : Saving Key to SecureStorage.  ");
                    storage.save("tyrfinger", encodedKey);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SecurityLogAgent", "FileCipher : Exception = " + e.getMessage());
            }
        } else {
            Log.d("SecurityLogAgent", "FileCipher : Secure Storage not supported ");
            Log.d("SecurityLogAgent", "FileCipher : saves and retrieves key from Java KeyStore. ");
            // Fallback path: the whole KeyStore is serialized to keystore.dat in the app's private
            // files directory.
            keyStoreFile = new File(context.getFilesDir(), "keystore.dat");
            try {
                keyStoreFile.createNewFile(); // will not create a new one if already present
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Initialize an empty key store (no secret key set yet).
                keyStore.load(null, null);
                // A zero-length file means nothing has been written yet, so a new key is stored
                // first; storeKey also writes the store to disk, which gives loadKeyStore below a
                // file it can read.
                if (keyStoreFile.length() == 0) {
                    Log.d("SecurityLogAgent", "FileCipher : Key is null . so generating Key by using SecureRandom. ");
                    storeKey("AES-256", generateSecretKey());
                    Log.d("SecurityLogAgent", "FileCipher : Saved Key to KeyStore. ");
                }

                // Loading from the file replaces the in-memory store, so the key read next is
                // whatever was persisted.
                loadKeyStore();
                Log.d("SecurityLogAgent", "FileCipher : loaded key from KeyStore .  ");
                secretKey = getSecretKey("AES-256");
                // Null means the file held no AES-256 entry; a fresh key is then stored, saved and
                // read back in the same way.
                if (secretKey == null) {
                    Log.d("SecurityLogAgent", "FileCipher :  key is null. regenerate Key ");
                    //regenerate the key
                    storeKey("AES-256",
                            generateSecretKey());
                    Log.d("SecurityLogAgent", "FileCipher :  Saved Key to KeyStore. ");
                    loadKeyStore();
                    Log.d("SecurityLogAgent", "FileCipher : loaded key from KeyStore .  ");
                    secretKey = getSecretKey("AES-256");
                }
                // If the second read is still null, this line throws a NullPointerException; the
                // catch below absorbs it and encodedKey stays null.
                encodedKey = secretKey.getEncoded();

            } catch(Exception e) {
                e.printStackTrace();
                Log.d("SecurityLogAgent", "FileCipher : Exception :  " + e.getMessage());
            }
        }
        return encodedKey;
    }

    /**
     * Creates a 256-bit AES key seeded from a new SecureRandom; returns null after logging when
     * the AES generator cannot be obtained.
     */
    private SecretKey generateSecretKey(){
        SecureRandom secureRandom;
        SecretKey key = null;
        try {
            secureRandom = new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            if (null == keyGenerator) {
                Log.d("SecurityLogAgent", "FileCipher : secureRandom is null");
            } else {
                keyGenerator.init(256, secureRandom);
                key =  keyGenerator.generateKey();
            }
            if(null == key) {
                Log.d("SecurityLogAgent", "FileCipher : Key is null");
            }
            Log.d("SecurityLogAgent", "FileCipher : Key Generated ");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchAlgorithmException = " + e.getMessage());
        }

        return key;
    }

    /**
     * Overwrites keystore.dat with the full in-memory store and no store password; the stream is
     * closed in finally even when store throws, and the exception still reaches storeKey.
     */
    private void saveKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(outputStream, null);
        } finally
        {
            if (null != outputStream)
                outputStream.close();
        }
    }

    /**
     * Replaces the contents of keyStore with what is read from keystore.dat, again with no
     * password.
     */
    private void loadKeyStore() throws IOException, NoSuchAlgorithmException, CertificateException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(keyStoreFile);
            keyStore.load(inputStream, null);
        } finally
        {
            if (null != inputStream)
                inputStream.close();
        }
    }

    /**
     * Builds a signature string for data from the current time, the device flag, prefix and
     * suffix; returns null when encrypt fails, and throws only if SHA-256 is unavailable.
     */
    public String sign(String data, String prefix,
                       String suffix) throws NoSuchAlgorithmException  {
        String signed = null;
        byte flag = DeviceInfo.getDeviceIdFlag(context);
        long timestamp = System.currentTimeMillis();
        byte[] prefixBytes = prefix.getBytes();
        byte[] suffixBytes = suffix.getBytes();
        ByteBuffer buffer;

        // The extra 9 bytes hold the one-byte flag and the eight-byte timestamp. Example: prefix
        // "ab" and suffix "cd" give a 13-byte buffer holding the flag, then a, b, c, d, then the
        // big-endian time. getBytes uses the platform default charset, so non-ASCII text can take
        // several bytes per character.
        buffer = ByteBuffer.allocate(prefixBytes.length + suffixBytes.length + 9);
        buffer.put(flag);
        buffer.put(prefixBytes);
        buffer.put(suffixBytes);
        buffer.putLong(timestamp);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(buffer.array());
        // digest() resets the MessageDigest, so the second digest covers only the data bytes.
        byte[] keyMaterial = digest.digest();
        digest.update(data.getBytes());
        byte[] dataDigest = digest.digest();
        // The time is not part of the index, so the same prefix and suffix always select the same
        // transformation.
        byte cipherIndex = hashIndex(suffix, prefix);
        String transformation = cipherNames.get(cipherIndex);
        // The timestamp is XORed with a fixed constant and written as lowercase hex without
        // leading zeros, so its length can vary up to 16 characters.
        String hexTime = Long.toHexString(timestamp ^ 0xFBEF10298F2D223AL);
        String encrypted = encrypt(dataDigest, transformation, keyMaterial);
        if (encrypted != null) {
            // The flag, as at least two decimal digits, and the masked time are inserted after the
            // first five Base64 characters. Example: with encrypted "ABCDEFG", flag 3 and hexTime
            // "9c1f", the result is "ABCDE039c1fFG". The 56 or 64 characters from encrypt always
            // cover the substring(0, 5).
            signed = String.format("%s%02d%s%s", encrypted.substring(0, 5), flag, hexTime, encrypted.substring(5));
        }
        Log.d("SecurityLogAgent", "FileCipher : signed data = " + signed);
        return signed;
    }

    /**
     * Reads the entry under alias with no password and casts it to SecretKey. KeyStore.getKey
     * gives null for an absent alias, which loadOrCreateKey relies on; any failure, including a
     * failed cast, is rethrown as KeyStoreException.
     */
    public synchronized SecretKey getSecretKey(String alias) throws KeyStoreException {
        try
        {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        catch (Exception e){
            throw new KeyStoreException(e.toString());
        }
    }

    /**
     * Encrypts oldFile into newFile when mode is Cipher.ENCRYPT_MODE and decrypts otherwise, using
     * secretKey with AES-GCM and a 128-bit tag; every failure is logged and swallowed. The
     * encrypted layout is a 12-byte IV, then the ciphertext, then a 16-byte tag: a 100-byte file
     * becomes 128 bytes, and decrypting it reads the IV and passes the remaining 116 bytes to
     * doFinal to get the 100 back.
     */
    public void cipherFile(int mode, File oldFile, File newFile) {
	    FileInputStream fileInputStream = null;
	    FileOutputStream fileOutputStream = null;
        Log.d("SecurityLogAgent", "FileCipher : File ciphering ");
        Log.d("SecurityLogAgent", "FileCipher : Source file name = " + oldFile.getName() + " source file size " + oldFile.length());
		try {
            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
            fileInputStream = new FileInputStream(oldFile);
            // Every file is encrypted under a fresh random IV, which is written ahead of its
            // ciphertext and read back from there.
            byte[] iv = new byte[12];
            if (mode == Cipher.ENCRYPT_MODE)
                new SecureRandom().nextBytes(iv);
            else
                fileInputStream.read(iv);
            aesCipher.init(mode, secretKey, new GCMParameterSpec(128, iv));
            // available() sizes the buffer to the rest of the file after any IV; the whole file is
            // held in memory and ciphered in one doFinal call.
            byte[] inputBytes = new byte[fileInputStream.available()];
            if (0 > fileInputStream.read(inputBytes)) {
                // end of stream: nothing to cipher
            } else {
                // On decryption, a wrong key, a wrong IV or altered bytes fail the tag check with
                // AEADBadTagException, which is a BadPaddingException and is caught below; newFile
                // is opened only after doFinal succeeds, so it is then left untouched.
                byte[] outputBytes = aesCipher.doFinal(inputBytes);
                // Passing false truncates any existing newFile instead of appending to it.
                fileOutputStream = new FileOutputStream(newFile, false);
                if (mode == Cipher.ENCRYPT_MODE)
                    fileOutputStream.write(iv);
                fileOutputStream.write(outputBytes);
                Log.d("SecurityLogAgent", "FileCipher : Destination file name = " + newFile.getName() + " dest file Size " + newFile.length());
                Log.d("SecurityLogAgent", "FileCipher : File ciphered successful ");
            }
		} catch (NoSuchAlgorithmException e) { 
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchAlgorithmException = " + e.getMessage());
		} catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : NoSuchPaddingException = " + e.getMessage());
		} catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : InvalidKeyException = " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : InvalidAlgorithmParameterException = " + e.getMessage());
		} catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : FileNotFoundException = " + e.getMessage());
		} catch (IOException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : IOException = " + e.getMessage());
		} catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : IllegalBlockSizeException = " + e.getMessage());
		} catch (BadPaddingException e) {
            e.printStackTrace();
            Log.d("SecurityLogAgent", "FileCipher : BadPaddingException = " + e.getMessage());
		} finally {
			// Each stream is closed in its own try, so a failed close of the input still lets the
			// output be flushed and closed.
			if (fileInputStream != null) {
				try {
                    fileInputStream.close();
				} catch (IOException e) {
                    e.printStackTrace();
                    Log.d("SecurityLogAgent", "FileCipher IOException : " + e.getMessage());
				}
			}
			if (fileOutputStream != null) {
				try {
                    fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
                    e.printStackTrace();
                    Log.d("SecurityLogAgent", "FileCipher : IOException = " + e.getMessage());
				}
			}
		}
	}

    /**
     * Puts key under alias with no protection parameter, replacing any entry already there, then
     * writes the whole store to keystore.dat; a save failure is rethrown as KeyStoreException, so
     * callers see a single exception type.
     */
    public synchronized void storeKey(String alias,
                                      SecretKey key) throws KeyStoreException {
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), null);
        try {
            saveKeyStore();
        } catch (Exception e){
            throw new KeyStoreException(e.toString());
         }
    }
}
