/*
 * Turns beacon sightings into enter, stay and exit events for the app, and syncs data with a
 * backend over HTTP. init opens the local database, seeds device details on first run and
 * subscribes to the scanner's local broadcasts. Each broadcast goes to
 * manageCallbackEnteredBeacon, which updates the subplace rows, picks the beacon to localize by
 * and fires callbacks, while a one-shot timer reports the exit once sightings stop. Positions are
 * queued in a cache table, and processBackendCommunication drains pending work one POST at a time:
 * subplaces first, then end user info, device info and cached positions. All state is static, so
 * init must run before any other call, and setCallback before the first beacon or response
 * arrives.
 */
package com.privolio.sdk.WESBMSManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.privolio.sdk.WEDecoder.GetSubplaceResponseDecoder;
import com.privolio.sdk.WEDecoder.Subplace;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public final class SBMSManager {
    /**
     * Application context kept for the broadcast registration and for creating the Volley queue.
     */
    private static Context appContext = null;
    private static boolean started = false;

    // used for request management
    private static boolean requestInProgress = false;
    /**
     * Created lazily by ensureRequestQueue and reused for every backend request.
     */
    private static RequestQueue requestQueue = null;

    // callback for the app
    private static SBMSManagerCallback callback = null;

    // if no more beacons are received this timer will set the current subplace id to -1 after a while
    private static Timer exitTimer = null;
    /**
     * Subplace id the device is currently in, or -1 for none; both the beacon handler and the exit
     * timer write it while holding the class lock.
     */
    private static long currentSubplaceId = -1;

    // base address of the backend, see setBackendUrl
    private static String backendUrl = "https://backend.example/beacon/api/v1.1/server/";

    // helper
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Must run before any other method. It opens the database, seeds the general rows on first run
     * and clears receivedSubplaces so the subplace list is fetched again. It then registers the
     * broadcast receiver and starts the backend chain. Calling it again repeats the database setup
     * and the fetch, but does not register a second receiver.
     */
    public static void init(Context context) {
        appContext = context;

        // init db-access
        DataBaseHandler.init(appContext, "SBMSDB");

        // start has to run before the inserts below, on both branches.
        if (DataBaseHandler.existDatabase()) {
            // open db (has to be called explicitly now!!)
            DataBaseHandler.start();
        } else {
            // open db (has to be called explicitly now!!)
            DataBaseHandler.start();

            // The database doen't exist yet.
            // start() has created it with its tables (or thrown); create a first row with some basic data (internalHashId, os+version, sdkVersion)...
            // build internalHashId
            Random generator = new Random();
            // Identifier for this install, between 0 and 1999999999, stored as decimal text; it is
            // only created when the database did not exist, so it stays fixed across later inits.
            int randomNumber = generator.nextInt(2000000000);
            String internalHashId = randomNumber + "";
            // build os info string
            Field[] fields = Build.VERSION_CODES.class.getFields();
            // the name of the version code whose value is this device's SDK level
            String OSname = "";
            // Scans the public static fields of VERSION_CODES for one whose value equals this
            // device's level, e.g. SDK_INT 23 gives "M". Fields whose getInt throws are skipped
            // and the first match wins; if none matches, the name stays empty.
            for (Field field : fields) {
                try {
                    if (field.getInt(null) == Build.VERSION.SDK_INT) {
                        OSname = field.getName();
                        break;
                    }
                } catch (Exception e) {
                }
            }
            // Appends the os.version system property, so the stored value reads codename/property.
            String versionRelease = System.getProperty("os.version");
            String os = OSname + "/" + versionRelease;
            // build sdk version info string
            String sbmsSDKVersion = "2";
            // build device info string
            String deviceName = Build.MODEL;
            String deviceCodename = Build.DEVICE;
            String deviceProduct = Build.PRODUCT;
            // Model, device and product joined with '/', later sent as data[deviceInfo].
            String deviceInfo = deviceName + "/" + deviceCodename + "/" + deviceProduct;
            // insert start dataset
            DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "internalHashId", internalHashId));
            DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "os", os));
            DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sdkVersion", sbmsSDKVersion));
            DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "deviceInfo", deviceInfo));
        }

        // set receivedSubplaces to empty
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "receivedSubplaces", ""));

        // hand each beacon that the ranging service broadcasts on to the localization (registered once)
        if (!started) {
            // Keeps a repeated init from registering a second receiver; nothing in this class
            // clears the flag, so the receiver stays for the life of the process.
            started = true;
            LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Stamps the sighting with the local receive time. Major and minor arrive as
                    // string extras and go through Integer.parseInt, so a missing or non-numeric
                    // value throws here; a missing rssi falls back to RSSI_DEFAULT_ERROR_VALUE.
                    manageCallbackEnteredBeacon(new SBMSBeacon(timestampFormat.format(new Date()), intent.getStringExtra("uuid"), Integer.parseInt(intent.getStringExtra("major")), Integer.parseInt(intent.getStringExtra("minor")), intent.getIntExtra("rssi", SBMSBeacon.RSSI_DEFAULT_ERROR_VALUE)));
                }
            }, new IntentFilter("com.privolio.sdk.WEScanner.SCAN_MESSAGE"));
        }

        // check backend communication
        processBackendCommunication();
    }

    /**
     * Has to be set before beacons or backend responses arrive, since those paths call it
     * directly.
     */
    public static void setCallback(SBMSManagerCallback cb) {
        callback = cb;
    }

    public static List<SBMSBeacon> getAllSubplaces(){
        List<SBMSBeacon> retVal = new ArrayList<SBMSBeacon>();

        // get all subplaces/beacon definitions
        ExtendedReturnValue readAllDataBaseRowsSubplaces = DataBaseHandler.readAllDataBaseRowSubplaces();
        // An i1 of 0 marks a successful read; any other value returns the empty list.
        if (readAllDataBaseRowsSubplaces.i1 == 0) {
            DataBaseRowSubplaces[] allRowsSubplaces = (DataBaseRowSubplaces[]) readAllDataBaseRowsSubplaces.o1;
            for (int ii = 0; ii < allRowsSubplaces.length; ii++) {
                // Each row becomes a beacon carrying its last scan time and last RSSI, which is
                // -999 for rows never scanned or not seen recently.
                retVal.add(new SBMSBeacon(allRowsSubplaces[ii].lastScannedTimestamp, allRowsSubplaces[ii].iBeaconUuid, allRowsSubplaces[ii].iBeaconMajor, allRowsSubplaces[ii].iBeaconMinor, allRowsSubplaces[ii].lastRssi));
            }
        }

        return retVal;
    }

    public static void setToken(String token) {
        // Stored in the general table and sent as the token parameter of every request;
        // processBackendCommunication does nothing while it is empty, so setting it is what starts
        // the sync.
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "token", token));

        processBackendCommunication();
    }

    /**
     * Points all backend requests at another base address; it must end with '/'.
     */
    public static void setBackendUrl(String url) {
        // Each request builds its URL from this value when it is made, so a change only affects
        // later requests; names such as getSubplaces.php are appended directly.
        backendUrl = url;
    }

    public static String getToken() {
        return DataBaseHandler.readGeneralValue("token");
    }
    public static void setEndUserInfo(SBMSEndUser endUser) {
        // Stores each field under its own general key; sendEndUserInfo later reads them back from
        // the database, not from endUser.
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "honorific", endUser.getHonorific()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "title", endUser.getTitle()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "firstName", endUser.getFirstName()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastName", endUser.getLastName()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "eMail", endUser.getEMail()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "gender", endUser.getGender()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "language", endUser.getLanguage()));
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "birthday", endUser.getBirthday()));

        // set sentEndUserInfo to empty
        DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserInfo", ""));

        // Clearing sentEndUserInfo above marks the info as pending, so the chain sends it once it
        // reaches that step.
        processBackendCommunication();
    }

    public static String getEndUserInfo() {
        String honorific = DataBaseHandler.readGeneralValue("honorific");
        String title = DataBaseHandler.readGeneralValue("title");
        String firstName = DataBaseHandler.readGeneralValue("firstName");
        String lastName = DataBaseHandler.readGeneralValue("lastName");
        String eMail = DataBaseHandler.readGeneralValue("eMail");
        String gender = DataBaseHandler.readGeneralValue("gender");
        String language = DataBaseHandler.readGeneralValue("language");
        String birthday = DataBaseHandler.readGeneralValue("birthday");
        // Formats the stored values as one line per field for display.
        return "Honorific: " + honorific + "\nTitle: " + title + "\nFirst name: " + firstName + "\nLast name: " + lastName + "\nE-mail: " + eMail + "\nGender: " + gender + "\nLanguage: " + language + "\nBirthday: " + birthday;
    }

    public static String getEndUserDeviceInfo() {
        String internalHashId = DataBaseHandler.readGeneralValue("internalHashId");
        String os = DataBaseHandler.readGeneralValue("os");
        String sdkVersion = DataBaseHandler.readGeneralValue("sdkVersion");
        String deviceInfo = DataBaseHandler.readGeneralValue("deviceInfo");
        return "Internal Hash ID: " + internalHashId + "\nOS: " + os + "\nSDK version: " + sdkVersion + "\nDevice info: " + deviceInfo;
    }

    public static String getBackendCommunications() {
        // Each step value is the local time of that step's last success, or empty while the step
        // is pending.
        String lastBackendCommunication = DataBaseHandler.readGeneralValue("lastBackendCommunication");
        String receivedSubplaces = DataBaseHandler.readGeneralValue("receivedSubplaces");
        String sentEndUserInfo = DataBaseHandler.readGeneralValue("sentEndUserInfo");
        String sentEndUserDeviceInfo = DataBaseHandler.readGeneralValue("sentEndUserDeviceInfo");
        return "Last backend communication at " + lastBackendCommunication + "\nLast received subplaces at " + receivedSubplaces + "\nLast sent end user info at " + sentEndUserInfo + "\nLast sent end user device info: " + sentEndUserDeviceInfo;
    }

    /**
     * Called for each sighting by the broadcast receiver. It is static synchronized, so it shares
     * the class lock with the exit timer task. It records the sighting, resets stale rows, and
     * then decides between staying in the current subplace and entering a new one.
     */
    public static synchronized void manageCallbackEnteredBeacon(SBMSBeacon beacon) {
        // save data in db
        ExtendedReturnValue retVal = DataBaseHandler.updateSubplacesLastScannedTimestampRssi(Tools.formatIBeaconUuid(beacon.getIBeaconUuid()), beacon.getIBeaconMajor(), beacon.getIBeaconMinor(), beacon.getLocalTimestamp(), beacon.getRssi());
        // An i1 of 0 means a stored row matched this uuid, major and minor; sightings of unknown
        // beacons are ignored entirely.
        if (retVal.i1 == 0) {
            // this iBeacon exists in our database,
            // reset the rssi of all iBeacons scanned more than 10 sec ago
            // and
            // find best matching iBeacon for localizing

            String currentTimestamp = timestampFormat.format(new Date());
            // Rows are read after the update, so the received beacon's row already holds the new
            // timestamp and RSSI.
            DataBaseRowSubplaces[] allRowsSubplaces = (DataBaseRowSubplaces[]) DataBaseHandler.readAllDataBaseRowSubplaces().o1;
            int selectedBeaconIndex = -1;
            // The start value equals the RSSI given to reset and never-scanned rows, and the
            // comparison below is strict, so such rows never qualify.
            int maxRSSI = -999;
            long latestTimestampDifference = 0;

            for (int ii = 0; ii < allRowsSubplaces.length; ii++) {
                // Age of each row's last scan against now. Rows older than 10000 get their RSSI
                // set to -999 but keep their timestamp, e.g. a row last scanned 15 s ago.
                long timestampDifference = Tools.getTimeDifferenceMsWithoutSSS(allRowsSubplaces[ii].lastScannedTimestamp, currentTimestamp);
                if (timestampDifference > 10000) {
                    // set rssi to -999
                    DataBaseHandler.updateSubplacesLastScannedTimestampRssi(allRowsSubplaces[ii].iBeaconUuid, allRowsSubplaces[ii].iBeaconMajor, allRowsSubplaces[ii].iBeaconMinor, allRowsSubplaces[ii].lastScannedTimestamp, -999);
                }
                // Only the row of the beacon just received can qualify, and only if it was scanned
                // within 1000; uuids are compared in formatted form on both sides. For example, a
                // sighting at RSSI -70 stored a moment ago selects that row.
                if (Tools.formatIBeaconUuid(allRowsSubplaces[ii].iBeaconUuid).equals(Tools.formatIBeaconUuid(beacon.getIBeaconUuid())) && allRowsSubplaces[ii].iBeaconMajor == beacon.getIBeaconMajor() && allRowsSubplaces[ii].iBeaconMinor == beacon.getIBeaconMinor() && timestampDifference <= 1000 && allRowsSubplaces[ii].lastRssi > maxRSSI) {
                    // find the strongest/closest iBeacon which has been scanned in the last second
                    maxRSSI = allRowsSubplaces[ii].lastRssi;
                    selectedBeaconIndex = ii;
                }
            }

            // location of the selected iBeacon (none when no row qualified)
            SBMSLocation selectedLocation = selectedBeaconIndex == -1 ? null : findLocationBySubplaceId(allRowsSubplaces[selectedBeaconIndex].subplaceId);
            // has the iBeacon changed?
            if (selectedBeaconIndex != -1 && allRowsSubplaces[selectedBeaconIndex].subplaceId == currentSubplaceId) {
                // the subplace has not changed
                // send info to server all 10 seconds
                if (selectedLocation != null) {
                    // keep timer running
                    long timestampDifference = Tools.getTimeDifferenceMsWithoutSSS(allRowsSubplaces[selectedBeaconIndex].lastSentToBackendTimestamp, allRowsSubplaces[selectedBeaconIndex].lastScannedTimestamp);
                    // Queues the position again only when more than 9900 has passed since it was
                    // last queued. For example, last sent at 12:00:00 and scanned at 12:00:10
                    // gives 10000, which is queued, while a gap of 9000 is not.
                    if (timestampDifference > 9900) {
                        // write data to db
                        // update sent cache table for backend communication
                        DataBaseHandler.newOrUpdateSendEndUserPositionsCache(new DataBaseRowSendEndUserPositionCache(-1, allRowsSubplaces[selectedBeaconIndex].lastScannedTimestamp, allRowsSubplaces[selectedBeaconIndex].subplaceId, allRowsSubplaces[selectedBeaconIndex].lastRssi));
                        // update DataBaseRowSubplaces table for backend communication
                        DataBaseHandler.updateSubplacesLastSentToBackendTimestamp(allRowsSubplaces[selectedBeaconIndex].iBeaconUuid, allRowsSubplaces[selectedBeaconIndex].iBeaconMajor, allRowsSubplaces[selectedBeaconIndex].iBeaconMinor, allRowsSubplaces[selectedBeaconIndex].lastScannedTimestamp);
                        // try to send data to backend
                        processBackendCommunication();
                    }

                    // Restarting on every qualifying sighting pushes the exit back, so it fires
                    // only after 10000 with no such sighting.
                    startExitTimer(selectedLocation);

                    // Fires on every qualifying sighting while staying, not only when a position
                    // is queued.
                    callback.onStayedSubplace(selectedLocation);
                }
            } else {
                // the subplace has changed
                // if there was a subplace before, call onExitedSubplace first
                if (selectedBeaconIndex != -1) {
                    // send exit signal only if there was an iBeacon entered before
                    if (currentSubplaceId != -1) {
                        // Looks up the previous subplace by id to report its exit before the new
                        // entry; the report is skipped when that id has no row.
                        SBMSLocation formerLocation = findLocationBySubplaceId(currentSubplaceId);
                        if (formerLocation != null) {
                            callback.onExitedSubplace(formerLocation);
                        }
                    }

                    // Set before the entry is reported, so later sightings of the same subplace
                    // take the staying branch.
                    currentSubplaceId = allRowsSubplaces[selectedBeaconIndex].subplaceId;
                    if (selectedLocation != null) {
                        // write data to db
                        // update cache table for backend communication
                        DataBaseHandler.newOrUpdateSendEndUserPositionsCache(new DataBaseRowSendEndUserPositionCache(-1, allRowsSubplaces[selectedBeaconIndex].lastScannedTimestamp, allRowsSubplaces[selectedBeaconIndex].subplaceId, allRowsSubplaces[selectedBeaconIndex].lastRssi));
                        // update DataBaseRowSubplaces table for backend communication
                        DataBaseHandler.updateSubplacesLastSentToBackendTimestamp(allRowsSubplaces[selectedBeaconIndex].iBeaconUuid, allRowsSubplaces[selectedBeaconIndex].iBeaconMajor, allRowsSubplaces[selectedBeaconIndex].iBeaconMinor, allRowsSubplaces[selectedBeaconIndex].lastScannedTimestamp);
                        // try to send data to backend
                        processBackendCommunication();
                        // The entry is reported after the position is queued and the backend chain
                        // is started; the exit timer is armed last.
                        callback.onEnteredSubplace(selectedLocation);
                        // start timer which declares the localizing as timed out after 10sec
                        startExitTimer(selectedLocation);
                    }
                }
            }
        }
    }

    public static void manageCallbackExitedBeacon(SBMSBeacon beacon) {
        // The given uuid is compared as is while stored uuids are in formatted form, so callers
        // must pass the formatted uuid to get a match; nothing fires when no row matches.
        SBMSLocation location = findLocationByBeacon(beacon.getIBeaconUuid(), beacon.getIBeaconMajor(), beacon.getIBeaconMinor());
        if (location != null) {
            callback.onExitedSubplace(location);
        }
    }

    public static void manageCallbackStayedBeacon(SBMSBeacon beacon) {
        // Same lookup as for exits; staying is reported only for a known beacon.
        SBMSLocation location = findLocationByBeacon(beacon.getIBeaconUuid(), beacon.getIBeaconMajor(), beacon.getIBeaconMinor());
        if (location != null) {
            callback.onStayedSubplace(location);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // backend communication
    // -----------------------------------------------------------------------------------------------------------------

    public static void processBackendCommunication() {
        // Runs at most one request at a time. Each step sets requestInProgress when it queues a
        // request, and its listener clears the flag and calls back here on success. The steps
        // therefore chain in this fixed order until nothing is pending.
        if (!requestInProgress) {
            String token = DataBaseHandler.readGeneralValue("token");
            String receivedSubplaces = DataBaseHandler.readGeneralValue("receivedSubplaces");
            String sentEndUserInfo = DataBaseHandler.readGeneralValue("sentEndUserInfo");
            String sentEndUserDeviceInfo = DataBaseHandler.readGeneralValue("sentEndUserDeviceInfo");

            // An empty token stops the whole chain; setToken starts it again.
            if (token.equals("")) {
                // no token available; it seems that the dev of this app has not yet entered a valid token
            } else {
                // An empty flag means the step is pending, and the earliest pending step wins, so
                // positions wait until subplaces, user info and device info have all succeeded.
                if (receivedSubplaces.equals("")) {
                    // this is the first call after the init method
                    requestSubplaces("2017-01-01 00:00:00");
                } else if (sentEndUserInfo.equals("")) {
                    // end user info has changed
                    sendEndUserInfo();
                } else if (sentEndUserDeviceInfo.equals("")) {
                    // end user device info has not been sent yet
                    sendEndUserDeviceInfo();
                } else {
                    // there is a position cached? then send this data to server!!
                    ExtendedReturnValue readFirstSendEndUserPositionsCache = DataBaseHandler.readFirstSendEndUserPositionsCache();
                    // Only the first cached row is sent per call. It is removed on success and the
                    // chain comes back here for the next, until the cache is empty.
                    if (readFirstSendEndUserPositionsCache.i1 == 0) {
                        // this is what one would expect
                        DataBaseRowSendEndUserPositionCache[] allRowsSendEndUserPositionsCache = (DataBaseRowSendEndUserPositionCache[]) readFirstSendEndUserPositionsCache.o1;
                        // An empty cache ends the chain until a new position or setting calls in
                        // again.
                        if (allRowsSendEndUserPositionsCache != null && allRowsSendEndUserPositionsCache.length > 0) {
                            sendEndUserPosition(allRowsSendEndUserPositionsCache[0].localTimestamp, allRowsSendEndUserPositionsCache[0].subplaceId, allRowsSendEndUserPositionsCache[0].subplaceRssi);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the error listeners after they clear requestInProgress. The Handler binds to the
     * calling thread's looper, which for Volley listeners is the main thread, and retries the
     * chain once after 10000 ms. Another retry is scheduled only if that attempt fails again.
     */
    public static void processBackendCommunicationAfterError() {
        // run processBackendCommunication again in 10 sec
        // this is called when there was an Volley error while sending a request to the backend server
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // => next call of backend will be after 10 sec
                processBackendCommunication();
            }
        }, 10000);
    }

    private static void ensureRequestQueue() {
        // new request queue if necessary
        if (requestQueue == null) {
            // Volley's queue runs requests on its own worker threads and delivers results back on
            // the main thread.
            requestQueue = Volley.newRequestQueue(appContext);
        }
    }

    /**
     * Fetches the subplace definitions. Token and id are read now and captured for getParams, so a
     * token change after this call does not affect this request.
     */
    private static void requestSubplaces(final String fromTimestamp) {
        final String token = DataBaseHandler.readGeneralValue("token");
        final String internalHashId = DataBaseHandler.readGeneralValue("internalHashId");

        ensureRequestQueue();

        String url = backendUrl + "getSubplaces.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A body of exactly "0" is a refusal; anything else is decoded as the JSON list of
                // subplaces.
                if (!response.equals("0")) {
                    // write/update general db
                    String timestamp = timestampFormat.format(new Date());
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastBackendCommunication", timestamp));
                    // Marks the subplaces step done before decoding, so a JSON error still lets
                    // the chain move on to the next step.
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "receivedSubplaces", timestamp));
                    callback.onDebugMessage("receivedSubplaces at " + timestamp);

                    // decode the json array
                    GetSubplaceResponseDecoder subplaceDecoder = new GetSubplaceResponseDecoder(response);
                    List<Subplace> subplaceList;
                    try {
                        subplaceList = subplaceDecoder.decode();
                        for (Subplace sub : subplaceList) {
                            // updates database
                            DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(Long.parseLong(sub.getSubplaceId()), sub.getEditedDateAndTime(), sub.getEditedStatus(), Long.parseLong(sub.getSubplaceType()), sub.getName(), Tools.formatIBeaconUuid(sub.getiBeaconUuid()), Integer.parseInt(sub.getiBeaconMajor()), Integer.parseInt(sub.getiBeaconMinor()), sub.getCsvPosXY(), Long.parseLong(sub.getMapId()), "1970-01-01 00:00:00", "1970-01-01 00:00:00", -999));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared before re-entering; otherwise processBackendCommunication would see
                    // a request still running and do nothing.
                    requestInProgress = false;
                    processBackendCommunication();
                } else {
                    // refused: the step stays pending for the next call
                    requestInProgress = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error leaves receivedSubplaces empty, so the retry repeats this same step.
                callback.onDebugMessage("getSubplaces error: " + error.toString());
                requestInProgress = false;
                processBackendCommunicationAfterError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("internalHashId", internalHashId);
                params.put("fromTimestamp", fromTimestamp);

                return params;
            }
        };
        requestQueue.add(postRequest);

        // Set after queuing. The listeners that clear it are delivered later through the main
        // thread, so when the request is made from that thread they run after this line.
        requestInProgress = true;
    }

    /**
     * Sends the stored end user fields as data[...] parameters. Success stamps sentEndUserInfo,
     * which setEndUserInfo clears again on the next change.
     */
    private static void sendEndUserInfo() {
        final String token = DataBaseHandler.readGeneralValue("token");
        final String internalHashId = DataBaseHandler.readGeneralValue("internalHashId");
        final String honorific = DataBaseHandler.readGeneralValue("honorific");
        final String title = DataBaseHandler.readGeneralValue("title");
        final String firstName = DataBaseHandler.readGeneralValue("firstName");
        final String lastName = DataBaseHandler.readGeneralValue("lastName");
        final String eMail = DataBaseHandler.readGeneralValue("eMail");
        final String gender = DataBaseHandler.readGeneralValue("gender");
        final String language = DataBaseHandler.readGeneralValue("language");
        final String birthday = DataBaseHandler.readGeneralValue("birthday");

        ensureRequestQueue();

        String url = backendUrl + "receiveEndUserInfo.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the exact body "1" counts as success, here and in the device and position
                // steps.
                if (response.equals("1")) {
                    // write/update general db
                    String timestamp = timestampFormat.format(new Date());
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastBackendCommunication", timestamp));
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserInfo", timestamp));
                    callback.onDebugMessage("sentEndUserInfo at " + timestamp);

                    requestInProgress = false;
                    // Continues the chain with whatever step is pending next.
                    processBackendCommunication();
                } else {
                    // refused: the step stays pending for the next call
                    requestInProgress = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error handling
                callback.onDebugMessage("receiveEndUserInfo error: " + error.toString());
                requestInProgress = false;
                processBackendCommunicationAfterError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("internalHashId", internalHashId);
                params.put("data[honorific]", honorific);
                params.put("data[title]", title);
                params.put("data[firstName]", firstName);
                params.put("data[lastName]", lastName);
                params.put("data[eMail]", eMail);
                params.put("data[gender]", gender);
                params.put("data[language]", language);
                params.put("data[birthday]", birthday);

                return params;
            }
        };
        requestQueue.add(postRequest);

        requestInProgress = true;
    }

    /**
     * Sends the device details seeded by init. Nothing in this class clears sentEndUserDeviceInfo
     * after it is stamped, so this step repeats only until its first success.
     */
    private static void sendEndUserDeviceInfo() {
        final String token = DataBaseHandler.readGeneralValue("token");
        final String internalHashId = DataBaseHandler.readGeneralValue("internalHashId");
        final String os = DataBaseHandler.readGeneralValue("os");
        final String sdkVersion = DataBaseHandler.readGeneralValue("sdkVersion");
        final String deviceInfo = DataBaseHandler.readGeneralValue("deviceInfo");

        ensureRequestQueue();

        String url = backendUrl + "receiveEndUserDeviceInfo.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    // write/update general db
                    String timestamp = timestampFormat.format(new Date());
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastBackendCommunication", timestamp));
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "sentEndUserDeviceInfo", timestamp));
                    callback.onDebugMessage("sentEndUserDeviceInfo at " + timestamp);

                    requestInProgress = false;
                    processBackendCommunication();
                } else {
                    // refused: the step stays pending for the next call
                    requestInProgress = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error handling
                callback.onDebugMessage("receiveEndUserDeviceInfo error: " + error.toString());
                requestInProgress = false;
                processBackendCommunicationAfterError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("internalHashId", internalHashId);
                params.put("data[os]", os);
                params.put("data[sdkVersion]", sdkVersion);
                params.put("data[deviceInfo]", deviceInfo);

                return params;
            }
        };
        requestQueue.add(postRequest);

        requestInProgress = true;
    }

    /**
     * Posts one cached position taken from the head row of the cache; the numbers are sent as
     * text, e.g. subplaceId 7 and RSSI -70 become "7" and "-70".
     */
    private static void sendEndUserPosition(final String localTimestamp, final long subplaceId, final int subplaceRssi) {
        final String token = DataBaseHandler.readGeneralValue("token");
        final String internalHashId = DataBaseHandler.readGeneralValue("internalHashId");

        ensureRequestQueue();

        String url = backendUrl + "receiveEndUserPosition.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    // write/update general db
                    String timestamp = timestampFormat.format(new Date());
                    // The cached row is removed only on this success path, so after a refusal or
                    // error it stays at the head and is sent again.
                    DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "lastBackendCommunication", timestamp));
                    callback.onDebugMessage("receiveEndUserPosition (" + localTimestamp + "/" + subplaceId + "/" + subplaceRssi + ") at " + timestamp);

                    // remove this entry from cache table
                    DataBaseHandler.removeFirstSendEndUserPositionsCache();

                    // reset flag
                    requestInProgress = false;
                    processBackendCommunication();
                } else {
                    // refused: the step stays pending for the next call
                    requestInProgress = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error handling
                callback.onDebugMessage("receiveEndUserPosition error: " + error.toString());
                requestInProgress = false;
                processBackendCommunicationAfterError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("internalHashId", internalHashId);
                params.put("localTimestamp", localTimestamp);
                params.put("subplaceId", subplaceId + "");
                params.put("subplaceRssi", subplaceRssi + "");

                return params;
            }
        };
        requestQueue.add(postRequest);

        requestInProgress = true;
    }

    /**
     * Arms a single-shot exit 10000 ms after the call for the given location; any earlier timer is
     * cancelled first, so at most one exit is pending.
     */
    private static void startExitTimer(final SBMSLocation location) {
        // when the timer is started another time, then the first one will be deleted
        if (exitTimer != null) {
            exitTimer.cancel();
            exitTimer.purge();
        }
        // copy the info to a new location
        final SBMSLocation exitLocation = new SBMSLocation(location.getLocalTimestamp(), location.getSubplaceId(), location.getMapId(), location.getPosXY());
        // A cancelled Timer cannot schedule again, so each arming creates a new Timer with its own
        // thread.
        exitTimer = new Timer();
        exitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not the main thread. The app's
                // onExitedSubplace is called from there, never during a beacon's handling.
                synchronized (SBMSManager.class) {
                    // Clears the current subplace, so the next qualifying sighting of any beacon
                    // is handled as an entry.
                    currentSubplaceId = -1;
                    callback.onExitedSubplace(exitLocation);
                }
            }
        }, 10000);
    }

    /**
     * Returns the first row with this id as a location, or null when none matches. posXY must hold
     * integer pairs written as x,y with every pair ending in ';', e.g. "10,20;30,40;" gives
     * (10,20) and (30,40); an empty string gives no points.
     */
    private static SBMSLocation findLocationBySubplaceId(long subplaceId) {
        SBMSLocation retVal = null;
        DataBaseRowSubplaces[] allRowsSubplaces = (DataBaseRowSubplaces[]) DataBaseHandler.readAllDataBaseRowSubplaces().o1;
        for (int ii = 0; ii < allRowsSubplaces.length; ii++) {
            if (allRowsSubplaces[ii].subplaceId == subplaceId) {
                // found it
                // parse posXY and create List<PointF>
                ArrayList<PointF> pos = new ArrayList<PointF>();
                String posString = allRowsSubplaces[ii].posXY;
                String x = "";
                String y = "";
                // Each pass cuts off one x before the comma and one y before the semicolon. A pair
                // without its ';' makes indexOf return -1, and substring then throws.
                while (!posString.equals("")) {
                    x = posString.substring(0, posString.indexOf(","));
                    posString = posString.substring(posString.indexOf(",") + 1);
                    y = posString.substring(0, posString.indexOf(";"));
                    posString = posString.substring(posString.indexOf(";") + 1);
                    pos.add(new PointF(Integer.parseInt(x), Integer.parseInt(y)));
                }
                // The location carries the row's last scan time, which on the staying and entering
                // paths is the sighting just stored.
                retVal = new SBMSLocation(allRowsSubplaces[ii].lastScannedTimestamp, allRowsSubplaces[ii].subplaceId, allRowsSubplaces[ii].mapId, pos);
                break;
            }
        }
        return retVal;
    }

    /**
     * Works like findLocationBySubplaceId, but matches on uuid, major and minor, using null-safe
     * equality for the uuid.
     */
    private static SBMSLocation findLocationByBeacon(String iBeaconUuid, int iBeaconMajor, int iBeaconMinor) {
        SBMSLocation retVal = null;
        DataBaseRowSubplaces[] allRowsSubplaces = (DataBaseRowSubplaces[]) DataBaseHandler.readAllDataBaseRowSubplaces().o1;
        for (int ii = 0; ii < allRowsSubplaces.length; ii++) {
            if (TextUtils.equals(allRowsSubplaces[ii].iBeaconUuid, iBeaconUuid) && allRowsSubplaces[ii].iBeaconMajor == iBeaconMajor && allRowsSubplaces[ii].iBeaconMinor == iBeaconMinor) {
                // found it
                // parse posXY and create List<PointF>
                ArrayList<PointF> pos = new ArrayList<PointF>();
                String posString = allRowsSubplaces[ii].posXY;
                String x = "";
                String y = "";
                while (!posString.equals("")) {
                    x = posString.substring(0, posString.indexOf(","));
                    posString = posString.substring(posString.indexOf(",") + 1);
                    y = posString.substring(0, posString.indexOf(";"));
                    posString = posString.substring(posString.indexOf(";") + 1);
                    pos.add(new PointF(Integer.parseInt(x), Integer.parseInt(y)));
                }
                retVal = new SBMSLocation(allRowsSubplaces[ii].lastScannedTimestamp, allRowsSubplaces[ii].subplaceId, allRowsSubplaces[ii].mapId, pos);
                break;
            }
        }
        return retVal;
    }

}
