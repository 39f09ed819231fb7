/*
 * Receives the manager's subplace events and debug messages; subclasses override only the hooks
 * they need, and the defaults do nothing.
 */
package com.privolio.sdk.WESBMSManager;

public abstract class SBMSManagerCallback {
    public void onEnteredSubplace(SBMSLocation location) {
    }

    public void onExitedSubplace(SBMSLocation location) {
    }

    public void onStayedSubplace(SBMSLocation location) {
    }

    public void onDebugMessage(String message) {
    }
}
