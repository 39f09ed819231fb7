/*
 * Runs SBMSManager against BeaconBackend, an HTTP server that answers on a free local port, takes
 * one token, serves subplaces from a TSV file and logs every request it gets into a byte buffer.
 * The tests cover the sync order: fetching subplaces, sending end-user info and device info, then
 * posting and clearing cached positions. They also check that a refused step is taken again on the
 * next call, that a failed request is reported and retried after 10 s, and that an empty token
 * sends nothing. Each test starts from resetSdk, and debug messages are collected through the
 * callback.
 */
package com.privolio.sdk.WESBMSManager;

import static com.privolio.sdk.SdkTestSupport.cachedPositions;
import static com.privolio.sdk.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privolio.sdk.SdkTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BeaconBackend;

@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {

    private static final SBMSEndUser ADA = new SBMSEndUser("Ms", "Dr", "Ada", "Lovelace", "ada@example.org", "female", "en", "1815-12-10");

    /**
     * Every onDebugMessage text, checked by count and prefix in the tests.
     */
    private final List<String> debugMessages = new CopyOnWriteArrayList<>();
    /**
     * Filled by the backend's PrintStream, which is opened with auto-flush so a request's log is
     * readable as soon as it is written.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer backend;
    private int port;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // Opening and closing a socket on port 0 yields a free port number for the backend and the
        // SDK's URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set after resetSdk, which installs an empty callback.
        SBMSManager.setCallback(new SBMSManagerCallback() {
            @Override
            public void onDebugMessage(String message) {
                debugMessages.add(message);
            }
        });
        // The URL is set before any init, so even the test that starts no backend sends its
        // requests to this port.
        SBMSManager.setBackendUrl("http://127.0.0.1:" + port + "/beacon/api/v1.1/server/");
    }

    @After
    public void tearDown() {
        // backend stays null in the test that never starts it.
        if (backend != null) {
            backend.stop(0);
        }
    }

    /** Starts the stand-in and the SDK, the stand-in taking this token. */
    private void startBackendTaking(String token) throws Exception {
        // The server is listening before init and before any setToken starts a request.
        backend = BeaconBackend.start(port, token, "stubs/backend/subplaces.tsv", new PrintStream(received, true, "UTF-8"));
        SBMSManager.init(RuntimeEnvironment.getApplication());
    }

    /** Starts the stand-in for this token, then the SDK as an app does, with the same token. */
    private void syncWithBackendTaking(String token) throws Exception {
        startBackendTaking(token);
        // Setting the token starts the sync, and setEndUserInfo gives it the end-user fields to
        // send.
        SBMSManager.setToken(token);
        SBMSManager.setEndUserInfo(ADA);
    }

    private String received() {
        return received.toString();
    }

    @Test
    public void syncFetchesSubplacesSendsInfoAndCachedPositions() throws Exception {
        syncWithBackendTaking("secret");

        // Device info is the last step sent, so a non-empty "sentEndUserDeviceInfo" value means
        // the whole sync ran; on failure the debug messages explain why.
        assertTrue(debugMessages.toString(), idleUntil(() -> !DataBaseHandler.readGeneralValue("sentEndUserDeviceInfo").isEmpty(), 20000));
        List<SBMSBeacon> subplaces = SBMSManager.getAllSubplaces();
        // The three subplaces come from subplaces.tsv; the UUID is stored without dashes in lower
        // case, and major and minor are stored as ints.
        assertEquals(3, subplaces.size());
        assertEquals("a7f98bab700c4f13a5c6197cce1ece37", subplaces.get(0).getIBeaconUuid());
        assertEquals(5, subplaces.get(0).getIBeaconMajor());
        assertEquals(7, subplaces.get(0).getIBeaconMinor());
        assertTrue(received(), received().contains("receiveEndUserInfo.php") && received().contains("data[firstName]=Ada") && received().contains("data[eMail]=ada@example.org"));
        assertTrue(received(), received().contains("receiveEndUserDeviceInfo.php") && received().contains("data[sdkVersion]=2"));
        // Matches a timestamp such as year-month-day hours:minutes:seconds; after the sync, all
        // four lines must carry one, and the last line uses a colon instead of "at".
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        String communications = SBMSManager.getBackendCommunications();
        assertTrue(communications, communications.matches("Last backend communication at " + stamp + "\nLast received subplaces at " + stamp
                + "\nLast sent end user info at " + stamp + "\nLast sent end user device info: " + stamp));

        // A cached position for subplace 2 at RSSI -58; processBackendCommunication posts it, and
        // the wait ends once the cache is empty.
        DataBaseHandler.newOrUpdateSendEndUserPositionsCache(new DataBaseRowSendEndUserPositionCache(-1, "2026-01-02 03:04:05", 2, -58));
        SBMSManager.processBackendCommunication();
        assertTrue(idleUntil(() -> cachedPositions() == 0, 10000));
        assertTrue(received(), received().contains("receiveEndUserPosition.php") && received().contains("localTimestamp=2026-01-02 03:04:05")
                && received().contains("subplaceId=2") && received().contains("subplaceRssi=-58"));
    }

    @Test
    public void refusedStepIsTakenAgainByTheNextCall() throws Exception {
        startBackendTaking("secret");
        // one step pending at a time: subplaces, end user info, device info, then a cached position
        String[] steps = {"receivedSubplaces", "sentEndUserInfo", "sentEndUserDeviceInfo", "position"};
        // For each step, the three general values are set so that only that step's value is empty
        // and the others carry a past timestamp, which leaves that step the only one still to do;
        // for "position" all three are set and one cached position is added.
        for (String step : steps) {
            for (String other : List.of(steps).subList(0, 3)) {
                DataBaseHandler.newOrUpdateGeneral(new DataBaseRowGeneral(-1, 0, other, other.equals(step) ? "" : "2026-01-01 00:00:00"));
            }
            if (step.equals("position")) {
                DataBaseHandler.newOrUpdateSendEndUserPositionsCache(new DataBaseRowSendEndUserPositionCache(-1, "2026-01-02 03:04:05", 2, -58));
            }

            // The backend refuses this token, so the pending step fails; waiting until
            // requestInProgress is false means the answer has been handled.
            SBMSManager.setToken("refused");
            assertTrue(step, idleUntil(() -> !SdkTestSupport.requestInProgress(), 10000));
            // Setting the accepted token starts the sync again, and the same step must now finish:
            // its value becomes non-empty, or the position cache empties.
            SBMSManager.setToken("secret");
            assertTrue(step, idleUntil(() -> step.equals("position") ? cachedPositions() == 0
                    : !DataBaseHandler.readGeneralValue(step).isEmpty(), 10000));
        }
    }

    @Test
    public void failedRequestIsReportedAndRetriedTenSecondsLater() throws Exception {
        // No backend is started here, so the request for subplaces fails at the port from setUp.
        SBMSManager.init(RuntimeEnvironment.getApplication());
        SBMSManager.setToken("secret");

        assertTrue(idleUntil(() -> debugMessages.size() == 1, 10000));
        assertTrue(debugMessages.get(0), debugMessages.get(0).startsWith("getSubplaces error: "));

        // idleFor moves Robolectric's clock 9900 ms on without real waiting; after a short real
        // pause and a further idle there is still one message, so the retry is not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, debugMessages.size());
        // Another 100 ms reaches 10 s, and the retried request fails in the same way, adding the
        // second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(idleUntil(() -> debugMessages.size() == 2, 10000));
        assertTrue(debugMessages.get(1), debugMessages.get(1).startsWith("getSubplaces error: "));
    }

    @Test
    public void emptyTokenSendsNothing() throws Exception {
        // a backend that would take the empty token, so that only the SDK's own check keeps it quiet
        syncWithBackendTaking("");

        // 500 ms of looper time; with an empty token, the backend logs nothing, no error is
        // reported and no subplaces are stored.
        idleUntil(() -> false, 500);
        assertEquals("", received());
        assertTrue(debugMessages.isEmpty());
        assertTrue(SBMSManager.getAllSubplaces().isEmpty());
    }
}
