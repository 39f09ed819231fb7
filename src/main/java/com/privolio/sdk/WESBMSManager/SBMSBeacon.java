package com.privolio.sdk.WESBMSManager;

/**
 * This SBMSBeacon class has the Beacon information.
 */

public class SBMSBeacon implements Cloneable {

    private String localTimestamp = null;

    private String iBeaconUuid = "";
    private int iBeaconMajor = 0;
    private int iBeaconMinor = 0;
    private int rssi = 0;

    /**
     * The constructor never substitutes this constant, since the rssi field starts at 0. Callers
     * must pass it explicitly to mark an unreadable signal.
     */
    public static final int RSSI_DEFAULT_ERROR_VALUE = -127;

    /**
     * SBMSBeacon - default constructor.
     *
     * @param localTimestamp localTimestamp
     * @param iBeaconUuid iBeaconUuid
     * @param iBeaconMajor iBeaconMajor
     * @param iBeaconMinor iBeaconMinor
     * @param rssi rssi
     */
    public SBMSBeacon(String localTimestamp, String iBeaconUuid, int iBeaconMajor, int iBeaconMinor, int rssi) {
        this.localTimestamp = localTimestamp;
        this.iBeaconUuid = iBeaconUuid;
        this.iBeaconMajor = iBeaconMajor;
        this.iBeaconMinor = iBeaconMinor;
        this.rssi = rssi;
    }

    /**
     * This clone method allows the object be cloned.
     * Nevertheless it doesn't auto-delete recursively if in future other objects are created inside this one.
     * @return this clone object
     * @throws CloneNotSupportedException if this clone object is not supported.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy. Every field is an immutable String or an int, so the clone shares no
        // mutable state with the original.
        return super.clone();
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    public String getIBeaconUuid() {
        return iBeaconUuid;
    }

    public int getIBeaconMajor() {
        return iBeaconMajor;
    }

    public int getIBeaconMinor() {
        return iBeaconMinor;
    }

    public int getRssi() {
        return rssi;
    }
}
