package com.privolio.sdk.WESBMSManager;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * This SBMSLocation class has the Location information.
 */

public class SBMSLocation implements Cloneable {

    private String localTimestamp = null;

    /**
     * The constructor always overwrites these -1 defaults.
     */
    private long subplaceId = -1;
    private long mapId = -1;
    private ArrayList<PointF> posXY = null;

    /**
     * SBMSLocation - default constructor.
     *
     * @param localTimestamp localTimestamp
     * @param subplaceId subplaceId
     * @param mapId mapId
     * @param posXY posXY
     */
    public SBMSLocation(String localTimestamp, long subplaceId, long mapId, ArrayList<PointF> posXY) {
        this.localTimestamp = localTimestamp;
        this.subplaceId = subplaceId;
        this.mapId = mapId;
        this.posXY = posXY;
    }

    /**
     * This clone method allows the object be cloned.
     * Nevertheless it doesn't auto-delete recursively if in future other objects are created inside this one.
     * @return this clone object
     * @throws CloneNotSupportedException if this clone object is not supported.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy. The clone shares the same posXY list and its mutable PointF objects, so
        // editing a point through either copy changes both.
        return super.clone();
    }

    public long getSubplaceId() {
        return subplaceId;
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    public long getMapId() {
        return mapId;
    }

    /**
     * Returns the internal list itself rather than a copy, so caller edits change this location.
     */
    public ArrayList<PointF> getPosXY() {
        return posXY;
    }
}
