/*
 * Uploads a network diagnostic report for the user together with the device's Android ID. It logs
 * the parameters without the token, posts them and reports whether the server replied 200.
 */
package com.milato.service.impl;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.milato.base.Infrastructure;
import com.milato.model.Report;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class TSReportService {

    public static boolean sendReport(Context context, Report report) throws HttpHostConnectException {
        JSONObject params = new JSONObject();
        try {

            String m_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            params.put("username", report.username);
            params.put("token", report.token);
            params.put("speedtest", report.speedtest);
            params.put("pingtest", report.pingtest);
            params.put("traceroute", report.traceroute);
            params.put("user_device", report.user_device);
            params.put("deviceUniqueID", m_androidId);

            // Log a copy without the session token
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("token");
            Log.d("TsReport Parameters:", loggedParams.toString());

            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.TSREPORT_ACTION, params);
            // PostSupporter reports failures other than connection refusal as code 0, so those
            // also return false here.
            if (response.getHttpCode() != HttpStatus.SC_OK) {
                return false;
            }
        } catch (JSONException e) {
            // A JSONException while building params skips the request and still falls through to
            // return true.
            e.printStackTrace();
        }
        return true;
    }
}
