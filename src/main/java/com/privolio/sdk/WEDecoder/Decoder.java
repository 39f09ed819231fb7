/*
 * Base class for response decoders: it holds a raw response string that subclasses read through
 * getResponse, plus a helper that writes map entries to the debug log.
 */
package com.privolio.sdk.WEDecoder;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public class Decoder {

    private String response;

    public Decoder(String response) {
        this.response = response;
    }

    public String getResponse () {
        return response;
    }

    public void setResponse (String response) {
        this.response = response;
    }

    /**
     * Uses a raw Map, so keys and values of any type are printed through string concatenation.
     */
    public void logMap (Map map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Log.d("Decoder log", "printMap: "+pair.getKey() + " = " + pair.getValue());
        }
    }

}
