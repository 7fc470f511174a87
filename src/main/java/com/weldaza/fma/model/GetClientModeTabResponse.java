package com.weldaza.fma.model;

import java.util.List;

/**
 * The names of the schedule tabs the gym shows its clients.
 */
public class GetClientModeTabResponse {

    private List<String> mboTabs;

    public List<String> getMboTabs() {
        return mboTabs;
    }
}
