/*
 * Sends JSON POST or plain GET requests and wraps the outcome in an HttpResult, using a fresh
 * DefaultHttpClient each call. Only a 200 response whose body parses as a JSON object gets a
 * result, so callers check both the code and a non-null result.
 */
package com.milato.service.http;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PostSupporter {

    public static HttpResult call(String url, JSONObject params) throws HttpHostConnectException {
        HttpResult res = new HttpResult();

        try {
            HttpPost httppost = new HttpPost(url);

            // The whole params object is sent as one UTF-8 JSON string body.
            httppost.setEntity(new StringEntity(params.toString(), "UTF8"));
            httppost.setHeader("Content-type", "application/json");

            HttpClient hc = new DefaultHttpClient();
            HttpResponse response = hc.execute(httppost);

            int statusCode = response.getStatusLine().getStatusCode();

            // Set before the body is parsed, so a 200 response with a non-JSON body still reports
            // 200 with a null result.
            res.setHttpCode(statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                res.setResult(jObject);
            }
        } catch (HttpHostConnectException e) {
            // Connection refusal is the only failure passed on to callers; any other failure
            // leaves httpCode at its default 0.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Unlike call, every failure, including an unreachable host, is swallowed, so callers see code
     * 0 and a null result instead of an exception.
     */
    public static HttpResult callGet(String url) {
        HttpResult res = new HttpResult();

        try {
            HttpGet httpget = new HttpGet(url);

            HttpClient hc = new DefaultHttpClient();
            HttpResponse response = hc.execute(httpget);

            int statusCode = response.getStatusLine().getStatusCode();

            res.setHttpCode(statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                res.setResult(jObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
