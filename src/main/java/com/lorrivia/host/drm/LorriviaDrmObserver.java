/*
 * Callbacks for DRM outcomes: a failed set-up or a failed service call, each with a status and an
 * ActionDialog, or a successful check of the app.
 */
package com.lorrivia.host.drm;

interface LorriviaDrmObserver {

    void onInitFailure(Lorrivia.LorriviaDRMInitStatus status, ActionDialog dialog);

    void onVerifyAppSuccess();

    void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus status, String message, ActionDialog dialog);
}
