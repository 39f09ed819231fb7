/*
 * Row held in public fields that combines a subplace's server data with local tracking state: the
 * last backend-send time, the last scan time and the last RSSI. Unlike Subplace, major, minor,
 * type id and map id are typed as int or long.
 */
package com.privolio.sdk.WESBMSManager;

public class DataBaseRowSubplaces {

    /**
     * subplaceId
     * editedDateAndTime
     * editedStatus
     * lookupSubplaceTypeId
     * name
     * iBeaconUuid
     * iBeaconMajor
     * iBeaconMinor
     * posXY
     * mapId
     * lastSentToBackendTimestamp
     * lastScannedTimestamp
     * lastRssi
     */

    public long subplaceId = 0;
    public String editedDateAndTime = "";
    public String editedStatus = "";
    /**
     * Held as a long id, whereas Subplace carries the type as a string.
     */
    public long lookupSubplaceTypeId = 0;
    public String name = "";
    public String iBeaconUuid = "";
    public int iBeaconMajor = 0;
    public int iBeaconMinor = 0;
    public String posXY = "";
    public long mapId = 0;
    public String lastSentToBackendTimestamp = "";
    public String lastScannedTimestamp = "";
    public int lastRssi = 0;

    /**
     * The only constructor overwrites every field, so the initial values above never survive, and
     * null string arguments leave null fields.
     */
    public DataBaseRowSubplaces(long subplaceId, String editedDateAndTime, String editedStatus, long lookupSubplaceTypeId, String name, String iBeaconUuid, int iBeaconMajor, int iBeaconMinor, String posXY, long mapId, String lastSentToBackendTimestamp, String lastScannedTimestamp, int lastRssi) {
        this.subplaceId = subplaceId;
        this.editedDateAndTime = editedDateAndTime;
        this.editedStatus = editedStatus;
        this.lookupSubplaceTypeId = lookupSubplaceTypeId;
        this.name = name;
        this.iBeaconUuid = iBeaconUuid;
        this.iBeaconMajor = iBeaconMajor;
        this.iBeaconMinor = iBeaconMinor;
        this.posXY = posXY;
        this.mapId = mapId;
        this.lastSentToBackendTimestamp = lastSentToBackendTimestamp;
        this.lastScannedTimestamp = lastScannedTimestamp;
        this.lastRssi = lastRssi;
    }
}
