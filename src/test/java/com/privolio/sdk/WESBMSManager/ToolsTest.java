/*
 * Checks the Tools helpers: rounding a float to the nearest int, reading a byte as unsigned,
 * measuring the time between timestamps with and without milliseconds (including unparsable
 * input), and formatting iBeacon UUIDs.
 */
package com.privolio.sdk.WESBMSManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void floatToIntRounderRoundsToTheNearest() {
        // 2.5 rounds up to 3, 2.4 down to 2, and -1.7 to -2.
        assertEquals(3, Tools.floatToIntRounder(2.5f));
        assertEquals(2, Tools.floatToIntRounder(2.4f));
        assertEquals(-2, Tools.floatToIntRounder(-1.7f));
    }

    @Test
    public void byteToUnsignedIntDropsTheSign() {
        // Byte -16 has bits 11110000, which read unsigned is 240.
        assertEquals(240, Tools.byteToUnsignedInt((byte) -16));
        assertEquals(127, Tools.byteToUnsignedInt((byte) 127));
    }

    @Test
    public void timeDifferences() throws Exception {
        assertEquals(1500, Tools.getTimeDifferenceMs("2020-01-01 12:00:00.000", "2020-01-01 12:00:01.500"));
        assertEquals(10000, Tools.getTimeDifferenceMsWithoutSSS("2020-01-01 12:00:00", "2020-01-01 12:00:10"));
        // a failing first date leaves both at 0, a failing second date leaves only it at 0
        assertEquals(0, Tools.getTimeDifferenceMs("bad", "2020-01-01 12:00:01.500"));
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-01 12:00:00").getTime();
        // The first date parses to start and the bad second date counts as 0, so the result is 0 -
        // start.
        assertEquals(-start, Tools.getTimeDifferenceMsWithoutSSS("2020-01-01 12:00:00", "bad"));

        // The one-argument form measures from the given time to now; five seconds back gives at
        // least 5000, and the 60000 bound allows for slow runs.
        String fiveSecondsAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - 5000));
        long sinceThen = Tools.getTimeDifferenceMs(fiveSecondsAgo);
        assertTrue(String.valueOf(sinceThen), sinceThen >= 5000 && sinceThen < 60000);
        // An unparsable date counts as 0, so the difference is close to the current milliseconds
        // since the epoch.
        long sinceEpoch = Tools.getTimeDifferenceMs("bad");
        assertTrue(String.valueOf(sinceEpoch), Math.abs(System.currentTimeMillis() - sinceEpoch) < 60000);
    }

    @Test
    public void formatIBeaconUuidDropsDashesAndLowersCase() {
        // The dashes go and the letters turn lower case, giving the form that stored subplace rows
        // hold.
        assertEquals("a7f98bab700c4f13a5c6197cce1ece37", Tools.formatIBeaconUuid("A7F98BAB-700C-4F13-A5C6-197CCE1ECE37"));
    }
}
