/*
 * Requests the list of streamers for a user through a JSON POST with the username and token and
 * maps each array element to a StreamerItem. A non-200 status, or a JSON error before any element
 * is read, gives an empty list. A "response" of 0 throws ServiceException with the server's
 * message.
 */
package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.exception.ServiceException;
import com.milato.model.StreamerItem;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSBootstrapService {

    public static List<StreamerItem> getStreamers(String username, String token) throws ServiceException, HttpHostConnectException {
        // Never null: failures before the loop return it empty.
        List<StreamerItem> streamers = new ArrayList<StreamerItem>();
        JSONObject params = new JSONObject();
        try {

            params.put("username", username);
            params.put("token", token);

            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.TSBOOTSTRAP_ACTION, params);
            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();

                Gson gson = new Gson();

                // Only the string form "0" signals an error; a reply missing the field is read as
                // a streamer list.
                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    JSONArray arr = res.getJSONArray("streamers");
                    for (int i=0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Elements are added in array order, and a bad element stops parsing with
                        // the earlier ones kept.
                        streamers.add(gson.fromJson(obj.toString(), StreamerItem.class));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return streamers;
    }
}
