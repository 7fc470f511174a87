package com.galrelor.data.api.request;

import com.android.volley.Response;
import com.galrelor.domain.Location;
import com.galrelor.domain.Rating;
import com.galrelor.domain.UserSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-session cache of account and site data: the locations of each site, the user's ratings,
 * and list-shaped access to the user's sites. Emptied when the session ends.
 */
public class ClientDataService {

    private static ClientDataService instance;

    /** Locations by site id. */
    private final Map<Integer, List<Location>> siteLocations = new HashMap<>();

    /** Ratings by visit id; null until the ratings are first loaded. */
    private Map<Long, Rating> ratings;

    private ClientDataService() {
    }

    public static synchronized ClientDataService getInstance() {
        if (instance == null) {
            instance = new ClientDataService();
        }
        return instance;
    }

    /**
     * Forgets everything cached.
     */
    public synchronized void clear() {
        siteLocations.clear();
        ratings = null;
    }

    // Sites

    /**
     * Loads the user's sites. A reply without a body gives an empty list.
     */
    public void getUserSites(final Response.Listener<List<UserSite>> listener, Response.ErrorListener errorListener) {
        ApiRequestManager.getInstance().getStaffApi().getUserSites(new Response.Listener<UserSite[]>() {
            @Override
            public void onResponse(UserSite[] sites) {
                if (listener != null) {
                    listener.onResponse(sites != null ? Arrays.asList(sites) : Collections.<UserSite>emptyList());
                }
            }
        }, errorListener);
    }

    // Locations

    public synchronized boolean hasLocations(int siteId) {
        List<Location> locations = siteLocations.get(siteId);
        return locations != null && !locations.isEmpty();
    }

    /**
     * Stores the locations under the site each one belongs to, replacing what was stored for
     * those sites.
     */
    public synchronized void saveLocations(List<Location> locations) {
        Map<Integer, List<Location>> bySite = new HashMap<>();
        for (Location location : locations) {
            List<Location> list = bySite.get(location.getSiteId());
            if (list == null) {
                list = new ArrayList<>();
                bySite.put(location.getSiteId(), list);
            }
            list.add(location);
        }
        siteLocations.putAll(bySite);
    }

    /**
     * The stored location of the site with the given id, or null.
     */
    public synchronized Location getSiteLocation(int siteId, int locationId) {
        for (Location location : getSiteLocations(siteId)) {
            if (location.getId() == locationId) {
                return location;
            }
        }
        return null;
    }

    /**
     * The stored locations of the site; empty when none are stored.
     */
    public synchronized List<Location> getSiteLocations(int siteId) {
        List<Location> locations = siteLocations.get(siteId);
        return locations != null ? new ArrayList<>(locations) : new ArrayList<Location>();
    }

    // Ratings

    /**
     * True until ratings have been stored since the cache was last cleared.
     */
    public synchronized boolean needsRatingsRefresh() {
        return ratings == null;
    }

    public synchronized void setRatings(Rating[] newRatings) {
        ratings = new HashMap<>();
        if (newRatings != null) {
            for (Rating rating : newRatings) {
                ratings.put(rating.getVisitId(), rating);
            }
        }
    }

    /**
     * The user's rating of the visit, or null when it has none (or ratings are not loaded).
     */
    public synchronized Rating getRating(long visitId) {
        return ratings != null ? ratings.get(visitId) : null;
    }
}
