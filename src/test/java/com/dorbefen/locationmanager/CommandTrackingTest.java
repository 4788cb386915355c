/*
 * Robolectric tests of TrackingService, the command queue, and BackgroundGeolocation's pace and
 * schedule calls, run against ShadowLocationManager. Before each test the fine-location permission
 * is granted and an EventBus subscriber is registered; after each test tracking is stopped, so no
 * listener or last fix carries into the next test. Fixes are fed through the shadow and delivered
 * by idling the main looper. The callback writes both fixes and error codes into one list, so
 * their order and count can be checked, while EventBus posts are collected separately.
 */
package com.dorbefen.locationmanager;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.Command;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTrackingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf(context.getSystemService(LocationManager.class));
    private final List<Object> located = new ArrayList<>();
    private final List<Object> posted = new ArrayList<>();

    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) {
            posted.add(location);
        }
    }

    private final Subscriber subscriber = new Subscriber();

    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override
        public void onLocation(TSLocation location) {
            located.add(location);
        }

        @Override
        public void onError(Integer code) {
            located.add(code);
        }
    };

    @Before
    public void setUp() {
        // Without this grant, start would end with ERROR_PERMISSION_DENIED and register nothing.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        // stop clears the listener and the last fix that TrackingService holds statically.
        TrackingService.stop(context);
    }

    /**
     * Only latitude varies; 0.001 degrees of latitude is about 111 m.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void simulate(Location location) {
        locationManager.simulateLocation(location);
        // TrackingService registers its listener on the main looper, so a fix reaches it only once
        // that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitStopped() throws InterruptedException {
        TestSupport.await(() -> !TSConfig.getInstance(context).getEnabled()
                && locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopCommandStopsTracking() throws Exception {
        TrackingService.start(context, callback);
        assertEquals(1, locationManager.getLocationUpdateListeners().size());

        // awaitStopped passes only if running this one-entry array ends tracking.
        Command.enqueue(context, new JSONArray("[\"\"]"));
        awaitStopped();
    }

    @Test
    public void queueSkipsBadCommandsAndStaysFree() throws Exception {
        TrackingService.start(context, callback);
        // Two entries the queue cannot run come before the last one; each is logged as an error
        // and skipped, and the last entry still ends tracking.
        Command.enqueue(context, new JSONArray("[[\"unknown\"], [], [\"\"]]"));
        awaitStopped();
        // ShadowLog captures Logcat, where every TSLog.logger call writes under the tag TSLog.
        List<String> errors = ShadowLog.getLogsForTag("TSLog").stream()
                .filter(item -> item.type == android.util.Log.ERROR).map(item -> item.msg).collect(Collectors.toList());
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("unknown"));

        // Starting and enqueuing again shows that the queue still accepts work after the bad
        // entries.
        TrackingService.start(context, callback);
        Command.enqueue(context, new JSONArray("[\"\"]"));
        awaitStopped();
    }

    @Test
    public void startTrackingDeliversPostsPersistsAndMovesTheOdometer() {
        TrackingService.start(context, callback);
        Location first = location(52.5);
        simulate(first);
        Location second = location(52.501);
        second.setElapsedRealtimeNanos(first.getElapsedRealtimeNanos() + 2_000_000_000L);
        simulate(second);

        // The callback is one-shot, so it holds only the first fix, while both fixes are posted,
        // stored and measured.
        assertEquals(1, located.size());
        assertEquals(first.getLatitude(), ((TSLocation) located.get(0)).getLocation().getLatitude(), 0);
        assertEquals(2, posted.size());
        assertEquals(2, LocationDAO.getInstance(context).all().size());
        // The odometer grows by the metres between the two fixes, within 0.01 m.
        assertEquals(first.distanceTo(second), TSConfig.getInstance(context).getOdometer(), 0.01);
    }

    @Test
    public void geofencesOnlyModeAsksForOneLocation() {
        TrackingService.start(context, callback);
        // The mode change replaces the continuous request with a single one.
        TrackingService.changeTrackingMode(context, 0, callback);
        assertEquals(0, TSConfig.getInstance(context).getTrackingMode());
        // maxUpdates 1 marks the request as a single one.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMaxUpdates());

        simulate(location(52.5));
        assertEquals(1, located.size());
        // The single request ends after its one delivery, so no listener remains registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationOffReachesOnError() {
        // With location off, no provider is reported, so start ends in onError with code 2 and
        // registers nothing.
        locationManager.setLocationEnabled(false);
        TrackingService.start(context, callback);
        assertEquals(List.of(TrackingService.ERROR_PROVIDER_UNAVAILABLE), located);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void changePaceRemovesAndRequestsUpdates() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TestSupport.Result result = new TestSupport.Result();
        TrackingService.start(context, callback);

        // changePace(false) drops the updates and changePace(true) requests them again; each call
        // reports success to result.
        bgGeo.changePace(false, result);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        bgGeo.changePace(true, result);
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
        assertTrue(TSConfig.getInstance(context).getIsMoving());
        assertEquals("[success, success]", result.outcomes.toString());
    }

    @Test
    public void scheduleTurnsTheSchedulerOnAndOff() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.startSchedule();
        assertTrue(TSConfig.getInstance(context).getSchedulerEnabled());
        bgGeo.stopSchedule();
        assertFalse(TSConfig.getInstance(context).getSchedulerEnabled());
    }
}
