/*
 * Drives SBMSManager's localization directly, without a scanner, using two stored subplaces.
 * Subplace 1 is major 5, minor 7 on map 3 with two points; subplace 2 is major 5, minor 8 on map 4
 * with one point. The callback records each event as "event id" and keeps its location. Scans come
 * in through manageCallbackEnteredBeacon, manageCallbackExitedBeacon and
 * manageCallbackStayedBeacon, or through the local broadcast the ranging service sends.
 */
package com.privolio.sdk.WESBMSManager;

import static com.privolio.sdk.SdkTestSupport.cachedPositions;
import static com.privolio.sdk.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.privolio.sdk.SdkTestSupport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    /**
     * Scans carry the dashed upper-case UUID, while stored rows hold the lower-case form without
     * dashes that Tools.formatIBeaconUuid produces.
     */
    private static final String UUID = "A7F98BAB-700C-4F13-A5C6-197CCE1ECE37";
    private static final String STORED_UUID = "a7f98bab700c4f13a5c6197cce1ece37";

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<SBMSLocation> locations = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        SBMSManager.setCallback(new SBMSManagerCallback() {
            @Override
            public void onEnteredSubplace(SBMSLocation location) {
                record("entered", location);
            }

            @Override
            public void onExitedSubplace(SBMSLocation location) {
                record("exited", location);
            }

            @Override
            public void onStayedSubplace(SBMSLocation location) {
                record("stayed", location);
            }
        });
        // init creates the store, so it must come before the rows are written.
        SBMSManager.init(RuntimeEnvironment.getApplication());
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(1, "2018-03-01 10:00:00", "active", 1, "Entrance", STORED_UUID, 5, 7, "10,20;30,40;", 3, "1970-01-01 00:00:00", "1970-01-01 00:00:00", -999));
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(2, "2018-03-01 10:05:00", "active", 2, "Counter", STORED_UUID, 5, 8, "50,60;", 4, "1970-01-01 00:00:00", "1970-01-01 00:00:00", -999));
    }

    private void record(String event, SBMSLocation location) {
        events.add(event + " " + location.getSubplaceId());
        locations.add(location);
    }

    private static SBMSBeacon scan(int major, int minor, int rssi) {
        // Stamps the scan with the current time, in the format the SDK reads, so it passes the
        // SDK's one-second age check.
        return new SBMSBeacon(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), UUID, major, minor, rssi);
    }

    @Test
    public void scansEnterStayChangeAndTimeOut() throws Exception {
        // Major 9, minor 9 matches no stored row, so it raises no event.
        SBMSManager.manageCallbackEnteredBeacon(scan(9, 9, -40));
        // a stored beacon whose report is more than a second old
        SBMSManager.manageCallbackEnteredBeacon(new SBMSBeacon("2020-01-01 00:00:00", UUID, 5, 7, -60));
        assertEquals(List.of(), events);

        // The first scan of a stored beacon enters subplace 1 and caches one position.
        SBMSManager.manageCallbackEnteredBeacon(scan(5, 7, -60));
        assertEquals(List.of("entered 1"), events);
        SBMSLocation entered = locations.get(0);
        assertEquals(3, entered.getMapId());
        assertEquals(Arrays.asList(new PointF(10, 20), new PointF(30, 40)), entered.getPosXY());
        assertEquals(1, cachedPositions());

        // The same beacon heard again gives "stayed 1", and the unmatched 9/9 scan in between
        // causes no exit.
        SBMSManager.manageCallbackEnteredBeacon(scan(5, 7, -62));
        SBMSManager.manageCallbackEnteredBeacon(scan(9, 9, -40));
        assertEquals(List.of("entered 1", "stayed 1"), events);

        // A different stored beacon exits the current subplace before entering the new one; the
        // stay added no position, so two entries leave two cached.
        SBMSManager.manageCallbackEnteredBeacon(scan(5, 8, -55));
        assertEquals(List.of("entered 1", "stayed 1", "exited 1", "entered 2"), events);
        assertEquals(Arrays.asList(new PointF(50, 60)), locations.get(3).getPosXY());
        assertEquals(2, cachedPositions());

        // With no further scans, the exit timer reports "exited 2" no sooner than 9.5 s after the
        // last entry, which allows slack on a 10 s timer.
        long lastEnter = System.currentTimeMillis();
        assertTrue(idleUntil(() -> events.size() == 5, 15000));
        assertTrue(System.currentTimeMillis() - lastEnter >= 9500);
        assertEquals("exited 2", events.get(4));
    }

    @Test
    public void exitedAndStayedBeaconsOnlyForStoredOnes() {
        // Exited and stayed beacons reach the app only when they match a stored row: 5/8 and 5/7
        // give events, 9/9 gives none, and the empty timestamp is not rejected.
        SBMSManager.manageCallbackExitedBeacon(new SBMSBeacon("", STORED_UUID, 5, 8, -70));
        SBMSManager.manageCallbackStayedBeacon(new SBMSBeacon("", STORED_UUID, 5, 7, -70));
        SBMSManager.manageCallbackExitedBeacon(new SBMSBeacon("", STORED_UUID, 9, 9, -70));
        SBMSManager.manageCallbackStayedBeacon(new SBMSBeacon("", STORED_UUID, 9, 9, -70));

        assertEquals(List.of("exited 2", "stayed 1"), events);
    }

    @Test
    public void rangingBroadcastReachesTheLocalization() throws Exception {
        // Carries the fields of the ranging service's broadcast: action "scan", the dashed UUID,
        // major and minor as strings, and RSSI as an int.
        Intent intent = new Intent("com.privolio.sdk.WEScanner.SCAN_MESSAGE");
        intent.putExtra("action", "scan");
        intent.putExtra("uuid", UUID);
        intent.putExtra("major", "5");
        intent.putExtra("minor", "8");
        intent.putExtra("rssi", -55);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);

        // LocalBroadcastManager delivers on the main looper, so the looper must run before major
        // 5, minor 8 is seen entering subplace 2.
        assertTrue(idleUntil(() -> !events.isEmpty(), 5000));
        assertEquals(List.of("entered 2"), events);
    }
}
