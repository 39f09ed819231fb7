/*
 * Row of a key/value table held in public fields: a numeric id, an editable flag stored as an int,
 * and the key and value strings.
 */
package com.privolio.sdk.WESBMSManager;

public class DataBaseRowGeneral {

    public long generalId = 0;
    public int userEditable = 0;
    public String generalKey = "";
    public String generalValue = "";

    public DataBaseRowGeneral(long generalId, int userEditable, String generalKey, String generalValue) {
        this.generalId = generalId;
        this.userEditable = userEditable;
        this.generalKey = generalKey;
        this.generalValue = generalValue;
    }
}
