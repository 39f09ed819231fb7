/*
 * Row held in public fields that pairs a subplace-type id with an int value and a name.
 */
package com.privolio.sdk.WESBMSManager;

public class DataBaseRowLookupSubplaceType {

    public long lookupSubplaceTypeId = 0;
    public int value = 0;
    public String name = "";

    public DataBaseRowLookupSubplaceType(long lookupSubplaceTypeId, int value, String name) {
        this.lookupSubplaceTypeId = lookupSubplaceTypeId;
        this.value = value;
        this.name = name;
    }
}
