/*
 * Writes one source file into a new ZIP archive as a single entry, reading it in 2048-byte chunks.
 * Errors while writing are printed and rethrown to the caller, while errors while closing are only
 * printed.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.util.secutil.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileCompressor {
    private final String sourcePath;
    private final String destPath;

    public FileCompressor(String source, String destination) {
        this.sourcePath = source;
        this.destPath = destination;
    }

    /**
     * Errors are printed and thrown on, so the method returns normally only when the archive was
     * completed.
     */
    public void compress() throws IOException {
        BufferedInputStream input = null;
        ZipOutputStream zipStream = null;
        Log.d("SecurityLogAgent","FileCompressor : compress file ");
        try {
            int bufferSize = 2048;
            FileOutputStream dest = new FileOutputStream(destPath);
            zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[bufferSize];

            FileInputStream fileInputStream = new FileInputStream(sourcePath);
            input = new BufferedInputStream(fileInputStream, bufferSize);

            // the actual compressed data file name should be as same as original file
            String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);

            // The entry name is the text after the last "/", e.g. /a/b/x.txt gives x.txt; a path
            // with no "/" is used whole, since lastIndexOf returns -1 and the substring starts at
            // 0.
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipStream.putNextEntry(zipEntry);
            int bytesRead;
            // read returns -1 at end of file, and only bytesRead bytes of each chunk are written,
            // so a short last chunk adds no stale bytes from the buffer.
            while ((bytesRead = input.read(data, 0, bufferSize)) != -1){
                zipStream.write(data, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the ZipOutputStream finishes the entry and writes the archive directory
            // before closing the file stream beneath it.
            try {
                if (input != null)
                    input.close();
                if (zipStream != null)
                    zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
