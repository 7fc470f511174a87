/*
 * Builds the class-booking calls of the API and sends each one through the shared
 * ApiRequestManager, returning the request that manager gives back. Every method builds its URL
 * with ApiUrls and its headers with ApiUrls.getSiteHeaders for the site id it is given. Results
 * and errors reach the caller only through the listeners passed in. Most calls put the signed-in
 * user's id, read from ApiRequestManager.getUser(), into the URL. That makes a signed-in user a
 * precondition for those calls, apart from getClasses, which has a fallback.
 */
package com.galrelor.data.api.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.ServiceCategory;
import com.galrelor.domain.apiModels.AddClientToClassModel;

import java.util.Calendar;

public class ClassRequests {
    private Context context = Application.getInstance();

    /**
     * Shared request manager that sends every request built here; it is set once by the
     * constructor.
     */
    private ApiRequestManager api;

    public ClassRequests(ApiRequestManager api) {
        this.api = api;
    }

    /**
     * Posts the class id as the body, wrapped in an AddClientToClassModel, to the user's booking
     * URL. The user is read without a null check, so a user must be signed in before calling. The
     * listener is typed Void, so success carries no data.
     */
    public ApiRequest<Void> addClientToClass(String siteId, long classId, Response.Listener<Void> listener,
                                             Response.ErrorListener errorListener) {
        AddClientToClassModel addClientToClassModel = new AddClientToClassModel(classId);
        return api.sendRequestWithBody(Request.Method.POST, ApiUrls.getAddClientToClassUrl(ApiRequestManager.getUser().getId()), Void.class,
                ApiUrls.getSiteHeaders(siteId),
                addClientToClassModel, listener, errorListener);
    }

    /**
     * Unlike the add calls, the class id travels in the URL of a DELETE with no body. It is an int
     * here, while the add and waitlist calls take a long.
     */
    public ApiRequest<Void> removeClientFromClass(int classId, String siteId, Response.Listener<Void> listener,
                                                  Response.ErrorListener errorListener) {
        return api.sendRequest(Request.Method.DELETE, ApiUrls.getRemoveClientFromClassUrl(ApiRequestManager.getUser().getId(), classId),
                Void.class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }

    /**
     * Uses the same body and headers as addClientToClass; only the target URL differs.
     */
    public ApiRequest<Void> addClientToWaitlist(String siteId, long classId, Response.Listener<Void> listener,
                                                Response.ErrorListener errorListener) {
        AddClientToClassModel addClientToClassModel = new AddClientToClassModel(classId);

        return api.sendRequestWithBody(Request.Method.POST,
                ApiUrls.getAddClientToWaitlistUrl(ApiRequestManager.getUser().getId()), Void.class, ApiUrls.getSiteHeaders(siteId), addClientToClassModel,
                listener, errorListener);
    }

    public ApiRequest<ClassPaymentStatus> getClassPaymentStatus(ClassTypeObject clazz, Response.Listener<ClassPaymentStatus> listener,
                                                                Response.ErrorListener errorListener) {
        // The site id comes from the class's own location rather than from the caller. It is
        // turned into a String because getSiteHeaders takes one everywhere else in this class.
        String siteId = String.valueOf(clazz.getLocation().getSiteId());
        return api.sendRequest(Request.Method.GET, ApiUrls.getClassPaymentStatusUrl(clazz.getId(), ApiRequestManager.getUser().getId()),
                        ClassPaymentStatus.class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<FavoriteClass[]> getClasses(String siteId, String locationIds, Calendar startDate, Calendar endDate, int[] staffIds, Integer activityId, Integer syncId, Response.Listener<FavoriteClass[]> listener, Response.ErrorListener errorListener) {
        // With no signed-in user the client id falls back to 0, so this list can be asked for
        // while signed out.
        int clientId = ApiRequestManager.getUser() != null ? ApiRequestManager.getUser().getId() : 0;
        // The location, activity, sync and staff filters fill the first four slots. The fifth
        // slot, which getFavoriteClasses fills with its activity id, stays null here, and the
        // final flag is false.
        return api.sendRequest(Request.Method.GET, ApiUrls.getClassesUrl(locationIds, activityId, syncId, staffIds, null, startDate, endDate, clientId, false),
                FavoriteClass[].class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<FavoriteClass[]> getFavoriteClasses(String siteId, int activityId, Response.Listener<FavoriteClass[]> listener, Response.ErrorListener errorListener) {
        // Reuses the class-list URL with only the fifth slot and the client id set. All other
        // filters, both dates and the final flag are null.
        return api.sendRequest(Request.Method.GET, ApiUrls.getClassesUrl(null, null, null, null, activityId, null, null, ApiRequestManager.getUser().getId(), null),
                FavoriteClass[].class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<Void> removeClientFromWaitlist(String siteId, long classId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        return api.sendRequest(Request.Method.DELETE, ApiUrls.getRemoveClientFromWaitlistUrl(ApiRequestManager.getUser().getId(), classId),
                Void.class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }

    /**
     * Needs no user: the URL is fixed and only the site headers vary.
     */
    public ApiJsonRequest<ServiceCategory[]> getServiceCategories(String siteId, Response.Listener<ServiceCategory[]> listener,
                                                                  Response.ErrorListener errorListener) {
        return api.sendRequest(Request.Method.GET, ApiUrls.getServiceCategoriesUrl(), ServiceCategory[].class,
                ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }
}
