/*
 * Carries one response as an int id and a string map, both fixed at construction; the map is kept
 * by reference, so later changes to the caller's map show through getResponseMap and toString. The
 * nested enum names four status values.
 */
package com.lorrivia.host.drm;

import java.util.Map;

class SDKResponse {
    private final int responseId;
    private final Map<String, String> responseMap;

    public SDKResponse(int responseId, Map<String, String> responseMap) {
        super();
        this.responseId = responseId;
        this.responseMap = responseMap;
    }

    public int getResponseId() {
        return responseId;
    }

    public Map<String, String> getResponseMap() {
        return responseMap;
    }

    @Override
    public String toString() {
        return "responseId=" + responseId + " responseMap=" + responseMap;
    }

    public enum LorriviaDRMResponseStatus {
        APP_IS_VALID, SECURITY_THREAT, SERVICE_PARSER_ERROR, SERVICE_UNKNOWN_REQUEST_ERROR
    }
}
