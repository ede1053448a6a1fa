/*
 * Loads the user's messages and marks a single message with a status, both through JSON POST calls
 * that carry the username and token. getMessages always returns a list, which stays empty on a
 * non-200 status and holds the items read so far if parsing fails partway. It throws
 * ServiceException when "response" is 0. markMessage does no such check: it maps any 200 JSON
 * reply to a ResultCode and returns null otherwise.
 */
package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.exception.ServiceException;
import com.milato.model.Message;
import com.milato.model.ResultCode;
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

public class MessageService {

    public static List<Message> getMessages(String username, String token) throws ServiceException, HttpHostConnectException {
        // Created up front, so callers get an empty list and never null on failure.
        List<Message> messages = new ArrayList<Message>();
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("token", token);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.MESSAGES_GET_ACTION, params);

            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                Gson gson = new Gson();

                // A "response" of 0 becomes a ServiceException; a reply without "messages" raises
                // JSONException, which is caught, and the empty list is returned.
                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    JSONArray arr = res.getJSONArray("messages");
                    for (int i=0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Each message object is mapped on its own with Gson; a malformed element
                        // ends the loop and keeps earlier messages.
                        messages.add(gson.fromJson(obj.toString(), Message.class));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Unlike getMessages, this declares no ServiceException, so a "response" of 0 is simply mapped
     * into the returned ResultCode.
     */
    public static ResultCode markMessage(String userName, String token, String messageId, String status) throws HttpHostConnectException {
        ResultCode code = null;
        JSONObject params = new JSONObject();
        try {
            params.put("username", userName);
            params.put("token", token);
            params.put("message_id", messageId);
            params.put("status", status);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.MESSAGES_MARK_ACTION, params);

            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                Gson gson = new Gson();

                code = gson.fromJson(res.toString(), ResultCode.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }
}
