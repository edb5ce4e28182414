/*
 * Turns a plain-text input log into encrypted archives inside a log directory and, when every
 * stage succeeds, tells the state machine that a file is ready. Subclasses call processFiles,
 * which removes empty files, copies the input line by line into a new temp .txt file, zips every
 * .txt in the directory with FileCompressor, then encrypts every .txt.zip with FileCipher and
 * deletes the plain archive. One allStagesSucceeded flag carries failure forward: once it is
 * false, the later loops and the state change are skipped. deleteOldest and createNameFilter are
 * protected helpers for subclasses.
 */
package com.samsung.android.securitylogagent.services.upload;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import javax.crypto.Cipher;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.statemachine.Event;
import com.samsung.android.securitylogagent.statemachine.State;
import com.samsung.android.securitylogagent.statemachine.StateMachine;

public abstract class FileZipCreator implements ZipCreator {

    protected final KnoxConfiguration settings;
    protected final Context context;

    public FileZipCreator(Context context) {
        this.context = context;
        this.settings = new KnoxConfiguration(this.context);
    }

    /**
     * input is the path of the source log, and fileName is the prefix for every temp file, so
     * created names are prefix, random digits, then suffix. Errors are logged and swallowed, so a
     * caller learns of success only through the state machine.
     */
    protected void processFiles(String input, File logDirectory, File destDirectory, String fileName){
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try {
            Log.d("SecurityLogAgent","ProcessFileZipCreator : File name = " + fileName);
            boolean allStagesSucceeded = true;
            // Zero-length files are removed first, which also clears an empty copy left by an
            // earlier call whose input had no lines. If listFiles returns null the flag goes
            // false, so the copy below is still made but no later stage runs.
            if(logDirectory.exists()) {
                File[] completeFileList = logDirectory.listFiles();
                if (completeFileList != null) {
                    for (File file : completeFileList) {
                        if (file.length() == 0) {
                            Log.d("SecurityLogAgent", "ProcessFileZipCreator" + file.getName() + " has size of 0 so deleted. ");
                            file.delete();
                        }
                    }
                }
                else{
                    allStagesSucceeded = false;
                    Log.d("SecurityLogAgent", "ProcessFileZipCreator" + logDirectory.toString() + " has no files . ");
                }
            }
            // A missing input throws FileNotFoundException here, before the directories are
            // created and before any temp file exists.
            FileInputStream fstream = new FileInputStream(input);
            DataInputStream in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            if(!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            if(!destDirectory.exists()) {
                destDirectory.mkdirs();
            }

            // createTempFile always picks a new name, e.g. prefix timaLog gives something like
            // timaLog123.txt, so repeated calls never overwrite an earlier copy.
            File tempTxtFile = File.createTempFile(fileName, ".txt", logDirectory);
            Log.d("SecurityLogAgent","ProcessFileZipCreator : Created temp file ");

            // Lines are rewritten with "\n" endings, so any original line terminator becomes a
            // single newline.
            fos = new FileOutputStream(tempTxtFile, true);
            osw = new OutputStreamWriter(fos);
            String strLine;
            int lineCount = 0;
            while ((strLine = br.readLine()) != null) {
                osw.write(strLine);
                osw.write("\n");
                lineCount++;

            }
            osw.flush();
            Log.d("SecurityLogAgent","ProcessFileZipCreator br.readline() has read  " + lineCount + " lines. ");
            Log.d("SecurityLogAgent","ProcessFileZipCreator denialxxx.txt file file existence : " + tempTxtFile.exists() + " size after copying : " + tempTxtFile.length());
            // An input with zero lines marks failure; its empty copy stays on disk until the next
            // call removes it as zero-length.
            if ((!tempTxtFile.exists()) || (lineCount == 0)) {
                allStagesSucceeded = false;
                Log.d("SecurityLogAgent","ProcessFileZipCreator : lineCount is 0");
            }
            // Every .txt file in the directory is zipped, not only the one just written, so copies
            // left by earlier failed calls are picked up as well. Each archive is named after its
            // source plus ".zip", e.g. timaLog123.txt.zip.
            File[] fileListTXT = logDirectory.listFiles(new TxtFilter());
            if (fileListTXT != null && allStagesSucceeded) {
                for (File sourceFile : fileListTXT) {
                    String absolutePath = sourceFile.getAbsolutePath();
                    String destinationFile = absolutePath.concat(".zip");
                    Log.d("SecurityLogAgent", "ProcessFileZipCreator : Source = " + absolutePath);
                    Log.d("SecurityLogAgent", "ProcessFileZipCreator : Destination = " + destinationFile);

                    FileCompressor fileCompressor = new FileCompressor(absolutePath, destinationFile);
                    fileCompressor.compress();
                    Log.d("SecurityLogAgent", "ProcessFileZipCreator : File compressed.");

                    Log.d("SecurityLogAgent", "ProcessFileZipCreator" + sourceFile.getName() + " has been deleted after compression. : " + sourceFile.length());
                    // compress throws on an error, so the text copy is deleted only after a
                    // completed archive.
                    sourceFile.delete();
                }
            } else {
                allStagesSucceeded = false;
                Log.d("SecurityLogAgent","ProcessFileZipCreator could not find .txt file  ");
            }

            // ZipFilter matches only names ending in .txt.zip, so the encrypted outputs below,
            // named prefix, digits, .zip, are never encrypted again on later calls.
            File[] fileListZIP = logDirectory.listFiles(new ZipFilter());
            FileCipher fileCipher = new FileCipher(this.context);


            if (fileListZIP != null && allStagesSucceeded) {
                for (File sourceFile : fileListZIP) {

                    File destinationFile = File.createTempFile(fileName, ".zip", logDirectory);
                    Log.d("SecurityLogAgent","ProcessFileZipCreator : source file  :  file existence : " + sourceFile.exists() + " size after compression : " + sourceFile.length());
                    // Archives under 50 bytes are not encrypted and mark failure; in both branches
                    // the plain archive is deleted, and the empty temp destination left by a
                    // skipped archive is removed on a later call as zero-length.
                    if (sourceFile.length() >= 50L) {
                        fileCipher.cipherFile(Cipher.ENCRYPT_MODE, sourceFile, destinationFile);
                        Log.d("SecurityLogAgent","ProcessFileZipCreator : source after encryption :  file existence : " + destinationFile.exists() + " file size:" + destinationFile.length());
                        Log.d("SecurityLogAgent","ProcessFileZipCreator : File ciphered ");
                    }
                    else {
                        allStagesSucceeded = false;
                        Log.d("SecurityLogAgent", "ProcessFileZipCreator sourcefile is under 50");
                    }
                    Log.d("SecurityLogAgent","ProcessFileZipCreator" + sourceFile.getName() + " has been deleted after encryption. ");
                    sourceFile.delete();
                }
            } else {
                Log.e("SecurityLogAgent","ProcessFileZipCreator could not find .txt.zip ");
            }

            // The state machine is advanced only from INIT; in any other state the file-present
            // setting is left as it was.
            if(allStagesSucceeded) {
                StateMachine stateMachine = new StateMachine(this.settings, this.context);
                if (stateMachine.getState() == State.INIT) {
                    stateMachine.handleEvent(Event.FILE_EXISTS);
                    settings.setFilePresent(true);
                    Log.d("SecurityLogAgent", "ProcessFileZipCreator : Change State to FILE EXISTS ");
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("SecurityLogAgent","ProcessFileZipCreator : FileNotFoundException = " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SecurityLogAgent","ProcessFileZipCreator : IOException = " + e.getMessage());
        } finally {
            // The writer is flushed before the file stream is closed so its buffered characters
            // reach the temp file.
            try {
                if(osw!=null){
                    osw.flush();
                }
                if(fos!=null){
                    fos.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("SecurityLogAgent","ProcessFileZipCreator : IOException = " + e.getMessage());
            }
        }
    }

    /**
     * Sorts the given array in place, oldest first, and deletes element 0; e.g. modification times
     * 300, 100, 200 delete the file at 100. The array must be non-empty.
     */
    protected void deleteOldest(File[] files){
        Arrays.sort(files, new LastModifiedComparator());
        files[0].delete();
    }

    /**
     * Returns a filter accepting any name that contains the given text.
     */
    protected FilenameFilter createNameFilter(String uniqueValue){
       return new NameContainsFilter(uniqueValue);
    }

}
