/*
 * Robolectric tests of geofence entries, geofence storage and sync. Before each test, a 200 m
 * geofence "home" at 52.5, 13.4 is added, and a Recorder collects TSLocation and GeofenceEvent
 * posts in order. enter starts a background task, builds an ENTER event at the geofence's centre
 * and hands it to GeofenceTransitionHandler. The tests then check what was posted, what
 * LocationDAO holds, what a local server received, and that the task's wake lock is released.
 * Config changes made with updateWithJSONObject control storing and uploading: autoSync off keeps
 * a record, maxRecordsToPersist 0 stores none, and a url with autoSync uploads the record and then
 * empties the table.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceTransitionHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
    /**
     * Holds every event the subscribers see, in arrival order; the tests assert by index.
     */
    private final List<Object> posted = new ArrayList<>();

    public class Recorder {
        @Subscribe
        public void onLocation(TSLocation location) {
            posted.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            posted.add(event);
        }
    }

    /**
     * Registered only in the one test that needs it; with a PersistEvent subscriber present, the
     * entry is posted to it and nothing is stored.
     */
    public class Persister {
        @Subscribe
        public void onPersist(PersistEvent event) {
            posted.add(event);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(recorder);
        // Each test's enter("home") relies on this geofence being stored.
        bgGeo.addGeofence(geofence("home"));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
    }

    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        builder.setIdentifier(identifier);
        builder.setLatitude(52.5);
        builder.setLongitude(13.4);
        builder.setRadius(200);
        return builder.build();
    }

    /** Hands an ENTER event for the identifier to the handler, in a background task; returns the task's wake lock. */
    private PowerManager.WakeLock enter(String identifier) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // BackgroundTaskManager does not return its lock, so the test takes the shadow's most
        // recently created one, which startBackgroundTask has just made.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The fix sits at the geofence's centre, inside the 200 m radius.
        GeofencingEvent event = new GeofencingEvent(Geofence.getGEOFENCE_TRANSITION_ENTER(), List.of(new Geofence(identifier)), location);
        // The constructor does the work; the instance itself is not kept.
        new GeofenceTransitionHandler(context, event, taskId);
        return wakeLock;
    }

    /** Runs the main looper's delayed work until the wake lock is released, well within its time-out. */
    private void awaitReleased(PowerManager.WakeLock wakeLock) throws InterruptedException {
        TestSupport.await(() -> {
            // Each poll advances the main looper's clock by 100 ms and runs whatever has become
            // due, so delayed work that ends the task gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !wakeLock.isHeld();
        });
    }

    @Test
    public void enterPostsPersistsAndEndsTheTask() throws Exception {
        // autoSync off keeps the stored record from being uploaded and deleted.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"autoSync\":false}"));
        PowerManager.WakeLock wakeLock = enter("home");

        // The TSLocation comes first, then the GeofenceEvent.
        assertEquals(2, posted.size());
        GeofenceEvent event = (GeofenceEvent) posted.get(1);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals("ENTER", event.getAction());
        // The location points back to the very same event object.
        assertSame(event, event.getLocation().getGeofenceEvent());
        List<LocationModel> stored = LocationDAO.getInstance(context).all();
        // The stored JSON carries the geofence action.
        assertEquals("ENTER", stored.get(0).json.getJSONObject("geofence").getString("action"));
        // Still held straight after enter; running a second of delayed main-looper work releases
        // it.
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void enterWithNoRecordsToPersistStillPostsAndEndsTheTask() throws Exception {
        // No record may be stored, yet the event must still be posted and the task ended.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\":0}"));
        PowerManager.WakeLock wakeLock = enter("home");

        assertEquals("home", ((GeofenceEvent) posted.get(1)).getGeofence().getIdentifier());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void enterWithAutoSyncUploadsTheLocation() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // A local server that replies 200 and queues each request body.
        HttpServer server = TestSupport.server(200, bodies);
        try {
            // Only the url is set, leaving autoSync at its default, which this test expects to
            // upload.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", TestSupport.url(server)));
            PowerManager.WakeLock wakeLock = enter("home");

            // Waits up to 10 s for the upload; the body holds a location array whose entry carries
            // the geofence.
            JSONObject body = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals("home", body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence").getString("identifier"));
            awaitReleased(wakeLock);
            // A successful upload leaves no stored location.
            assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unknownGeofenceOrPersistSubscriberStoresNothing() throws Exception {
        // No stored geofence matches, so only the TSLocation is posted.
        enter("unknown");
        assertEquals(1, posted.size());

        Persister persister = new Persister();
        EventBus.getDefault().register(persister);
        try {
            enter("home");
        } finally {
            EventBus.getDefault().unregister(persister);
        }
        // After the first call's single post, index 2 holds the PersistEvent of the home entry.
        PersistEvent persist = (PersistEvent) posted.get(2);
        assertEquals("home", persist.getLocation().getGeofenceEvent().getGeofence().getIdentifier());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    @Test
    public void addAndRemoveGeofences() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TestSupport.Result result = new TestSupport.Result();
        // result queues one outcome per call, which is read back in order below.
        bgGeo.addGeofences(List.of(geofence("a"), geofence("b")), result);
        assertNotNull(dao.find("a"));

        bgGeo.removeGeofence("a", result);
        assertNull(dao.find("a"));
        assertNotNull(dao.find("b"));
        // Removing an identifier that is no longer stored is the one call expected to fail.
        bgGeo.removeGeofence("a", result);
        // An empty list removes every geofence, including "b" and "home".
        bgGeo.removeGeofences(new ArrayList<>(), result);
        assertNull(dao.find("b"));
        assertNull(dao.find("home"));
        assertEquals("success", result.next());
        assertEquals("success", result.next());
        assertTrue(result.next().startsWith("failure"));
        assertEquals("success", result.next());
    }

    @Test(expected = TSGeofence.Exception.class)
    public void geofenceWithoutIdentifierIsRefused() throws Exception {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        builder.setLatitude(52.5);
        builder.setLongitude(13.4);
        builder.setRadius(200);
        builder.build();
    }

    @Test
    public void syncRefusedByTheServerKeepsTheLocations() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // This server answers 500 to every request.
        HttpServer server = TestSupport.server(500, bodies);
        try {
            // autoSync off keeps the entry stored until the explicit sync below.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false).put("url", TestSupport.url(server)));
            enter("home");
            BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
            bgGeo.sync(new TSSyncCallback() {
                @Override
                public void onSuccess(List<LocationModel> locations) {
                    outcome.add("success");
                }

                @Override
                public void onFailure(String error) {
                    outcome.add(error);
                }
            });
            // The failure message carries the status, and the refused location stays stored.
            assertTrue(outcome.poll(10, TimeUnit.SECONDS).contains("500"));
            assertEquals(1, LocationDAO.getInstance(context).all().size());
        } finally {
            server.stop(0);
        }
    }
}
