package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the client fields the studio requires (AddressLine1, BirthDate, EmergContact, ...).
 */
public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {

    private List<String> requiredClientFields = new ArrayList<>();

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }
}
