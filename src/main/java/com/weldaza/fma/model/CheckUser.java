package com.weldaza.fma.model;

/**
 * The studio app service's answer to the start-up check: whether this app's API user is enabled,
 * and whether the app's version is deprecated (an update is offered) or obsolete (an update is
 * required).
 */
public class CheckUser {

    private boolean enabled;
    private boolean versionDeprecated;
    private boolean versionObsolete;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVersionDeprecated() {
        return versionDeprecated;
    }

    public boolean isVersionObsolete() {
        return versionObsolete;
    }
}
