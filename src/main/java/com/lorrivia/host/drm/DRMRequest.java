/*
 * Describes one request to the DRM service: a numeric request type, the calling app's package and
 * signing hash, a fixed library version, and a string map of app and device details.
 * createNewRequest gathers these from the Context and helper classes. toString renders the whole
 * request as JSON, with the map nested as an object under "requestMap". Lorrivia builds every
 * request through createNewRequest and passes it to BroadcastHelper.
 */
package com.lorrivia.host.drm;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DRMRequest {
    /**
     * Request type codes stored in requestId. Lorrivia sends SERVICE_AVAILABLE first, VERFIY_APP
     * after the first reply, and APP_EXIT from sendExit.
     */
    public static final int DRM_REQUEST_VERFIY_APP = 1;
    public static final int DRM_REQUEST_SERVICE_AVAILABLE = 16;
    public static final int DRM_REQUEST_APP_EXIT = 512;
    private int requestId;
    private String packageName;
    private String signature;
    private String libraryVersionName;
    private int libraryVersionCode;
    /**
     * The six-argument constructor replaces this with the caller's own map reference, so later
     * changes to that map show up in this request.
     */
    private Map<String, String> requestMap = new HashMap<String, String>();

    public DRMRequest(int requestId, String packageName, String signature,
                      String libraryVersionName, int libraryVersionCode) {
        super();
        this.requestId = requestId;
        this.packageName = packageName;
        this.signature = signature;
        this.libraryVersionName = libraryVersionName;
        this.libraryVersionCode = libraryVersionCode;
        requestMap = new HashMap<String, String>();
    }

    /**
     * The map is stored as given and must not be null, because toJSONString iterates its keys.
     */
    public DRMRequest(int requestId, String packageName, String signature,
                      String libraryVersionName, int libraryVersionCode,
                      Map<String, String> requestMap) {
        super();
        this.requestId = requestId;
        this.packageName = packageName;
        this.signature = signature;
        this.libraryVersionName = libraryVersionName;
        this.libraryVersionCode = libraryVersionCode;
        this.requestMap = requestMap;
    }

    /**
     * Collects the package name, signing key hash, device id, app name and version into a request
     * of the given type. The library version name and code are hard-coded and go out with every
     * request.
     */
    public static DRMRequest createNewRequest(int requestId, Context context) {


        String packageName = context.getPackageName();
        String signature = PackageHelper.getSHAKey(context);
        String libraryVersionName = "0.0.0.4";
        int libraryVersionCode = 4;

        Map<String, String> requestMap = new HashMap<String, String>();
        String androidId = HardwareHelper.getDeviceId(context);
        String appName = PackageHelper.getAppName(context);
        String versionName = PackageHelper.getVersionName(context);
        String versionCodeString = PackageHelper.getStringVersionCode(context);

        // Lorrivia checks the "PackageName" and "AndroidID" entries of a reply against these same
        // sources, the context package name and HardwareHelper.getDeviceId.
        requestMap.put("AndroidID", androidId);
        requestMap.put("AppName", appName);
        requestMap.put("PackageName", packageName);
        requestMap.put("VersionName", versionName);
        requestMap.put("VersionCode", versionCodeString);

        DRMRequest sdkrequest = new DRMRequest(requestId, packageName,
                signature, libraryVersionName, libraryVersionCode, requestMap);

        return sdkrequest;
    }

    /**
     * Produces something like {"requestId":16,"packageName":...,"requestMap":{"AndroidID":...}}.
     * Unlike ActionDialog's buttons, the map is a nested object, not a string.
     */
    private String toJSONString() throws JSONException {
        JSONObject jsonquest = new JSONObject();
        jsonquest.put("requestId", requestId);
        jsonquest.put("packageName", packageName);
        jsonquest.put("signature", signature);
        jsonquest.put("libraryVersionName", libraryVersionName);
        jsonquest.put("libraryVersionCode", libraryVersionCode);

        // HashMap iteration order is unspecified, so key order inside requestMap varies and
        // readers must look values up by key.
        Iterator<String> iterator = requestMap.keySet().iterator();

        JSONObject jsonMapObject = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            jsonMapObject.put(key, requestMap.get(key));
        }

        jsonquest.put("requestMap", jsonMapObject);

        return jsonquest.toString();
    }

    public String getLibraryVersionName() {
        return libraryVersionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRequestId() {
        return requestId;
    }

    public Map<String, String> getRequestMap() {
        return requestMap;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Falls back to Object's default text if JSON building fails, so callers always get a non-null
     * string.
     */
    @Override
    public String toString() {
        String requestString = super.toString();
        try {
            requestString = toJSONString().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestString;
    }

}
