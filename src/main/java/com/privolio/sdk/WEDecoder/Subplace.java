/*
 * Mutable holder for one decoded subplace record. It carries every field as a String, exactly as
 * the decoder read it from JSON, including beacon major, minor and map id, which
 * DataBaseRowSubplaces stores as numbers. Nothing is validated or converted on the way in.
 */
package com.privolio.sdk.WEDecoder;

public class Subplace {

    private String subplaceId;
    /**
     * Kept as the raw text from the response; no date parsing happens here.
     */
    private String editedDateAndTime;
    private String editedStatus;
    private String subplaceType;
    private String name;
    private String iBeaconUuid;
    /**
     * Major and minor stay as text here, while DataBaseRowSubplaces types them as int, so moving a
     * value between the two needs a conversion that fails on non-numeric text.
     */
    private String iBeaconMajor;
    private String iBeaconMinor;
    private String mapId;
    /**
     * Points in "x,y;" form with a trailing semicolon, for example "1,2;3,4;". It is empty when
     * the source had no points.
     */
    private String csvPosXY;

    /**
     * Ten positional String parameters in the same order the decoder reads the JSON keys. Callers
     * must keep that order, because the types cannot catch a swap.
     */
    public Subplace(String subplaceId, String editedDateAndTime, String editedStatus, String subplaceType, String name, String iBeaconUuid, String iBeaconMajor, String iBeaconMinor, String mapId, String csvPosXY) {
        this.subplaceId = subplaceId;
        this.editedDateAndTime = editedDateAndTime;
        this.editedStatus = editedStatus;
        this.subplaceType = subplaceType;
        this.name = name;
        this.iBeaconUuid = iBeaconUuid;
        this.iBeaconMajor = iBeaconMajor;
        this.iBeaconMinor = iBeaconMinor;
        this.mapId = mapId;
        this.csvPosXY = csvPosXY;
    }

    public String getSubplaceId() {
        return subplaceId;
    }

    /**
     * Every field has a setter, so a Subplace held in a list or shared between threads can be
     * changed in place after decoding.
     */
    public void setSubplaceId(String subplaceId) {
        this.subplaceId = subplaceId;
    }

    public String getEditedDateAndTime() {
        return editedDateAndTime;
    }

    public void setEditedDateAndTime(String editedDateAndTime) {
        this.editedDateAndTime = editedDateAndTime;
    }

    public String getEditedStatus() {
        return editedStatus;
    }

    public void setEditedStatus(String editedStatus) {
        this.editedStatus = editedStatus;
    }

    public String getSubplaceType() {
        return subplaceType;
    }

    public void setSubplaceType(String subplaceType) {
        this.subplaceType = subplaceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accessors are spelled getiBeacon…/setiBeacon…, unlike SBMSBeacon's getIBeacon… getters, so
     * callers must match each class's naming.
     */
    public String getiBeaconUuid() {
        return iBeaconUuid;
    }

    public void setiBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public String getiBeaconMajor() {
        return iBeaconMajor;
    }

    public void setiBeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public String getiBeaconMinor() {
        return iBeaconMinor;
    }

    public void setiBeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getCsvPosXY() {
        return csvPosXY;
    }

    public void setCsvPosXY(String csvPosXY) {
        this.csvPosXY = csvPosXY;
    }
}
