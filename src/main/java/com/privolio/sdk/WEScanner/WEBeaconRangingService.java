/*
 * Ranges beacon regions and, on each ranging callback, reports one beacon as the strongest heard
 * by local broadcast. The strongest RSSI, major and minor live in fields across callbacks, so a
 * beacon only replaces the remembered one by beating the best signal seen since the last reset.
 * When no beacon beats it in a round but the remembered beacon is still heard, that beacon is
 * reported with its current RSSI instead. Quiet callbacks raise monitorCounter, and once it
 * exceeds maxMonitorCount the remembered beacon is cleared and ranging is stopped and restarted
 * for regions rebuilt by RegionFilter.
 */
package com.privolio.sdk.WEScanner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class WEBeaconRangingService extends Service implements BeaconConsumer
{
    public class WEBeaconRangingServiceBinder extends Binder
    {
        public WEBeaconRangingService getService() {return WEBeaconRangingService.this;}
    }

    protected static final String TAG = "WEBeaconRangingService";
    private BeaconManager beaconManager;
    /**
     * Because the check is '>', the refresh happens on the 21st callback since the last new best,
     * not the 20th.
     */
    private static int maxMonitorCount = 20; // Refresh monitoring after 20 scanning quiet periods
    private int monitorCounter = 0;
    /**
     * A beacon must exceed this value to become strongest; it carries over between callbacks and
     * is set back to -99 on each refresh, while "0" in the two fields below marks that no beacon
     * is remembered.
     */
    private int strongestRssi = -99;
    private String strongestMajor = "0";
    private String strongestMinor = "0";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "Service started!");
        beaconManager = BeaconManager.getInstanceForApplication(getBaseContext());
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.bind(WEBeaconRangingService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommmand Called");
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        beaconManager.unbind(WEBeaconRangingService.this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Blocks the calling thread for 100 ms after each broadcast; an interrupt during that wait
     * reaches the callers below as InterruptedException.
     */
    public void sendMessage(String action, String in_uuid, String in_major, String in_minor, int in_rssi) throws InterruptedException
    {
        Intent intent = new Intent("com.privolio.sdk.WEScanner.SCAN_MESSAGE");

        intent.putExtra("action", action);
        intent.putExtra("uuid", in_uuid);
        intent.putExtra("major", in_major);
        intent.putExtra("minor", in_minor);
        intent.putExtra("rssi", in_rssi);

        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

        Thread.sleep(100);
    }

    @Override
    public void onBeaconServiceConnect()
    {
        Log.d(TAG, "onBeaconServiceConnect");
        beaconManager.addRangeNotifier(new RangeNotifier()
        {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                Log.i(TAG, "didRangeBeaconsInRegion: MONITOR COUNTER = " + Integer.toString(monitorCounter));

                if (beacons.size() > 0)
                {
                    String in_major = "0";
                    String in_minor = "0";
                    // -999 marks that the remembered beacon was not heard this round; any real
                    // RSSI replaces it.
                    int previousRssi = -999;

                    for (Beacon beacon : beacons)
                    {
                        // Cover our last know rssi, so later we can use it if needed:
                        if (strongestMajor.equals(beacon.getId2().toString()) &&
                                strongestMinor.equals(beacon.getId3().toString()))
                        {
                            // If several entries match the currently remembered beacon, the RSSI
                            // of the last one is kept.
                            previousRssi = beacon.getRssi();
                        }

                        // And find the strongest
                        if (beacon.getRssi() > strongestRssi)
                        {
                            // This compares against the kept best, not this round's best: starting
                            // from -99, A at -70 and B at -80 make A strongest, and in the next
                            // round A at -75 and B at -72 beat nothing, so in_major stays "0".
                            strongestRssi = beacon.getRssi();
                            strongestMajor = beacon.getId2().toString();
                            strongestMinor = beacon.getId3().toString();
                            in_major = strongestMajor;
                            in_minor = strongestMinor;
                        }
                    }

                    // Only a new best found in this round resets the quiet count and is reported
                    // with its own RSSI.
                    if  (!in_major.equals("0") &&
                            !in_minor.equals("0") &&
                            !strongestMajor.equals("0") &&
                            !strongestMinor.equals("0"))
                    {
                        monitorCounter = 0;

                        Log.i(TAG, "didRangeBeaconsInRegion: Beacon " + strongestMajor + "/" + strongestMinor + " rssi: " + strongestRssi);
                        try
                        {
                            sendMessage("scan", RegionFilter.getUuid(), strongestMajor, strongestMinor, strongestRssi);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // If we don't have a valid signal this round, but we have a strong signal on our list, reuse it:
                    else if (in_major.equals("0") &&
                            in_minor.equals("0") &&
                            previousRssi!=-999)
                    {
                        // Continuing the example, A is reported again with -75 from previousRssi
                        // while strongestRssi stays at -70, and the round still counts as quiet.
                        monitorCounter = monitorCounter + 1;
                        Log.i(TAG, "didRangeBeaconsInRegion: Updating Previous Beacon " + strongestMajor + "/" + strongestMinor + " rssi: " + previousRssi);
                        try
                        {
                            sendMessage("scan", RegionFilter.getUuid(), strongestMajor, strongestMinor, previousRssi);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        monitorCounter = monitorCounter + 1;
                    }
                }
                else
                {
                    // An empty callback also counts as quiet.
                    monitorCounter = monitorCounter + 1;
                }

                // Need to refresh ranging? (happens after maxMonitorCount quiet rounds)
                if (monitorCounter>maxMonitorCount)
                {
                    // Restoring the -99 floor lets any beacon win the next round, even one weaker
                    // than the old best.
                    monitorCounter = 0;
                    // Reset our rssi and subplace:
                    strongestRssi = -99;
                    strongestMajor = "0";
                    strongestMinor = "0";

                    try
                    {
                        // Regions are rebuilt from the current subplace list, and each one is
                        // stopped and then started again.
                        List<Region> regions = RegionFilter.updateScannedRegions();
                        for (Region t_region : regions)
                        {
                            beaconManager.stopRangingBeaconsInRegion(t_region);
                            beaconManager.startRangingBeaconsInRegion(t_region);
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        try
        {
            // Turn on ranging for the listed beacon regions:
            List<Region> regions = RegionFilter.updateScannedRegions();
            for (Region t_region : regions)
            {
                // All regions share the single RangeNotifier above, so the counter and the
                // remembered beacon are shared across every ranged region.
                beaconManager.startRangingBeaconsInRegion(t_region);
            }
        }
        catch (RemoteException e) {    }
    }
}
