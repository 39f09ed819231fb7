/*
 * Tests DataBaseHandler's SQLite store "SBMSDB", both through SBMSManager.init and directly. It
 * checks that the first init creates the store and that later inits keep its internal hash id. It
 * also checks the four seeded subplace types, round-tripping of token and end-user info, and the
 * mapping of subplace rows to SBMSBeacon objects. Finally it checks that an export is
 * byte-identical to the store and that delete removes the file.
 */
package com.privolio.sdk.WESBMSManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.privolio.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // a port that nothing serves: the requests that setToken starts stay on this machine
        SBMSManager.setBackendUrl("http://127.0.0.1:9/");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initOnNewDeviceCreatesStoreAndKeepsItsHashId() {
        // On a fresh store, init creates the database and writes the general values checked below.
        SBMSManager.init(app);

        assertTrue(DataBaseHandler.existDatabase());
        String hashId = DataBaseHandler.readGeneralValue("internalHashId");
        assertTrue(hashId, hashId.matches("\\d+"));
        String os = DataBaseHandler.readGeneralValue("os");
        // the name of SDK level 35, the level robolectric.properties sets
        assertEquals("VANILLA_ICE_CREAM/" + System.getProperty("os.version"), os);
        // Four lines joined by newlines: hash id, OS as build name and os.version, SDK version,
        // then model, device and product.
        assertEquals("Internal Hash ID: " + hashId + "\nOS: " + os + "\nSDK version: 2\nDevice info: " + Build.MODEL + "/" + Build.DEVICE + "/" + Build.PRODUCT,
                SBMSManager.getEndUserDeviceInfo());
        // o1 holds the array of rows read, and the store starts with four subplace type rows.
        assertEquals(4, ((DataBaseRowLookupSubplaceType[]) DataBaseHandler.readAllDataBaseRowLookupSubplaceTypes().o1).length);

        // A second init keeps the same hash id, so one is made only when none is stored.
        SBMSManager.init(app);
        assertEquals(hashId, DataBaseHandler.readGeneralValue("internalHashId"));
    }

    @Test
    public void startOnNewDeviceCreatesTheTables() {
        // DataBaseHandler also works without SBMSManager: init with a context and database name,
        // then start creates the tables.
        DataBaseHandler.init(app, "SBMSDB");
        DataBaseHandler.start();

        assertEquals(4, ((DataBaseRowLookupSubplaceType[]) DataBaseHandler.readAllDataBaseRowLookupSubplaceTypes().o1).length);
        // An i1 of 0 reports success here, as it does for export and delete below.
        assertEquals(0, DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, "token", "secret")).i1);
        assertEquals("secret", DataBaseHandler.readGeneralValue("token"));
    }

    @Test
    public void tokenAndEndUserInfoRoundTrip() {
        SBMSManager.init(app);
        // Before any backend exchange each line ends with an empty time.
        assertEquals("Last backend communication at \nLast received subplaces at \nLast sent end user info at \nLast sent end user device info: ",
                SBMSManager.getBackendCommunications());

        SBMSManager.setEndUserInfo(new SBMSEndUser("Ms", "Dr", "Ada", "Lovelace", "ada@example.org", "female", "en", "1815-12-10"));
        assertEquals("Honorific: Ms\nTitle: Dr\nFirst name: Ada\nLast name: Lovelace\nE-mail: ada@example.org\nGender: female\nLanguage: en\nBirthday: 1815-12-10",
                SBMSManager.getEndUserInfo());

        assertEquals("", SBMSManager.getToken());
        // setToken also starts requests, which go to port 9 and fail without affecting the stored
        // token.
        SBMSManager.setToken("secret");
        assertEquals("secret", SBMSManager.getToken());
    }

    @Test
    public void getAllSubplacesGivesOneBeaconPerRow() {
        SBMSManager.init(app);
        assertTrue(SBMSManager.getAllSubplaces().isEmpty());

        // Each row becomes one beacon: the edited timestamp becomes localTimestamp, UUID, major
        // and minor are copied, and the last column becomes the RSSI, here -61.
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(1, "2018-03-01 10:00:00", "active", 1, "Entrance", "a7f98bab700c4f13a5c6197cce1ece37", 5, 7, "10,20;", 1, "1970-01-01 00:00:00", "2018-03-01 10:00:00", -61));
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(2, "2018-03-01 10:05:00", "active", 2, "Counter", "a7f98bab700c4f13a5c6197cce1ece37", 6, 8, "50,60;", 1, "1970-01-01 00:00:00", "2018-03-01 10:05:00", -999));

        List<SBMSBeacon> beacons = SBMSManager.getAllSubplaces();
        assertEquals(2, beacons.size());
        SBMSBeacon first = beacons.get(0);
        assertEquals("2018-03-01 10:00:00", first.getLocalTimestamp());
        assertEquals("a7f98bab700c4f13a5c6197cce1ece37", first.getIBeaconUuid());
        assertEquals(5, first.getIBeaconMajor());
        assertEquals(7, first.getIBeaconMinor());
        assertEquals(-61, first.getRssi());
        assertEquals(6, beacons.get(1).getIBeaconMajor());
        assertEquals(8, beacons.get(1).getIBeaconMinor());
    }

    @Test
    public void exportCopiesTheDatabaseAndDeleteRemovesIt() throws Exception {
        SBMSManager.init(app);
        File copy = new File(app.getCacheDir(), "export.db");

        ExtendedReturnValue exported = DataBaseHandler.exportDatabase(copy.getPath());
        assertEquals(0, exported.i1);
        assertEquals("\"SBMSDB\" exported to \"" + copy.getPath() + "\"", exported.s1);
        // The export is a byte-for-byte copy of the database file.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("SBMSDB").toPath()), Files.readAllBytes(copy.toPath()));

        // A path beneath the exported file, which is a regular file, cannot be created, so export
        // gives -1 and an empty message.
        ExtendedReturnValue failed = DataBaseHandler.exportDatabase(new File(copy, "no/such/dir.db").getPath());
        assertEquals(-1, failed.i1);
        assertEquals("", failed.s1);

        assertEquals(0, DataBaseHandler.deleteDatabase().i1);
        assertFalse(DataBaseHandler.existDatabase());
    }
}
