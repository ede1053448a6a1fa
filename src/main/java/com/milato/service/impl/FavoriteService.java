/*
 * Reads, adds and deletes the user's favorites through JSON POST calls that carry the username and
 * token. Each call treats a reply whose "response" field is 0 as an error and throws a
 * ServiceException with the server's message and no explicit code. Any other 200 JSON reply is
 * mapped with Gson: favorites become a list of FavoriteItem, and add or delete replies become a
 * FavoriteCode. A non-200 status or a JSON error yields null.
 */
package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.exception.ServiceException;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteItem;
import com.milato.model.FavoriteResult;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteService {

    /**
     * A connection refusal from PostSupporter is passed on as HttpHostConnectException.
     */
    public static FavoriteResult getFavorites(String username, String token) throws ServiceException, HttpHostConnectException {
        FavoriteResult favorites = null;
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("token", token);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.FAVORITE_GET_ACTION, params);

            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                Gson gson = new Gson();

                // "0" is matched as a string, so a numeric 0 also counts as an error; a missing
                // field counts as success.
                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    // The result is created before the array is read, so a reply without
                    // "favorites" returns this object with favoriteList unassigned.
                    favorites =  new FavoriteResult();
                    JSONArray arr = res.getJSONArray("favorites");
                    favorites.favoriteList = new ArrayList<FavoriteItem>();
                    for (int i=0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Each array element is serialized again and mapped on its own, so an
                        // element that is not an object stops the loop through the JSONException
                        // handler.
                        favorites.favoriteList.add(gson.fromJson(obj.toString(), FavoriteItem.class));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favorites;
    }

    public static FavoriteCode setFavorite(String userName, String token, String contentId, String videoId, String streamType) throws ServiceException, HttpHostConnectException {
        FavoriteCode code = null;
        JSONObject params = new JSONObject();
        try {
            params.put("username", userName);
            params.put("token", token);

            // content_id and video_id are sent only when non-empty, so a caller can pass either
            // one or both.
            if(contentId!=null && contentId.length()>0)
                params.put("content_id", contentId);

            if(videoId!=null && videoId.length()>0)
                params.put("video_id", videoId);

            params.put("stream_type", streamType);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.FAVORITE_SET_ACTION, params);

            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                Gson gson = new Gson();

                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    // The whole reply object is mapped, so FavoriteCode takes whatever top-level
                    // fields it declares.
                    code = gson.fromJson(res.toString(), FavoriteCode.class);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static FavoriteCode deleteFavorite(String userName, String token, String favoriteId) throws ServiceException, HttpHostConnectException {
        FavoriteCode code = null;
        JSONObject params = new JSONObject();
        try {
            params.put("username", userName);
            params.put("token", token);
            // The favorite is identified only by favorite_id.
            params.put("favorite_id", favoriteId);

            //Call post service.
            HttpResult response = PostSupporter.call(Infrastructure.NAMESPACE + Infrastructure.FAVORITE_DELETE_ACTION, params);

            if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
                JSONObject res = response.getResult();
                Gson gson = new Gson();

                if (res.has("response") && "0".equals(res.get("response").toString())) {
                    ServiceException exception = new ServiceException();
                    exception.message = res.getString("message");
                    throw exception;
                } else {
                    code = gson.fromJson(res.toString(), FavoriteCode.class);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }
}
