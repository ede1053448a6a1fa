/*
 * Carries one HTTP status code plus the response body parsed as a JSON object, or null when there
 * is no such body.
 */
package com.milato.service.http;

import org.json.JSONObject;

public class HttpResult {
    private int httpCode;
    private JSONObject result = null;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
