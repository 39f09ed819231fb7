/*
 * Runs the SDK end to end inside one Robolectric test, with printed output in place of an app's
 * screen. It installs a callback that prints each subplace event, points the SDK at a backend URL,
 * initialises it, then sets a token and end-user info so the sync starts. It then waits up to 30 s
 * for subplaces to be stored. Once they are, it creates the ranging and monitoring services and
 * hands each beacon from the "beacons" property to every ranging notifier they registered. It ends
 * by printing the backend communication summary.
 */
package com.privolio.sdk;

import static com.privolio.sdk.SdkTestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.privolio.sdk.WEScanner.RegionFilter;
import com.privolio.sdk.WEScanner.WEBeaconMonitoringService;
import com.privolio.sdk.WEScanner.WEBeaconRangingService;
import com.privolio.sdk.WESBMSManager.SBMSEndUser;
import com.privolio.sdk.WESBMSManager.SBMSLocation;
import com.privolio.sdk.WESBMSManager.SBMSManager;
import com.privolio.sdk.WESBMSManager.SBMSManagerCallback;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK at work, with Robolectric as the Android host, a given list of beacons as the radio and
 * the backend's stand-in (stubs/backend) as the backend. Started by the README's command:
 * mvn -q test -Dtest=SdkExample -Dbackend=URL -Dtoken=TOKEN -Dbeacons=major/minor/rssi,...
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: it has Bluetooth LE
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // the app's part
        SBMSManager.setCallback(new SBMSManagerCallback() {
            @Override
            public void onEnteredSubplace(SBMSLocation location) {
                // getPosXY gives the subplace's points, parsed from the stored "x,y;" text into a
                // list of PointF.
                System.out.println("entered subplace " + location.getSubplaceId() + " on map " + location.getMapId() + " at " + location.getPosXY());
            }

            @Override
            public void onStayedSubplace(SBMSLocation location) {
                System.out.println("stayed in subplace " + location.getSubplaceId());
            }

            @Override
            public void onExitedSubplace(SBMSLocation location) {
                System.out.println("exited subplace " + location.getSubplaceId());
            }

            @Override
            public void onDebugMessage(String message) {
                // The SDK reports request failures here, e.g. a message starting "getSubplaces
                // error: " when the backend cannot be reached.
                System.out.println("debug: " + message);
            }
        });
        // The URL is set before init so that every request the sync starts goes to it; without the
        // property a local port 8080 address is used.
        SBMSManager.setBackendUrl(System.getProperty("backend", "http://127.0.0.1:8080/beacon/api/v1.1/server/"));
        SBMSManager.init(app);
        // With the default empty token the SDK sends nothing, so the wait below runs out and the
        // run stops.
        SBMSManager.setToken(System.getProperty("token", ""));
        SBMSManager.setEndUserInfo(new SBMSEndUser("Ms", "Dr", "Ada", "Lovelace", "ada@example.org", "female", "en", "1815-12-10"));
        // idleUntil runs the main looper, where Volley delivers answers, every 10 ms until the
        // store holds subplaces or 30000 ms pass; scanning without stored subplaces would match
        // nothing.
        if (!idleUntil(() -> !SBMSManager.getAllSubplaces().isEmpty(), 30000)) {
            System.out.println("no subplaces arrived from " + System.getProperty("backend"));
            return;
        }
        System.out.println(SBMSManager.getAllSubplaces().size() + " subplaces stored");

        // BeaconManager is one instance per application, and both services register their
        // notifiers on it.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        Robolectric.buildService(WEBeaconRangingService.class).create();
        Robolectric.buildService(WEBeaconMonitoringService.class).create();
        // Waits up to 5 s for the ranging service's notifier; the result is not checked, and with
        // none the loop below calls nothing.
        idleUntil(() -> !beaconManager.getRangingNotifiers().isEmpty(), 5000);

        // the radio: one ranging round for each given beacon
        for (String given : System.getProperty("beacons", "5/7/-60,5/8/-55").split(",")) {
            // Each entry is major/minor/rssi, e.g. "5/7/-60" gives major 5, minor 7 and RSSI -60;
            // an entry with fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] parts = given.split("/");
            System.out.println("radio: beacon " + parts[0] + "/" + parts[1] + " at " + parts[2] + " dBm");
            // The UUID comes from RegionFilter, so the built beacon carries the same UUID as the
            // scanned regions and stored subplaces.
            Beacon beacon = new Beacon.Builder().setId1(RegionFilter.getUuid()).setId2(parts[0]).setId3(parts[1]).setRssi(Integer.parseInt(parts[2])).build();
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                List<Beacon> beacons = new ArrayList<>();
                beacons.add(beacon);
                // The region passed is the first one RegionFilter builds, which with stored
                // subplaces is the region of the first major read.
                notifier.didRangeBeaconsInRegion(beacons, RegionFilter.updateScannedRegions().get(0));
            }
            // 1.5 s of looper time lets the ranging broadcast reach SBMSManager and lets any
            // request it starts finish before the next beacon.
            idleUntil(() -> false, 1500);
        }

        // past the 10 s exit timer
        idleUntil(() -> false, 11000);
        // Prints four lines, each ending with the time of that kind of backend exchange, or with
        // nothing if it has not happened.
        System.out.println(SBMSManager.getBackendCommunications());
    }
}
