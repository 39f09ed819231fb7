/*
 * Row of a position cache held in public fields: its own id, a local timestamp as text, a subplace
 * id and a signal strength.
 */
package com.privolio.sdk.WESBMSManager;

public class DataBaseRowSendEndUserPositionCache {

    /**
     * sendEndUserPositionCacheId
     * localTimestamp
     * subplaceId
     * subplaceRssi
     */

    public long sendEndUserPositionCacheId = 0;
    public String localTimestamp = "";
    public long subplaceId = 0;
    /**
     * Plain int RSSI. SBMSBeacon uses -127 as its error default, whereas a row's value is whatever
     * the caller supplies.
     */
    public int subplaceRssi = 0;

    public DataBaseRowSendEndUserPositionCache(long sendEndUserPositionCacheId, String localTimestamp, long subplaceId, int subplaceRssi) {
        this.sendEndUserPositionCacheId = sendEndUserPositionCacheId;
        this.localTimestamp = localTimestamp;
        this.subplaceId = subplaceId;
        this.subplaceRssi = subplaceRssi;
    }
}
