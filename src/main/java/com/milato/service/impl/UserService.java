/*
 * Logs a user in by posting username and password as JSON and mapping the reply to UserInfo with
 * Gson.
 */
package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.exception.ServiceException;
import com.milato.model.UserInfo;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {

    public static UserInfo login(String username, String password) throws ServiceException, HttpHostConnectException {
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);

            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.ACCOUNT_ACTION, params);
            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                Gson gson = new Gson();
                JSONObject res = response.getResult();
                // A "response" of 0 becomes a ServiceException with the server's message.
                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    UserInfo info = gson.fromJson(res.toString(), UserInfo.class);
                    // A reply is accepted only if it carries a non-blank token; otherwise the
                    // method falls through and returns null, just as for a non-200 status or a
                    // JSON error.
                    if(info!=null && StringUtils.isNotBlank(info.token))
                        return info;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
