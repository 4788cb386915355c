/*
 * Robolectric tests of config storage, TSLog's upload and destroy, and SettingsManager's service
 * start. Uploads go to local servers from TestSupport: a queue collects the request bodies and a
 * Result collects callback outcomes in order. The location provider is switched on and off through
 * the LocationManager shadow.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLogConfigTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void setConfigIsReadBack() throws Exception {
        // The url is only stored here and read back; it is never contacted.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"autoSync\":false,\"url\":\"http://127.0.0.1:9/\"}"));

        TSConfig config = TSConfig.getInstance(context);
        assertFalse(config.getAutoSync());
        assertEquals("http://127.0.0.1:9/", config.getUrl());
    }

    @Test
    public void uploadLogSendsTheLinesAndReportsAFailingServer() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer ok = TestSupport.server(200, bodies);
        // Both servers feed the same queue, but only the 200 server's body is read.
        HttpServer failing = TestSupport.server(500, bodies);
        try {
            // Kept at level 3, within the default log level, and written as its timestamp, INFO
            // and the message.
            TSLog.logger.info("line for the upload");
            TestSupport.Result result = new TestSupport.Result();

            TSLog.uploadLog(context, TestSupport.url(ok), SQLQuery.create(), result);
            assertEquals("success", result.next());
            // The body holds the kept line, matched here by its level name and message.
            assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("INFO line for the upload"));

            TSLog.uploadLog(context, TestSupport.url(failing), SQLQuery.create(), result);
            // A 500 reply reaches onFailure with the status in the message.
            assertTrue(result.next().contains("500"));
        } finally {
            ok.stop(0);
            failing.stop(0);
        }
    }

    @Test
    public void destroyLogEmptiesTheLog() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = TestSupport.server(200, bodies);
        try {
            TSLog.logger.info("line before destroy");
            TestSupport.Result result = new TestSupport.Result();
            // The history is emptied through BackgroundGeolocation, which reports success.
            BackgroundGeolocation.getInstance(context).destroyLog(result);
            assertEquals("success", result.next());

            TSLog.uploadLog(context, TestSupport.url(server), SQLQuery.create(), result);
            assertEquals("success", result.next());
            // An upload after the destroy still succeeds, but without the earlier line.
            assertFalse(bodies.poll(10, TimeUnit.SECONDS).contains("line before destroy"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serviceStartsOnlyWithALocationProvider() {
        // The shadow has location on by default, so the service starts and no settings screen
        // opens.
        assertTrue(SettingsManager.canStartService(context));
        SettingsManager.startService(context);
        assertNull(shadowOf(context).getNextStartedActivity());

        // With location off, canStartService is false and startService opens the system's
        // location-source settings instead.
        shadowOf((LocationManager) context.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertFalse(SettingsManager.canStartService(context));
        SettingsManager.startService(context);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
