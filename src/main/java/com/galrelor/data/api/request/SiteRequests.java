/*
 * Sends site-scoped requests: two reads that go through ApiRequestManager.sendRequest with site-id
 * headers, and a multipart file upload. The upload builds its request by hand, with headers that
 * carry the current session token. It then passes that request to authorizeAndSend rather than
 * sendRequest.
 */
package com.galrelor.data.api.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.FileUtils;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.android.util.api.request.multipart.MultipartApiRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.LiabilityRelease;
import com.galrelor.domain.Location;

import java.io.File;

public class SiteRequests {
    /**
     * Application context, taken in the constructor and handed to authorizeAndSend during uploads.
     */
    private Context context;
    private ApiRequestManager api;

    public SiteRequests(ApiRequestManager api) {
        context = Application.getInstance();
        this.api = api;
    }


    /**
     * Takes the site id as an int and uses getSiteIdHeaders, unlike the String site ids of the
     * class calls. The URL itself carries no site.
     */
    public ApiRequest<Location[]> getLocations(int siteId, Response.Listener<Location[]> listener,
                                               Response.ErrorListener errorListener) {
        return api.sendRequest(Request.Method.GET, ApiUrls.getLocationsUrl(),
                Location[].class, ApiUrls.getSiteIdHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<LiabilityRelease> getLiabilityRelease(int siteId, Response.Listener<LiabilityRelease> listener,
                                                            Response.ErrorListener errorListener) {
        return api.sendRequest(Request.Method.GET, ApiUrls.getLiabilityReleaseUrl(),
                        LiabilityRelease.class, ApiUrls.getSiteIdHeaders(siteId), listener, errorListener);
    }

    public void uploadFile(File file, int siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The whole file is read into memory before the request is built.
        byte[] bytes = FileUtils.readBytes(file);
        MultipartApiRequest<Void> request;

        // One form part named "Data" carries the file's bytes under the file's own name. The three
        // arrays are parallel, with one entry per part.
        request = new MultipartApiRequest<>(Request.Method.POST, ApiUrls.getFileUploadUrl(),
                Void.class, ApiUrls.getAuthorizedSiteHeaders(SessionManager.getToken(), String.valueOf(siteId)), listener, errorListener,
                new String[]{"Data"}, new String[]{file.getName()}, new byte[][]{bytes});
        // A Volley tag lets pending requests be cancelled as a group, here grouped by the activity
        // that started them.
        request.setTag(ApiRequestManager.getCurrentActivity());

        // Nothing is returned, so completion shows only through the listeners.
        api.authorizeAndSend(request, context);
    }


}
