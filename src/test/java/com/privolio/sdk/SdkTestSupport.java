package com.privolio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.privolio.sdk.WESBMSManager.DataBaseHandler;
import com.privolio.sdk.WESBMSManager.DataBaseRowSendEndUserPositionCache;
import com.privolio.sdk.WESBMSManager.SBMSManager;
import com.privolio.sdk.WESBMSManager.SBMSManagerCallback;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps the SDK's static state from one test to the next, while a device starts each
 * process anew: this puts that state back as a new process has it.
 */
public final class SdkTestSupport {

    public static void resetSdk() throws Exception {
        RequestQueue queue = (RequestQueue) field("requestQueue").get(null);
        if (queue != null) {
            queue.stop();
        }
        Timer exitTimer = (Timer) field("exitTimer").get(null);
        if (exitTimer != null) {
            exitTimer.cancel();
        }
        field("requestQueue").set(null, null);
        field("exitTimer").set(null, null);
        field("requestInProgress").set(null, false);
        field("currentSubplaceId").set(null, -1L);
        DataBaseHandler.stop();
        SBMSManager.setCallback(new SBMSManagerCallback() {});
    }

    /** Whether SBMSManager waits for a backend answer, and so drops each new backend step. */
    public static boolean requestInProgress() {
        try {
            return field("requestInProgress").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many positions wait in the store to be sent. */
    public static int cachedPositions() {
        return ((DataBaseRowSendEndUserPositionCache[]) DataBaseHandler.readAllDataBaseRowSendEndUserPositionsCache().o1).length;
    }

    /** Runs the main looper, where Volley and LocalBroadcastManager deliver, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = SBMSManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
