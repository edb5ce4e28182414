/*
 * Contract for preparing files from a given file and building a JSON request.
 */
package com.samsung.android.securitylogagent.services.upload;

import java.io.File;

import org.json.JSONObject;

public interface RequestCreator {
    File prepareFiles(File file);
    JSONObject createRequest();
}
