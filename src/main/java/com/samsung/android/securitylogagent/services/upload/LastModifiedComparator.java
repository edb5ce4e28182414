/*
 * Orders files by last-modified time, oldest first, so sorting with it puts the oldest file at
 * index 0.
 */
package com.samsung.android.securitylogagent.services.upload;

import java.io.File;
import java.util.Comparator;

class LastModifiedComparator implements Comparator<File> {

    public int compareFiles(File o1, File o2){
       return Long.compare(o1.lastModified(), o2.lastModified());
    }


    @Override
    public int compare(File o1, File o2) {
        return compareFiles(o1, o2);
    }
}
