package com.samsung.android.securitylogagent.services.upload;

import java.io.File;
import java.io.FilenameFilter;

class NameContainsFilter  implements FilenameFilter {
    final FileZipCreator owner;
    final String pattern;

    NameContainsFilter(FileZipCreator fileZipCreator, String pattern) {
        this.owner = fileZipCreator;
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Case-sensitive substring match. An empty pattern accepts every name.
        return name.contains(pattern);
    }
}
