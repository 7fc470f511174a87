/*
 * Adds the program list to the fields inherited from BaseMindBodyResponse; null when unset.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio's programs.
 */
public class GetProgramsResponse extends BaseMindBodyResponse {

    private List<Program> programs;

    public List<Program> getPrograms() {
        return programs;
    }
}
