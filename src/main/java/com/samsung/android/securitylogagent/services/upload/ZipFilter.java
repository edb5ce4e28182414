/*
 * Accepts names ending in .txt.zip in any case, so compressed text copies match but encrypted
 * outputs do not.
 */
package com.samsung.android.securitylogagent.services.upload;

import java.io.File;
import java.io.FilenameFilter;

class ZipFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".txt.zip");
    }
}
