/*
 * Turns the stored JSON response into a list of Subplace objects. decode reads the top-level
 * "subplaces" array and copies each entry's string fields in constructor order. It also flattens
 * each entry's "posXY" array of x/y objects into one semicolon-terminated text. A null response
 * yields null rather than an empty list. A missing key or wrong type anywhere throws
 * JSONException, so no partial list is ever returned.
 */
package com.privolio.sdk.WEDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubplaceResponseDecoder extends Decoder {

    private final String tag = "SubplaceDecoder";

    public GetSubplaceResponseDecoder(String response) {
        super(response);
    }

    public List<Subplace> decode () throws JSONException {

        String response = getResponse();
        if (response != null) {
            ArrayList<Subplace> tmpList = new ArrayList<>();

            JSONObject jObj = new JSONObject(response);
            JSONArray jSubplaces = jObj.getJSONArray("subplaces");
            for (int i = 0; i < jSubplaces.length(); i++) {
                JSONObject jSubplace = jSubplaces.getJSONObject(i);

                String subplaceId = jSubplace.getString("subplaceId");
                String editedDateAndTime = jSubplace.getString("editedDateAndTime");
                String editedStatus = jSubplace.getString("editedStatus");
                String subplaceType = jSubplace.getString("subplaceType");
                String name = jSubplace.getString("name");
                String iBeaconUuid = jSubplace.getString("iBeaconUuid");
                String iBeaconMajor = jSubplace.getString("iBeaconMajor");
                String iBeaconMinor = jSubplace.getString("iBeaconMinor");
                String mapId = jSubplace.getString("mapId");
                // Each point appends "x,y;", so points (1,2) and (3,4) give "1,2;3,4;". An empty
                // posXY array leaves the empty string.
                String csvPosXY = "";
                JSONArray jPosXY = jSubplace.getJSONArray("posXY");
                for (int j = 0; j < jPosXY.length(); j++) {
                    JSONObject jXY = jPosXY.getJSONObject(j);
                    String x = jXY.getString("x");
                    String y = jXY.getString("y");
                    csvPosXY = csvPosXY + x + "," + y + ";";
                }

                // All arguments are Strings and are passed by position, so swapping two of them
                // still compiles but silently mislabels the data.
                tmpList.add(new Subplace(subplaceId, editedDateAndTime, editedStatus, subplaceType, name, iBeaconUuid, iBeaconMajor, iBeaconMinor, mapId, csvPosXY));
            }

            return tmpList;
        }

        return null;
    }
}
