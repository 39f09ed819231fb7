/*
 * Checks that GetSubplaceResponseDecoder turns a JSON object with a "subplaces" array into
 * Subplace objects. Each field keeps the string it had in the JSON, and posXY points are flattened
 * to "x,y;" pairs. It also checks that a missing key throws JSONException, that logMap leaves the
 * caller's map as it was, and that a null response decodes to null.
 */
package com.privolio.sdk.WEDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetSubplaceResponseDecoderTest {

    /**
     * One subplace with every value given as a string; %s takes the posXY array, so one template
     * yields both the entry with points and the one without.
     */
    private static final String SUBPLACE = "{\"subplaceId\":\"4\",\"editedDateAndTime\":\"2018-03-01 10:00:00\",\"editedStatus\":\"active\",\"subplaceType\":\"2\",\"name\":\"Counter\","
            + "\"iBeaconUuid\":\"A7F98BAB-700C-4F13-A5C6-197CCE1ECE37\",\"iBeaconMajor\":\"5\",\"iBeaconMinor\":\"8\",\"mapId\":\"3\",\"posXY\":%s}";

    @Test
    public void decodesEachFieldAndThePoints() throws JSONException {
        List<Subplace> subplaces = new GetSubplaceResponseDecoder("{\"subplaces\":[" + String.format(SUBPLACE, "[{\"x\":\"1\",\"y\":\"2\"},{\"x\":\"3\",\"y\":\"4\"}]")
                + "," + String.format(SUBPLACE, "[]") + "]}").decode();

        assertEquals(2, subplaces.size());
        Subplace subplace = subplaces.get(0);
        assertEquals("4", subplace.getSubplaceId());
        assertEquals("2018-03-01 10:00:00", subplace.getEditedDateAndTime());
        assertEquals("active", subplace.getEditedStatus());
        assertEquals("2", subplace.getSubplaceType());
        assertEquals("Counter", subplace.getName());
        assertEquals("A7F98BAB-700C-4F13-A5C6-197CCE1ECE37", subplace.getiBeaconUuid());
        assertEquals("5", subplace.getiBeaconMajor());
        assertEquals("8", subplace.getiBeaconMinor());
        assertEquals("3", subplace.getMapId());
        // Points (1,2) and (3,4) become "1,2;3,4;", each pair closed by a semicolon; the empty
        // array of the second entry gives "".
        assertEquals("1,2;3,4;", subplace.getCsvPosXY());
        assertEquals("", subplaces.get(1).getCsvPosXY());
    }

    @Test(expected = JSONException.class)
    public void missingKeyThrows() throws JSONException {
        // Removing the mapId pair together with its comma keeps the JSON valid, so the
        // JSONException comes from the missing key, not from bad syntax.
        new GetSubplaceResponseDecoder("{\"subplaces\":[" + String.format(SUBPLACE, "[]").replace("\"mapId\":\"3\",", "") + "]}").decode();
    }

    @Test
    public void logMapKeepsTheCallersEntries() {
        Map<String, String> map = new HashMap<>(Map.of("subplaceId", "4", "name", "Counter"));
        // An empty response string is enough here, since only logMap is called.
        new GetSubplaceResponseDecoder("").logMap(map);
        assertEquals(Map.of("subplaceId", "4", "name", "Counter"), map);
    }

    @Test
    public void nullResponseGivesNull() throws JSONException {
        assertNull(new GetSubplaceResponseDecoder(null).decode());
    }
}
