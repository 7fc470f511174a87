package com.weldaza.fma.model;

import java.util.List;

/**
 * The staff members of the studio site (GetStaff).
 */
public class GetStaffResponse extends BaseMindBodyResponse {

    private List<Staff> staffMembers;

    public List<Staff> getStaffMembers() {
        return staffMembers;
    }
}
