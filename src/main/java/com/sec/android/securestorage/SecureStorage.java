package com.sec.android.securestorage;

/**
 * Implementation of functionality to save/load any data to/from secure storage.
 */
public class SecureStorage {
    
    private void failIf(boolean flag, String error) throws SecureStorageException  {
        if (flag) {
            throw new SecureStorageException(error);
        }
    }

    /**
     * Singleton native secure storage interface.
     */
    private static SecureStorageJNI jni = SecureStorageJNI.getInstance();
    
    public static boolean isSupported() {
        return jni.isSupported();
    }

    /**
     * Check for correct input data name.
     * @param name is unique input data name which is being check
     */
    private void checkName(String name) throws SecureStorageException {
        // Only null is rejected; an empty name goes through to the native call.
        if (name == null) {
            throw new SecureStorageException("Error input data name");
        }
    }
    
    /**
     * Save data into secure storage.
     * @param name is unique of data name which is being save
     * @param blob is raw data block which is being save into secure storage.
     */
    public boolean save(String name, byte[] blob) throws SecureStorageException {
        checkName(name);
        
        failIf(blob == null, "Error: data block is null");
        
        boolean result = jni.put(name, blob);
        
        // A false result from the native put becomes an exception, so save only ever returns true.
        failIf(!result, "Error saving data");

        return result;
    }
    
    /**
     * Load data from secure storage.
     * @param name is unique input data name which is being load
     * @return data from secure storage.
     */
    public byte[] load(String name) throws SecureStorageException {
        checkName(name);
        
        byte[] data = jni.get(name);

        // A null from the native get becomes an exception, so load never returns null; an empty
        // array still passes.
        failIf(data == null, "Error: input data are incorrect");

        return data;
     }
}
