/*
 * Supplies the AddClientsToClasses parameters when FmaRequest asks for them. The client id is read
 * from the app session at that moment, not when the request is built.
 */
package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.session.AppSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Books the session client into classes, or onto their waitlists (AddClientsToClasses).
 */
public class AddClientsToClassesRequest extends FmaRequest<AddClientsToClassesResponse> {

    private final Integer[] classIds;
    private final boolean waitlist;
    private final boolean sendEmail;

    /**
     * Takes the error listener before the success listener, then passes them to FmaRequest in the
     * opposite order.
     */
    public AddClientsToClassesRequest(Integer[] classIds, boolean waitlist, boolean sendEmail,
                                      Response.ErrorListener errorListener,
                                      Response.Listener<AddClientsToClassesResponse> listener) {
        super("AddClientsToClasses", AddClientsToClassesResponse.class, listener, errorListener);
        this.classIds = classIds;
        this.waitlist = waitlist;
        this.sendEmail = sendEmail;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // Needs Application.onCreate to have run, since only onCreate sets the instance that
        // getInstance returns.
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("classIds", classIds);
        parameters.put("waitlist", waitlist);
        parameters.put("sendEmail", sendEmail);
        return parameters;
    }
}
