package com.sec.android.securestorage;

/**
 * Interface to SecureStorage library.
 */
public final class SecureStorageJNI {
    
    // instance of this singleton
    private static SecureStorageJNI instance = new SecureStorageJNI();
    
    /**
     * Private so the static field holds the only instance.
     */
    private SecureStorageJNI() {
    }

    /**
     * @return single reference to SecureStorage interface.
     */
    public static SecureStorageJNI getInstance() {
        return instance;
    }

    /**
     * Load data from secure storage.
     * @param name is unique input data name which is being load
     * @return data from secure storage.
     */
    public native byte[] get(String name);

    /**
     * Save data into secure storage.
     * @param name is input data name which is being save
     * @param data is data which is being save into secure storage.
     */
    public native boolean put(String name, byte[] data);
    
    /*
     * Checks whether the native secure storage is supported.
     */
	public native boolean isSupported();
     
    // library initialization
    static {
        // Runs once, when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("secure_storage_jni");
    }
}
