/*
 * Runs DRM initialization over broadcasts. startInitlization checks that the store package is
 * installed, registers a permission-restricted receiver, broadcasts a service-available request
 * and starts a ten-second timeout. Replies arrive through DrmBroadcastReceiver and are routed by
 * processSDKResponse. One reply type cancels the timeout and sends a verify-app request, and the
 * others report the verification result, parse errors or unknown-request errors to the observer.
 * If the timeout fires first, the runnable reports the service as unavailable. destroy unregisters
 * the receiver.
 */
package com.lorrivia.host.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.Comparator;

import org.json.JSONException;

abstract class Lorrivia {

    public static final String LORRIVIA_SDK_RESPONSE_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_RESPONSE";
    public static final String LORRIVIA_SDK_DRM_PERMISSION = "com.lorrivia.xgen.drm.permission.TRIGGER_RESPONSE";
    public static final String DRM_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_REQUEST";
    public static final String DRM_EXIT_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_EXIT";
    public static final String TAG = Lorrivia.class.getSimpleName();
    /**
     * Sorts instances by sigId, which must be non-null on both sides or compareTo throws.
     */
    public static Comparator<Lorrivia> LorriviaSignatureIdComparator = new Comparator<Lorrivia>() {

        public int compare(Lorrivia sdkLibObject1, Lorrivia sdkLibObject2) {
            String packageName1 = sdkLibObject1.getSigId();
            String packageName2 = sdkLibObject2.getSigId();

            return packageName1.compareTo(packageName2);
        }

    };
    /**
     * Milliseconds passed to postDelayed, so 10000 makes the timeout fire ten seconds after
     * startResponeTimeHandler.
     */
    public static final int RESPONSE_WAIT_MAX_TIME = 10000;
    /**
     * Set only on the store-installed path, so it stays null if initialization stops early, which
     * is why processSDKResponse checks it.
     */
    private TimeHandler timeHandler;
    private Context context = null;
    private String sigId = null;
    private DrmBroadcastReceiver drmBroadcastReceiver = null;
    private LorriviaDrmObserver observer = null;
    /**
     * Kept so unregisterReceiver calls Context.unregisterReceiver only on a registered receiver.
     * Android throws IllegalArgumentException for one it does not know.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Timeout action, run if no cancelling reply arrives within RESPONSE_WAIT_MAX_TIME. It reports
     * DRM_SERVICE_NOT_AVAILABLE_FAILURE with a help button and an exit button, and relies on
     * observer having been set by startInitlization.
     */
    private Runnable runnable = new Runnable() {

        public void run() {
            String appName = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");

            String helpText = AssetsHelper.get(context, "LORRIVIA_LABEL_HELP");
            String helpAction = "mma://contact";
            ActionDialog.ActionButton helpButton = new ActionDialog.ActionButton(helpText,
                    helpAction);

            String exitText = AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT");
            ActionDialog.ActionButton exitButton = new ActionDialog.ActionButton(exitText, null);

            ActionDialog actionDialog = new ActionDialog(appName, message, helpButton, exitButton);

            observer.onInitFailure(
                    LorriviaDRMInitStatus.DRM_SERVICE_NOT_AVAILABLE_FAILURE, actionDialog);

        }

    };

    public Lorrivia(String sigId, Context context) {
        super();
        this.sigId = sigId;
        this.context = context;
    }

    /**
     * Branches on the reply id. Only the first case removes the pending timeout; the other replies
     * leave it posted.
     */
    private void processSDKResponse(SDKResponse response) {
        Logger.debug(TAG + ": processSDKResponse: " + response.toString());

        switch (response.getResponseId()) {

            // The first reply shows the service answered. The timeout is removed before
            // verification is requested, or the unavailable-service failure would still fire ten
            // seconds later.
            case 1:
                // cancel waiting for service to be available
                if (timeHandler != null && runnable != null) {
                    timeHandler.removeCallbacks(runnable);
                }
                verifyApp();
                break;
            case 16: {

                // Verification result. The "ActionDialog" entry is a JSON string, and
                // buildResponseDialog gives null if it is missing or malformed.
                String pacakgeName = (String) response.getResponseMap().get(
                        "PackageName");

                String deviceId = (String) response.getResponseMap().get(
                        "AndroidID");

                String apiMessage = (String) response.getResponseMap().get(
                        "ApiMessage");

                String actionDialogString = (String) response.getResponseMap().get(
                        "ActionDialog");

                ActionDialog actionDialog = ActionDialog.buildResponseDialog(actionDialogString);

                // A reply whose "PackageName" differs from this app's package leads to no observer
                // call at all.
                if (pacakgeName.equals(context.getPackageName())) {

                    String valid = (String) response.getResponseMap().get(
                            "LorriviaDRMResponseStatus");

                    // The status string must match a LorriviaDRMResponseStatus constant name
                    // exactly, because Enum.valueOf is case-sensitive.
                    SDKResponse.LorriviaDRMResponseStatus status = SDKResponse.LorriviaDRMResponseStatus.valueOf(valid);

                    // If the device id differs from this device's, any status, even APP_IS_VALID,
                    // is reported as SECURITY_THREAT with a localized message.
                    if (deviceId.equals(HardwareHelper.getDeviceId(context))) {

                        if (status == SDKResponse.LorriviaDRMResponseStatus.APP_IS_VALID) {
                            observer.onVerifyAppSuccess();
                        } else {
                            observer.onServiceFailure(status, apiMessage, actionDialog);
                        }
                    } else {
                        SDKResponse.LorriviaDRMResponseStatus securityThreat = SDKResponse.LorriviaDRMResponseStatus.SECURITY_THREAT;
                        String str = AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_SECURITY_THREAT");
                        observer.onServiceFailure(securityThreat, str, actionDialog);
                    }
                }

            }
            break;
            // The service's parse-failure reply is passed on with a localized message, not text
            // taken from the reply.
            case 256: {

                final String actionDialogString = (String) response.getResponseMap().get("ActionDialog");
                final ActionDialog actionDialog = ActionDialog.buildResponseDialog(actionDialogString);

                String message = AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_PARSE_ERROR");
                observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR, message, actionDialog);
            }
            break;
            // The service did not recognise the request id; this is also passed on with a
            // localized message.
            case 4096: {

                final String actionDialogString = (String) response.getResponseMap().get("ActionDialog");
                final ActionDialog actionDialog = ActionDialog.buildResponseDialog(actionDialogString);
                String message = AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_UNKNOWN_REQUEST_ID");
                observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_UNKNOWN_REQUEST_ERROR, message, actionDialog);
            }

            break;

            default:
                break;

        }

    }

    /**
     * Only broadcasts from senders holding LORRIVIA_SDK_DRM_PERMISSION reach the receiver, and the
     * null scheduler means onReceive runs on the main thread.
     */
    private void registerReceiver() {

        Logger.debug(TAG + ": registerReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Lorrivia.LORRIVIA_SDK_RESPONSE_ACTION_FILTER);
        context.registerReceiver(drmBroadcastReceiver, filter,
                Lorrivia.LORRIVIA_SDK_DRM_PERMISSION, null);
        isReceiverRegistered = true;
    }

    private void sendServiceAvailable() {
        DRMRequest sdkrequest;
        sdkrequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_SERVICE_AVAILABLE, context);
        BroadcastHelper.sendDrmBroadcast(context, sdkrequest);
    }

    private void sendVerifyApp() {

        DRMRequest sdkrequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_VERFIY_APP,
                context);
        BroadcastHelper.sendDrmBroadcast(context, sdkrequest);
    }

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so startInitlization
     * must run on a thread that has one, and the timeout runs on that thread.
     */
    private void startResponeTimeHandler() {
        timeHandler = new TimeHandler();
        timeHandler.postDelayed(runnable, RESPONSE_WAIT_MAX_TIME);
    }

    /**
     * Can be called more than once: the flag is cleared after the first unregister, so later calls
     * only log.
     */
    private void unregisterReceiver() {
        Logger.debug(TAG + ": unregisterReceiver(): isReceiverRegistered: "
                + isReceiverRegistered);
        if (drmBroadcastReceiver != null && context != null) {

            if (isReceiverRegistered) {
                context.unregisterReceiver(drmBroadcastReceiver);
            }

            isReceiverRegistered = false;
        }

        if (drmBroadcastReceiver == null) {
            Logger.error(TAG + ": unregisterReceiver: drmBroadcastReceiver IS NULL");
        }

        if (context == null) {
            Logger.error(TAG + ": unregisterReceiver: context IS NULL");
        }

    }

    /**
     * Only unregisters the receiver and does not remove a pending timeout.
     */
    public void destroy() throws NullPointerException {
        unregisterReceiver();
    }

    @Override
    public boolean equals(Object o) {

        boolean equalsResult = false;

        // Two instances are equal when their sigIds match, and this instance's sigId must be
        // non-null. Any other object goes to Object.equals, which is false here because o is not
        // this instance.
        if (o instanceof Lorrivia) {
            Lorrivia sdkInstance = (Lorrivia) o;
            if (sigId.equals(sdkInstance.getSigId())) {
                equalsResult = true;
            }
        } else {
            equalsResult = super.equals(o);
        }

        return equalsResult;
    }

    public String getSigId() {
        return sigId;
    }

    public abstract void onInitFailure(LorriviaDRMInitStatus status, ActionDialog dialog);

    public abstract void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus status, ActionDialog dialog);

    public abstract void onVerifyAppSuccess();

    /**
     * Sends an APP_EXIT request but leaves the receiver registered, so destroy is still needed.
     */
    public void sendExit() {
        DRMRequest sdkrequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_APP_EXIT,
                context);
        BroadcastHelper.sendDrmBroadcast(context, sdkrequest);
    }

    /**
     * Entry point. The observer is stored first because every outcome, including the catch,
     * reports through it.
     */
    public void startInitlization(LorriviaDrmObserver observer) {
        this.observer = observer;
        try {

            drmBroadcastReceiver = new DrmBroadcastReceiver();

            // Without the store package, no receiver is registered and nothing is sent. The
            // failure dialog sets the store URL as the positive button's action and gives the exit
            // button a null action.
            if (PackageHelper.isStorePackageInstalled(context)) {
                Logger.debug(TAG + ": startInitlization: STORE INSTALLED.");
                registerReceiver();
                // The receiver is registered before the broadcast so an early reply is not lost,
                // and the timer starts only after the request has gone out.
                sendServiceAvailable();
                startResponeTimeHandler();
            } else {
                Logger.error(TAG + ": startInitlization: STORE NOT FOUND.");

                String appName = AssetsHelper.get(context, "LORRIVIA_TITLE");

                String messageStr = AssetsHelper.get(context,
                        "LORRIVIA_INSTALL_APP_STORE_MESSAGE");

                String storeUrl = AssetsHelper.get(context, "LORRIVIA_STORE_URL");
                String storeIntalkerUrl = AssetsHelper.get(context,
                        "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT");

                ActionDialog.ActionButton posActionButton = new ActionDialog.ActionButton(
                        storeIntalkerUrl, storeUrl);

                String exitText = AssetsHelper.get(context,
                        "LORRIVIA_INSTALL_APP_STORE_MESSAGE_NEG_BTN_TEXT");
                ActionDialog.ActionButton negActionButton = new ActionDialog.ActionButton(exitText,
                        null);

                ActionDialog actionDialog = new ActionDialog(appName, messageStr, posActionButton,
                        negActionButton);

                observer.onInitFailure(LorriviaDRMInitStatus.APP_STORE_NOT_INSTALLED_FAILURE,
                        actionDialog);
            }

        } catch (Exception e) {
            // Any exception during setup, including a failing registerReceiver, is reported as
            // REGISTRATION_FAILURE with the same help and exit dialog the timeout builds.
            Logger.printStackTrace(e);

            String appName = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");

            String helpText = AssetsHelper.get(context, "LORRIVIA_LABEL_HELP");
            String helpAction = "mma://contact";
            ActionDialog.ActionButton helpButton = new ActionDialog.ActionButton(helpText,
                    helpAction);

            String exitText = AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT");
            ActionDialog.ActionButton exitButton = new ActionDialog.ActionButton(exitText, null);

            ActionDialog actionDialog = new ActionDialog(appName, message, helpButton, exitButton);

            this.observer.onInitFailure(LorriviaDRMInitStatus.REGISTRATION_FAILURE, actionDialog);
        }
    }

    @Override
    public String toString() {
        // Returns only sigId, which may be null.
        return sigId;
    }

    public void verifyApp() {
        sendVerifyApp();
    }

    public enum LorriviaDRMInitStatus {
        REGISTRATION_FAILURE, APP_STORE_NOT_INSTALLED_FAILURE, DRM_SERVICE_NOT_AVAILABLE_FAILURE
    }

    /**
     * handleMessage only passes through to Handler, so this behaves as a plain Handler; only
     * postDelayed and removeCallbacks are used on it.
     */
    private static class TimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    /**
     * Declared as an inner class so it can call processSDKResponse and use the enclosing
     * instance's observer.
     */
    private class DrmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LORRIVIA_SDK_RESPONSE_ACTION_FILTER)) {

                // The reply arrives as a JSON string in the "Response" extra, and DrmJsonHelper
                // turns it into an SDKResponse.
                String response = intent.getStringExtra("Response");

                try {

                    SDKResponse sdkResponse = DrmJsonHelper.getSDKResponse(response);
                    processSDKResponse(sdkResponse);

                } catch (JSONException e) {

                    // A reply that cannot be parsed is reported with a null dialog, and the
                    // pending timeout is left in place.
                    observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR,
                            AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_PARSE_ERROR"), null);
                }

            }

        }
    }

}
