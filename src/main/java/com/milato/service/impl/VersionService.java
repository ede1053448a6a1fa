/*
 * Fetches the latest version record with a GET request and returns it only when its version field
 * is non-blank.
 */
package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.model.Version;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

public class VersionService {

    public static Version getLatestVersion() {
        // callGet swallows every failure, so an unreachable server simply yields null here.
        HttpResult response = PostSupporter.callGet(Infrastructure.NAMESPACE + Infrastructure.VERSION_ACTION);
        if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
            Gson gson = new Gson();
            Version version = gson.fromJson(response.getResult().toString(), Version.class);
            if(version!=null && StringUtils.isNotBlank(version.version))
                return version;
        }
        return null;
    }

}
