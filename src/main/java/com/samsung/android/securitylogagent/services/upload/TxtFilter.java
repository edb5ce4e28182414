/*
 * Accepts names ending in .txt in any letter case, the plain copies that processFiles compresses.
 */
package com.samsung.android.securitylogagent.services.upload;

import java.io.File;
import java.io.FilenameFilter;

class TxtFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".txt");
    }
}
