package com.weldaza.fma.model;

import java.util.List;

/**
 * The result of booking the session client into classes (AddClientsToClasses): the classes as
 * booked.
 */
public class AddClientsToClassesResponse extends BaseMindBodyResponse {

    private List<ClassData> classes;
}
