/*
 * Checks how RegionFilter.updateScannedRegions builds AltBeacon regions from stored subplaces.
 * With no rows it gives one default region. Otherwise it gives one region per distinct major, in
 * the order the rows are read, and at most 20 regions.
 */
package com.privolio.sdk.WEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privolio.sdk.SdkTestSupport;
import com.privolio.sdk.WESBMSManager.DataBaseHandler;
import com.privolio.sdk.WESBMSManager.DataBaseRowSubplaces;
import com.privolio.sdk.WESBMSManager.SBMSManager;

import java.util.List;

import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionFilterTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        SBMSManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes an active subplace row with the given id, major and minor and the stored UUID; the
     * other fields are fixed.
     */
    private static void store(long id, int major, int minor) {
        DataBaseHandler.newOrUpdateSubplaces(new DataBaseRowSubplaces(id, "2018-03-01 10:00:00", "active", 1, "s" + id, "a7f98bab700c4f13a5c6197cce1ece37", major, minor, "", 1, "1970-01-01 00:00:00", "1970-01-01 00:00:00", -999));
    }

    @Test
    public void noSubplacesGiveOneDefaultRegion() {
        // With no stored rows, the single region has the UUID in dashed form with major 0 and
        // minor 0.
        List<Region> regions = RegionFilter.updateScannedRegions();

        assertEquals(1, regions.size());
        assertEquals("a7f98bab-700c-4f13-a5c6-197cce1ece37", regions.get(0).getId1().toString());
        assertEquals("0", regions.get(0).getId2().toString());
        assertEquals("0", regions.get(0).getId3().toString());
    }

    @Test
    public void oneRegionPerDistinctMajorInFirstSeenOrderAtMostTwenty() {
        // The majors read are 7, 3, 7, then 100 to 124, which makes 27 distinct majors; the cap
        // keeps 7, 3 and 100 to 117, so index 19 holds 117.
        store(1, 7, 1);
        store(2, 3, 1);
        store(3, 7, 2);
        for (int major = 100; major < 125; major++) {
            store(major, major, 1);
        }

        List<Region> regions = RegionFilter.updateScannedRegions();

        assertEquals(20, regions.size());
        assertEquals("7", regions.get(0).getId2().toString());
        assertEquals("3", regions.get(1).getId2().toString());
        assertEquals("100", regions.get(2).getId2().toString());
        assertEquals("117", regions.get(19).getId2().toString());
        // The minor is left null so that any minor under the major matches, and the id is
        // "we-beacon-" followed by the major.
        assertNull(regions.get(0).getId3());
        assertEquals("we-beacon-7", regions.get(0).getUniqueId());
    }
}
