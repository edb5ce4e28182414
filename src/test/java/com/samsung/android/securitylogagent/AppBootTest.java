/*
 * Checks that the app, brought up by Robolectric from its manifest, loads the knox.properties
 * asset into KnoxConfiguration and that the AMS notification broadcast reaches a manifest-declared
 * receiver, which starts FileZippingService with the log path.
 */
package com.samsung.android.securitylogagent;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.samsung.android.securitylogagent.configuration.KnoxConfiguration;
import com.samsung.android.securitylogagent.services.FileZippingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app boots from its manifest: resources, the knox.properties asset and the declared receivers. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsFromManifestWithAssetSettingsAndReceivers() {
        // These are the asset's values: two server URLs, caps of 5 denial and 5 AASA files, and an
        // upload duration of 86400000 ms, which is 24 × 3600 × 1000, one day.
        KnoxConfiguration conf = Jobs.conf();
        assertEquals("https://localhost:8443/gslb/global", conf.getGlobalServer());
        assertEquals("https://localhost:8443/gslb/china", conf.getChinaServer());
        assertEquals(5, conf.getMaxDenialFiles());
        assertEquals(5, conf.getMaxAasaFiles());
        assertEquals(86400000L, conf.getUploadDuration());

        // The intent names no component, so it can only reach a receiver that the manifest
        // declares for this action.
        Jobs.broadcast(new Intent("samsung.intent.action.knox.AMS_NOTIFICATION")
                .putExtra("AMS_LOG_FILE", "/data/log/ams.log"));
        // The service is only recorded, not run; the receiver must pass AMS_LOG_FILE on as the
        // file_path extra.
        Intent started = Jobs.nextService();
        assertEquals(FileZippingService.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/log/ams.log", started.getStringExtra("file_path"));
    }
}
