/*
 * Fetches the user's content catalogue with a JSON POST that carries the credentials, a fixed app
 * version and the device's Android ID. The "response" field of the reply decides the outcome: when
 * it is absent or 1 the reply is kept as a SuperContent, when it is 0 or 15 a ServiceException
 * carrying that code and the server's message is thrown, and any other value gives null.
 */
package com.milato.service.impl;

import android.content.Context;
import android.provider.Settings;

import com.milato.base.Infrastructure;
import com.milato.exception.ServiceException;
import com.milato.model.SuperContent;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentService {

    /**
     * Returns null on a non-200 status, a body that is not a JSON object, an unlisted response
     * code or a JSON error. Codes 0 and 15
     * throw ServiceException with that code.
     */
    public static SuperContent getContent(Context context, String username, String token) throws ServiceException, HttpHostConnectException {
        SuperContent superContent = null;
        JSONObject params = new JSONObject();
        try {
            // ANDROID_ID is read from the secure settings and sent as deviceUniqueID.
            String m_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            params.put("username", username);
            params.put("token", token);
            params.put("appVersion", "4.3");
            params.put("deviceUniqueID", m_androidId);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.INFO_ACTION, params);
            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                // The field is compared as a string, so a numeric 1 and the text "1" both match,
                // and a reply with no "response" field is treated as success.
                if(!res.has("response") || "1".equals(res.get("response").toString())) {
                    // The object is assigned before the keys are read, so if content_genres or
                    // contents is missing, the JSONException is caught and this object is returned
                    // with only the fields set before that key.
                    superContent = new SuperContent();

                    superContent.rawContent = res.toString();
                    superContent.content_genres = response.getResult().getJSONObject("content_genres");
                    superContent.contents = response.getResult().getJSONArray("contents");
                } else if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.code = 0;
                    exception.message = res.getString("message");
                    // ServiceException is not a JSONException, so it leaves the method instead of
                    // being caught below.
                    throw exception;
                } else if (res.has("response") && "15".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.code = 15;
                    exception.message = res.getString("message");
                    throw exception;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return superContent;
    }
}
