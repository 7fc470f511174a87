/*
 * Carries the waitlist entry list; it extends no base response, so no status fields.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The client's waitlist entries.
 */
public class GetWaitlistEntriesResponse {

    private List<WaitlistEntry> waitlistEntries;

    public List<WaitlistEntry> getWaitlistEntries() {
        return waitlistEntries;
    }
}
