/*
 * Tests GPSTracker under Robolectric. Fixes are simulated through the shadow LocationManager and
 * the main looper is idled so they get delivered. What reached Unity is then read back through
 * Unity.received() as JSON envelopes. setUp gives the tracker the one shared activity and clears
 * the message log, and tearDown stops the tracker so every test begins stopped. The tests cover
 * the order of Start and Stop, the permission request and its answer, the update interval, and how
 * the provider and mock flag are encoded.
 */
package com.solmenex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

/**
 * GPSTracker is a singleton whose client keeps the activity of the first Start, so every test of
 * this class (a JVM of its own) runs on that one activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {
    /**
     * Static and built only once, so every test hands the tracker the same activity it already
     * holds.
     */
    private static Activity activity;
    /**
     * Taken fresh each test from the shared activity's LocationManager; sendFix pushes fixes
     * through it and the interval test reads the registered requests from it.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        if (activity == null) activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Cleared so that counts and last() see only this test's messages.
        UnityPlayer.messages.clear();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Runs after every test, also after tests that already stopped; the first test calls Stop
        // twice, so a repeated Stop is expected to do nothing more.
        GPSTracker.Stop();
    }

    private static void grant() {
        // Tests that skip this start without the permission, which the second and third tests rely
        // on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns how many messages the fix produced: 1 when the tracker forwarded it, 0 when it was
     * not listening. The fixed altitude, accuracy, speed and time let the first test check each
     * field.
     */
    private int sendFix(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(120.5);
        fix.setAccuracy(3.5f);
        fix.setSpeed(2.25f);
        fix.setTime(1700000000000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        int before = Unity.received().size();
        locationManager.simulateLocation(fix);
        // Updates are delivered through the main looper, so it is idled for 10 s, longer than any
        // interval these tests ask for, before the count is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return Unity.received().size() - before;
    }

    /**
     * Takes the newest envelope and checks its key and code; with nothing received, get(-1) throws
     * IndexOutOfBoundsException and the test fails.
     */
    private static JSONObject last(String code) throws Exception {
        List<JSONObject> received = Unity.received();
        JSONObject envelope = received.get(received.size() - 1);
        assertEquals("[GPSTracker]", envelope.getString("key"));
        assertEquals(code, envelope.getString("code"));
        return envelope;
    }

    /**
     * Calls the tracker's listener directly, with no Start, no permission and no LocationManager,
     * to see how the provider name and mock flag are encoded.
     */
    private static JSONObject forward(String provider, boolean mock) throws Exception {
        Location fix = new Location(provider);
        fix.setMock(mock);
        GPSTracker.GetInstance().onLocationChanged(fix);
        return last("location").getJSONObject("arg");
    }

    @Test
    public void fixesReachUnityUntilStopAndAgainAfterStart() throws Exception {
        grant();
        GPSTracker.Start(1000);
        assertEquals(1, sendFix(48.8584, 2.2945));
        // The envelope puts longitude in x and latitude in y: 2.2945 was sent as longitude and
        // comes back as x.
        JSONObject arg = last("location").getJSONObject("arg");
        assertEquals(2.2945, arg.getDouble("x"), 0);
        assertEquals(48.8584, arg.getDouble("y"), 0);
        assertEquals(120.5, arg.getDouble("alt"), 0);
        assertEquals(3.5, arg.getDouble("acc"), 0);
        assertEquals(2.25, arg.getDouble("vel"), 0);
        // ticks is the fix's wall-clock time in milliseconds, passed on unchanged.
        assertEquals(1700000000000L, arg.getLong("ticks"));
        // Fixes from the GPS provider carry provider code 1.
        assertEquals(1, arg.getInt("provider"));
        assertEquals(false, arg.getBoolean("mock"));

        GPSTracker.Stop();
        GPSTracker.Stop();
        // After Stop a fix produces no message.
        assertEquals(0, sendFix(1, 2));

        GPSTracker.Start(1000);
        // A new Start registers again; x equal to 4 shows that this new fix, with longitude 4, is
        // the one that arrived.
        assertEquals(1, sendFix(3, 4));
        assertEquals(4, last("location").getJSONObject("arg").getDouble("x"), 0);
    }

    @Test
    public void withoutPermissionStartAsksAndAnAnswerDecides() throws Exception {
        // Without the grant, Start is expected to request ACCESS_FINE_LOCATION with request code
        // 1234 and not to listen yet.
        GPSTracker.Start(1000);
        assertEquals(1234, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, sendFix(1, 2));

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A denied answer is reported to Unity under code permission, with the string "-1" as arg.
        GPSTracker.GetInstance().onRequestPermissionsResult(1234, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("-1", last("permission").getString("arg"));

        // The grant is made first so that the answer matches the real permission state; then the
        // granted answer alone starts updates, with no new Start.
        grant();
        GPSTracker.GetInstance().onRequestPermissionsResult(1234, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, sendFix(1, 2));
    }

    @Test
    public void aGrantAfterStopWaitsForTheNextStart() throws Exception {
        // Stop comes before the answer, so the later grant must not start updates; only the next
        // Start does.
        GPSTracker.Start(1000);
        GPSTracker.Stop();
        grant();
        GPSTracker.GetInstance().onRequestPermissionsResult(1234,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, sendFix(1, 2));
        GPSTracker.Start(1000);
        assertEquals(1, sendFix(1, 2));
    }

    @Test
    public void anAnswerWithAnotherRequestCodeDoesNothing() throws Exception {
        GPSTracker.Start(1000);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Answers with code 99 are ignored whether denied or granted: no listening and not even a
        // permission message.
        GPSTracker.GetInstance().onRequestPermissionsResult(99, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        grant();
        GPSTracker.GetInstance().onRequestPermissionsResult(99, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, sendFix(1, 2));
        assertTrue(Unity.received().isEmpty());
    }

    @Test
    public void theUpdatePeriodIsTheIntervalAndAStartWhileConnectedKeepsIt() {
        grant();
        GPSTracker.Start(2500);
        GPSTracker.Start(7000);
        // The shadow records every GPS request, so a count of one shows that the second Start
        // registered nothing.
        List<android.location.LocationRequest> requests = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        // The interval of the first Start, 2500, is kept; 7000 from the second Start is ignored.
        assertEquals(2500, requests.get(0).getIntervalMillis());
    }

    @Test
    public void providerCodeAndMockFlag() throws Exception {
        // Provider codes: gps gives 1, network gives 2, any other name, such as fused, gives 0.
        assertEquals(1, forward(LocationManager.GPS_PROVIDER, false).getInt("provider"));
        assertEquals(2, forward(LocationManager.NETWORK_PROVIDER, false).getInt("provider"));
        assertEquals(0, forward("fused", false).getInt("provider"));
        // The mock flag is copied from the Location as it is, true or false.
        assertTrue(forward("fused", true).getBoolean("mock"));
        assertFalse(forward("fused", false).getBoolean("mock"));
    }
}
