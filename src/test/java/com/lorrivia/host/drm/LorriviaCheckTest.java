/*
 * Tests the store-based licence check from the caller's side. ExampleCaller subclasses Lorrivia
 * and is passed to startInitlization as its own observer, recording the last status, message and
 * dialog it is given. With no store installed, the check fails at once and sends no broadcast.
 * With a store installed, requests go out as broadcasts under DRM_REQUEST_ACTION_FILTER, and the
 * test answers under LORRIVIA_SDK_RESPONSE_ACTION_FILTER, idling the main looper so that replies
 * and the response timer run.
 */
package com.lorrivia.host.drm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence check as a caller runs it; the test plays the store app where one is needed. */
@RunWith(RobolectricTestRunner.class)
public class LorriviaCheckTest {

    /** The caller's part: its own Lorrivia, which is also the observer and records what it is told. */
    static class ExampleCaller extends Lorrivia implements LorriviaDrmObserver {
        /**
         * Holds either an init status or a response status, whichever callback ran last.
         */
        Object status;
        String message;
        ActionDialog dialog;
        /**
         * Set only by onVerifyAppSuccess and never reset, so once it is true it stays true.
         */
        boolean valid;

        ExampleCaller(Context context) {
            super("example", context);
        }

        public void onInitFailure(LorriviaDRMInitStatus status, ActionDialog dialog) {
            this.status = status;
            this.dialog = dialog;
        }

        public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus status, ActionDialog dialog) {
            // Forwards with a null message, so a later failure without a message clears an earlier
            // one.
            onServiceFailure(status, null, dialog);
        }

        public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus status, String message, ActionDialog dialog) {
            this.status = status;
            this.message = message;
            this.dialog = dialog;
        }

        public void onVerifyAppSuccess() {
            valid = true;
        }
    }

    private Application app;
    private ExampleCaller caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The verify request must carry this ID, and a reply naming any other device is refused.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        caller = new ExampleCaller(app);
    }

    @Test
    public void withoutStoreTheCheckAsksToInstallIt() {
        // No store package is installed here, so the check fails before anything waits on the
        // looper.
        caller.startInitlization(caller);

        assertEquals(Lorrivia.LorriviaDRMInitStatus.APP_STORE_NOT_INSTALLED_FAILURE, caller.status);
        assertEquals("Licence check", caller.dialog.getTitle());
        assertEquals("This app checks its licence through the store app. Please install the store app.",
                caller.dialog.getMessage());
        assertEquals("Install the store", caller.dialog.getPosActionButton().getLabel());
        assertEquals("market://details?id=com.lorrivia.xgen", caller.dialog.getPosActionButton().getAction());
        assertEquals("Exit", caller.dialog.getNegActionButton().getLabel());
        assertFalse(caller.valid);
        // Failing before the store is contacted means no request broadcast was sent.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void storeRepliesReachTheObserver() throws Exception {
        startWithStore();
        JSONObject request = lastRequest();
        // The first request asks whether the service is available, and it names this app's
        // package.
        assertEquals(DRMRequest.DRM_REQUEST_SERVICE_AVAILABLE, request.getInt("requestId"));
        assertEquals("com.game.drisk", request.getString("packageName"));

        // A reply with responseId 1 and an empty map counts as available, so the next request sent
        // is the verify one.
        reply("{\"responseId\":1,\"responseMap\":{}}");
        request = lastRequest();
        assertEquals(DRMRequest.DRM_REQUEST_VERFIY_APP, request.getInt("requestId"));
        JSONObject map = request.getJSONObject("requestMap");
        assertEquals("device-1", map.getString("AndroidID"));

        // A status other than APP_IS_VALID reaches onServiceFailure, with ApiMessage as the
        // message and the reply's ActionDialog as the dialog.
        reply(verifyReply("SECURITY_THREAT", "device-1", "not bought"));
        assertEquals(SDKResponse.LorriviaDRMResponseStatus.SECURITY_THREAT, caller.status);
        assertEquals("not bought", caller.message);
        assertEquals("Buy", caller.dialog.getMessage());
        assertFalse(caller.valid);

        // Even APP_IS_VALID is turned into SECURITY_THREAT, with its own message, when AndroidID
        // names another device.
        reply(verifyReply("APP_IS_VALID", "device-2", null));
        assertEquals(SDKResponse.LorriviaDRMResponseStatus.SECURITY_THREAT, caller.status);
        assertEquals("The licence reply was not meant for this device.", caller.message);
        assertFalse(caller.valid);

        // A reply that is not JSON gives SERVICE_PARSER_ERROR rather than an exception.
        reply("not json");
        assertEquals(SDKResponse.LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR, caller.status);
        assertEquals("The licence reply could not be read.", caller.message);
        assertFalse(caller.valid);

        // Cleared so that the last assertion shows no failure callback, not even the timeout, ran
        // after the success.
        caller.status = null;
        reply(verifyReply("APP_IS_VALID", map.getString("AndroidID"), null));
        assertTrue(caller.valid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME));
        assertNull(caller.status);
    }

    @Test
    public void silentStoreTimesOut() {
        startWithStore();
        // Nothing is reported before the wait has passed.
        assertNull(caller.status);
        // With no reply, advancing the clock by RESPONSE_WAIT_MAX_TIME runs the timeout, which
        // reports the service as unavailable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME));

        assertEquals(Lorrivia.LorriviaDRMInitStatus.DRM_SERVICE_NOT_AVAILABLE_FAILURE, caller.status);
        assertEquals("The licence check could not start. Please try again later.", caller.dialog.getMessage());
        assertEquals("Help", caller.dialog.getPosActionButton().getLabel());
        assertFalse(caller.valid);
    }

    private void startWithStore() {
        PackageInfo store = new PackageInfo();
        // A package named STORE_PACKAGE is how the check finds the store.
        store.packageName = PackageHelper.STORE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(store);
        // an installed app is signed; Robolectric's own package has no signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        // Idling after the start lets the first request broadcast go out before the test reads it.
        caller.startInitlization(caller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastRequest() throws Exception {
        Intent sent = null;
        // Keeps the last request broadcast and skips all others; if there is none, sent stays null
        // and the call to getStringExtra throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Lorrivia.DRM_REQUEST_ACTION_FILTER.equals(intent.getAction())) {
                sent = intent;
            }
        }
        return new JSONObject(sent.getStringExtra("Request"));
    }

    private String verifyReply(String status, String deviceId, String apiMessage) throws Exception {
        // ActionDialog is stored as a JSON string inside the map, and ApiMessage is left out when
        // it is null.
        JSONObject map = new JSONObject().put("PackageName", "com.game.drisk").put("AndroidID", deviceId)
                .put("LorriviaDRMResponseStatus", status).put("ActionDialog", "{\"message\":\"Buy\"}");
        if (apiMessage != null) {
            map.put("ApiMessage", apiMessage);
        }
        // Every verify reply uses the same responseId, 16.
        return new JSONObject().put("responseId", 16).put("responseMap", map).toString();
    }

    private void reply(String json) {
        // Only receivers holding LORRIVIA_SDK_DRM_PERMISSION get the reply, and idling then
        // delivers it before the next assertion runs.
        app.sendBroadcast(new Intent(Lorrivia.LORRIVIA_SDK_RESPONSE_ACTION_FILTER).putExtra("Response", json),
                Lorrivia.LORRIVIA_SDK_DRM_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
