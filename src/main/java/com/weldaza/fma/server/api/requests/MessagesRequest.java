/*
 * Describes the GetAndroidMessages call: the constructor keeps the user id, device token and page,
 * and getParameters hands them back as a name-to-value map.
 */
package com.weldaza.fma.server.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetAndroidMessagesResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads one page (counted from 0) of the push messages sent to a user on this device.
 */
public class MessagesRequest extends FmaRequest<GetAndroidMessagesResponse> {

    private final String userId;
    private final String deviceToken;
    /**
     * Zero-based: 0 asks for the first page.
     */
    private final int page;

    public MessagesRequest(String userId, String deviceToken, int page,
                           Response.Listener<GetAndroidMessagesResponse> listener,
                           Response.ErrorListener errorListener) {
        super("GetAndroidMessages", GetAndroidMessagesResponse.class, listener, errorListener);
        this.userId = userId;
        this.deviceToken = deviceToken;
        this.page = page;
    }

    @Override
    protected Object getParameters() {
        // A new map is built on each call. The page goes in boxed as an Integer, while the two ids
        // stay strings.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("deviceToken", deviceToken);
        parameters.put("page", page);
        return parameters;
    }
}
