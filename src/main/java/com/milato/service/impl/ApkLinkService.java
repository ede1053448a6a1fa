package com.milato.service.impl;

import com.milato.base.Infrastructure;
import com.milato.model.APKDownload;
import com.milato.service.http.HttpResult;
import com.milato.service.http.PostSupporter;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

public class ApkLinkService {

    /**
     * Returns the download link for playerEngine, or null on any non-200 status, a body that is
     * not a JSON object or a blank link.
     * playerEngine is appended to the path unencoded.
     */
    public static String getApkLink(String playerEngine) {
        HttpResult response = PostSupporter.callGet(Infrastructure.NAMESPACE + Infrastructure.GET_APK_LINK + "/" + playerEngine);
        if (response.getHttpCode() == HttpStatus.SC_OK && response.getResult() != null) {
            Gson gson = new Gson();
            APKDownload downloadInfo = gson.fromJson(response.getResult().toString(), APKDownload.class);
            if(downloadInfo!=null && StringUtils.isNotBlank(downloadInfo.download))
                return downloadInfo.download;
        }
        return null;
    }

}
