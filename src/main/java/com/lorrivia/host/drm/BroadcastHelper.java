/*
 * Broadcasts a DRMRequest in its string form. An app-exit request goes out on the exit action, and
 * every other request on the request action.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.content.Intent;

class BroadcastHelper {

    public static void sendDrmBroadcast(Context context, DRMRequest request) {
        String action = request.getRequestId() == DRMRequest.DRM_REQUEST_APP_EXIT
                ? Lorrivia.DRM_EXIT_ACTION_FILTER : Lorrivia.DRM_REQUEST_ACTION_FILTER;
        Intent intent = new Intent(action);
        intent.putExtra("Request", request.toString()); // the reply comes back in "Response"
        context.sendBroadcast(intent);
    }
}
