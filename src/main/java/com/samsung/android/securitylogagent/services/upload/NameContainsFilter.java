/*
 * Filename filter accepting any name that contains the stored text, with case-sensitive matching.
 */
package com.samsung.android.securitylogagent.services.upload;

import java.io.File;
import java.io.FilenameFilter;

class NameContainsFilter implements FilenameFilter {
    final String pattern;

    NameContainsFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.contains(pattern);
    }
}
