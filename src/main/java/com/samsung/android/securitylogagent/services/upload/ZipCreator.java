package com.samsung.android.securitylogagent.services.upload;

/**
 * Builds a prepared log archive from one input file given by full path.
 */
public interface ZipCreator {

    /**
     * @param path Full path to input file
     */
    void createZip(String path);
}
