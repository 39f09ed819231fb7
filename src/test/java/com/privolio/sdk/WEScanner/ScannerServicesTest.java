/*
 * Tests WEBeaconRangingService and WEBeaconMonitoringService without a radio. Each service is
 * created with Robolectric, and the notifier it registers on BeaconManager is taken and called
 * directly with built beacons or regions. The local broadcasts it sends are collected as "action
 * uuid major/minor [rssi]". Ranging reports only the strongest beacon and forgets it after 21
 * rounds without a new strongest; monitoring reports entering and leaving a region.
 */
package com.privolio.sdk.WEScanner;

import static com.privolio.sdk.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.privolio.sdk.SdkTestSupport;
import com.privolio.sdk.WESBMSManager.DataBaseHandler;
import com.privolio.sdk.WESBMSManager.DataBaseRowSubplaces;
import com.privolio.sdk.WESBMSManager.SBMSManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerServicesTest {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Application app;
    private BeaconManager beaconManager;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        beaconManager = BeaconManager.getInstanceForApplication(app);
    }

    private void listen(String action) {
        // Each broadcast is turned into one line; the RSSI is added only when the intent carries
        // one, which monitoring messages do not.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("action") + " " + intent.getStringExtra("uuid") + " " + intent.getStringExtra("major")
                        + "/" + intent.getStringExtra("minor") + (intent.hasExtra("rssi") ? " " + intent.getIntExtra("rssi", 0) : ""));
            }
        }, new IntentFilter(action));
    }

    /** The notifier that the service registers on AltBeacon's BeaconManager, a singleton that keeps those of earlier tests. */
    private static <T> T addedBy(Runnable createService, Supplier<Set<T>> notifiers) throws InterruptedException {
        // Snapshots the existing notifiers, creates the service, waits up to 5 s for the set to
        // grow, and requires exactly one new notifier.
        Set<T> before = new HashSet<>(notifiers.get());
        createService.run();
        idleUntil(() -> notifiers.get().size() > before.size(), 5000);
        Set<T> added = new HashSet<>(notifiers.get());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.iterator().next();
    }

    private static Beacon beacon(String major, String minor, int rssi) {
        // The beacon uses RegionFilter's UUID, so it matches the scanned regions.
        return new Beacon.Builder().setId1(RegionFilter.getUuid()).setId2(major).setId3(minor).setRssi(rssi).build();
    }

    private List<String> round(RangeNotifier notifier, Beacon... beacons) throws InterruptedException {
        // Clears earlier messages, passes a mutable copy of the beacons, and idles 50 ms so that
        // only this round's broadcasts are returned.
        messages.clear();
        notifier.didRangeBeaconsInRegion(new ArrayList<>(List.of(beacons)), RegionFilter.updateScannedRegions().get(0));
        idleUntil(() -> false, 50);
        return new ArrayList<>(messages);
    }

    @Test
    public void rangingBroadcastsTheStrongestBeacon() throws Exception {
        listen("com.privolio.sdk.WEScanner.SCAN_MESSAGE");
        RangeNotifier notifier = addedBy(() -> Robolectric.buildService(WEBeaconRangingService.class).create(), beaconManager::getRangingNotifiers);
        String uuid = RegionFilter.getUuid();

        // Of -60 and -55, -55 is stronger, so only 5/8 is sent.
        assertEquals(List.of("scan " + uuid + " 5/8 -55"), round(notifier, beacon("5", "7", -60), beacon("5", "8", -55)));
        // heard again but not beaten: the strongest is sent again, with the signal heard now
        assertEquals(List.of("scan " + uuid + " 5/8 -70"), round(notifier, beacon("5", "8", -70)));
        // a weaker beacon alone is not the strongest
        assertEquals(List.of(), round(notifier, beacon("5", "7", -80)));
        // Counting the two rounds above, these seventeen empty rounds make nineteen without a new
        // strongest beacon; the next round, the twentieth, still sends nothing for the weaker 5/7.
        for (int quiet = 0; quiet < 17; quiet++) {
            round(notifier);
        }
        assertEquals(List.of(), round(notifier, beacon("5", "7", -80)));
        // the 21st round without a new strongest beacon resets it
        round(notifier);
        // After the reset, the first beacon heard becomes the strongest even at -80 and is sent.
        assertEquals(List.of("scan " + uuid + " 5/7 -80"), round(notifier, beacon("5", "7", -80)));
    }

    @Test
    public void monitoringBroadcastsEnterAndExitOfStoredRegions() throws Exception {
        SBMSManager.init(app);
        // One stored row with major 5, so the first scanned region is major 5 with no minor.
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(1, "2018-03-01 10:00:00", "active", 1, "Entrance", "a7f98bab700c4f13a5c6197cce1ece37", 5, 7, "", 1, "1970-01-01 00:00:00", "1970-01-01 00:00:00", -999));
        // The monitoring service broadcasts on its own action string, not on the ranging one.
        listen("com.com.privolio.com.com.privolio.com.privolio.sdk.webeaconservice.SCAN_MESSAGE");
        MonitorNotifier notifier = addedBy(() -> Robolectric.buildService(WEBeaconMonitoringService.class).create(), beaconManager::getMonitoringNotifiers);
        Region region = RegionFilter.updateScannedRegions().get(0);

        notifier.didEnterRegion(region);
        notifier.didExitRegion(region);

        assertTrue(idleUntil(() -> messages.size() == 2, 5000));
        String uuid = RegionFilter.getUuid();
        // Both messages carry major 5 and minor "null" because the region has no minor, and
        // neither carries an RSSI.
        assertEquals(List.of("enter " + uuid + " 5/null", "exit " + uuid + " 5/null"), messages);
    }
}
