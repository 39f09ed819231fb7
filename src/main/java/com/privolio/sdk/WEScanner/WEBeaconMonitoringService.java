/*
 * Watches beacon regions for entry and exit and passes each event on as a local broadcast.
 * onCreate adds a frame layout to the shared BeaconManager and binds the service as its consumer.
 * When the library calls onBeaconServiceConnect, the service installs a MonitorNotifier and starts
 * monitoring each region RegionFilter returns: one per known major, or a single default region.
 * Enter and exit both end in sendMessage, which carries the action, UUID, major and minor as
 * intent extras.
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

import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class WEBeaconMonitoringService extends Service implements BeaconConsumer
{
    public class BeaconMonitorServiceBinder extends Binder
    {
        public WEBeaconMonitoringService getService() {
            return WEBeaconMonitoringService.this;
        }
    }

    protected static final String TAG = "Monitoring";
    private BeaconManager beaconManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "Service started!");
        beaconManager = BeaconManager.getInstanceForApplication(getBaseContext());
        // The layout matches a two-byte code at offsets 2-3, then reads a 16-byte first
        // identifier, two-byte second and third identifiers and a one-byte power field.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.bind(WEBeaconMonitoringService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommmand Called");
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        beaconManager.unbind(WEBeaconMonitoringService.this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void sendMessage(String action, String in_uuid, String in_major, String in_minor)
    {
        // Receivers must register with LocalBroadcastManager for this exact action string, and the
        // broadcast never leaves the app's process.
        Intent intent = new Intent("com.com.privolio.com.com.privolio.com.privolio.sdk.webeaconservice.SCAN_MESSAGE");

        intent.putExtra("action", action);
        intent.putExtra("uuid", in_uuid);
        intent.putExtra("major", in_major);
        intent.putExtra("minor", in_minor);

        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    @Override
    public void onBeaconServiceConnect()
    {
        Log.d(TAG, "onBeaconServiceConnect");
        beaconManager.addMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                String action = "enter";
                String in_major = region.getId2().toString();
                // Per-major regions from RegionFilter leave the third identifier null, so
                // String.valueOf yields the text "null" as minor; only the default region gives
                // "0".
                String in_minor = String.valueOf(region.getId3());
                sendMessage(action, RegionFilter.getUuid(), in_major, in_minor);
            }

            @Override
            public void didExitRegion(Region region)
            {
                String action = "exit";
                String in_major = region.getId2().toString();
                String in_minor = String.valueOf(region.getId3());
                sendMessage(action, RegionFilter.getUuid(), in_major, in_minor);
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region)
            {

            }
        });

        try
        {
            // Turn on monitoring for the listed beacon regions:
            List<Region> regions = RegionFilter.updateScannedRegions();
            for (Region t_region : regions)
            {
                beaconManager.startMonitoringBeaconsInRegion(t_region);
            }
        }
        catch (RemoteException e) {    }
    }
}
