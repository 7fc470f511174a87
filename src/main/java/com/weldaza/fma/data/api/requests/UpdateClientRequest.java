package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves fields of a client record (AddOrUpdateClients). The fields map names the client fields to
 * save, by parameter name (FirstName, BirthDate, ClientCreditCard, ...); a field with a value is
 * saved with that value, one with an empty value is taken from the client object. A client
 * without an id is added as a new client.
 */
public class UpdateClientRequest extends FmaRequest<AddOrUpdateClientResponse> {

    private final Client client;
    private final Map<String, String> fields;

    public UpdateClientRequest(Client client, Map<String, String> fields, Response.ErrorListener errorListener,
                               Response.Listener<AddOrUpdateClientResponse> listener) {
        super("AddOrUpdateClients", AddOrUpdateClientResponse.class, listener, errorListener);
        this.client = client;
        this.fields = fields;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("client", client);
        parameters.put("fields", fields);
        return parameters;
    }
}
