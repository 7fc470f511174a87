package com.galrelor.data.api.request;

import com.android.volley.Response;
import com.galrelor.domain.LiabilityRelease;
import com.galrelor.domain.Location;
import com.galrelor.domain.Rating;
import com.galrelor.domain.UserSite;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.GetClientReferralTypesRequest;
import com.weldaza.fma.data.api.requests.GetRequiredClientFieldsRequest;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.session.AppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

    /** The countries of the pickers; null until first loaded. */
    private List<WorldRegionCountry> countries;

    /** Provinces by country id. */
    private final Map<Integer, List<WorldRegionProvince>> provinces = new HashMap<>();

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
        countries = null;
        provinces.clear();
    }

    /**
     * Cancels the pending requests made while the activity was in front (they carry it as tag).
     */
    public void cancelAll(Object activity) {
        ApiRequestManager.getInstance().getRequestQueue().cancelAll(activity);
    }

    // Countries and provinces

    /**
     * The countries of the pickers: loaded once, then answered from the cache.
     */
    public void getCountries(final Response.Listener<List<WorldRegionCountry>> listener,
                             Response.ErrorListener errorListener) {
        List<WorldRegionCountry> cached;
        synchronized (this) {
            cached = countries;
        }
        if (cached != null) {
            listener.onResponse(new ArrayList<>(cached));
            return;
        }
        ApiRequestManager.getInstance().getUserApiService().getCountries(result -> {
            List<WorldRegionCountry> loaded = result != null ? Arrays.asList(result)
                    : Collections.<WorldRegionCountry>emptyList();
            synchronized (ClientDataService.this) {
                countries = new ArrayList<>(loaded);
            }
            if (listener != null) {
                listener.onResponse(new ArrayList<>(loaded));
            }
        }, errorListener);
    }

    /**
     * The states or provinces of the country: loaded once per country, then from the cache.
     */
    public void getProvinces(final WorldRegionCountry country,
                             final Response.Listener<List<WorldRegionProvince>> listener,
                             Response.ErrorListener errorListener) {
        List<WorldRegionProvince> cached;
        synchronized (this) {
            cached = provinces.get(country.getId());
        }
        if (cached != null) {
            listener.onResponse(new ArrayList<>(cached));
            return;
        }
        ApiRequestManager.getInstance().getUserApiService().getProvinces(country, result -> {
            List<WorldRegionProvince> loaded = result != null ? Arrays.asList(result)
                    : Collections.<WorldRegionProvince>emptyList();
            synchronized (ClientDataService.this) {
                provinces.put(country.getId(), new ArrayList<>(loaded));
            }
            if (listener != null) {
                listener.onResponse(new ArrayList<>(loaded));
            }
        }, errorListener);
    }

    /**
     * The countries loaded so far; empty until getCountries has loaded them.
     */
    public synchronized List<WorldRegionCountry> getCachedCountries() {
        return countries != null ? new ArrayList<>(countries) : new ArrayList<WorldRegionCountry>();
    }

    /**
     * The index of the device's country in the list, to preselect it; 0 when it is not there.
     */
    public static int getSelectedCountryPosition(List<WorldRegionCountry> countries) {
        String deviceCountry = Locale.getDefault().getCountry();
        for (int i = 0; countries != null && i < countries.size(); i++) {
            if (deviceCountry.equalsIgnoreCase(countries.get(i).getCode())) {
                return i;
            }
        }
        return 0;
    }

    // Client profile settings of the studio

    /**
     * The profile fields the studio requires of the client (null client id: of a new client).
     */
    public void getRequiredClientFields(String clientId, Response.Listener<GetRequiredClientFieldsResponse> listener,
                                        Response.ErrorListener errorListener) {
        new GetRequiredClientFieldsRequest(clientId, errorListener, listener).execute();
    }

    /**
     * The answers the studio offers to "how did you hear of us".
     */
    public void getClientReferralTypes(String clientId, Response.Listener<GetClientReferralTypesResponse> listener,
                                       Response.ErrorListener errorListener) {
        new GetClientReferralTypesRequest(clientId, errorListener, listener).execute();
    }

    /**
     * The liability release of the selected site, which the client (null: a new client) is to agree
     * to.
     */
    public void getLiabilityRelease(String clientId, Response.Listener<LiabilityRelease> listener,
                                    Response.ErrorListener errorListener) {
        AppSession.Site site = AppSession.getInstance(Application.getInstance()).getSelectedSite();
        ApiRequestManager.getInstance().getSiteRequests().getLiabilityRelease(site == null ? 0 : site.getSiteId(),
                listener, errorListener);
    }

    // Sites

    /**
     * Loads the user's sites. A reply without a body gives an empty list.
     */
    public void getUserSites(final Response.Listener<List<UserSite>> listener, Response.ErrorListener errorListener) {
        ApiRequestManager.getInstance().getUserApiService().getUserSites(new Response.Listener<UserSite[]>() {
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

    // Gift cards the client entered, kept on the device

    private static final String GIFT_CARD_PREFERENCES = "ClientDataService.GIFT_CARDS";
    private static final String KEY_GIFT_CARDS = "GIFT_CARDS";

    /**
     * The gift cards entered for the site by the user, as stored on the device.
     */
    public synchronized List<com.galrelor.domain.dataModels.GiftCard> getGiftCards(int siteId, int userId) {
        List<com.galrelor.domain.dataModels.GiftCard> cards = new ArrayList<>();
        for (com.galrelor.domain.dataModels.GiftCard card : readGiftCards()) {
            if (card.getSiteId() == siteId && card.getUserId() == userId) {
                cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Stores the card, replacing the stored card of the same number, site and user.
     */
    public synchronized void saveGiftCard(com.galrelor.domain.dataModels.GiftCard giftCard) {
        List<com.galrelor.domain.dataModels.GiftCard> cards = readGiftCards();
        removeGiftCard(cards, giftCard);
        cards.add(giftCard);
        writeGiftCards(cards);
    }

    public synchronized void deleteGiftCard(com.galrelor.domain.dataModels.GiftCard giftCard) {
        List<com.galrelor.domain.dataModels.GiftCard> cards = readGiftCards();
        removeGiftCard(cards, giftCard);
        writeGiftCards(cards);
    }

    private static void removeGiftCard(List<com.galrelor.domain.dataModels.GiftCard> cards,
                                       com.galrelor.domain.dataModels.GiftCard giftCard) {
        for (java.util.Iterator<com.galrelor.domain.dataModels.GiftCard> it = cards.iterator(); it.hasNext(); ) {
            com.galrelor.domain.dataModels.GiftCard card = it.next();
            if (card.getNumber().equalsIgnoreCase(giftCard.getNumber()) && card.getSiteId() == giftCard.getSiteId()
                    && card.getUserId() == giftCard.getUserId()) {
                it.remove();
            }
        }
    }

    private List<com.galrelor.domain.dataModels.GiftCard> readGiftCards() {
        String json = Application.getInstance().getSharedPreferences(GIFT_CARD_PREFERENCES, android.content.Context.MODE_PRIVATE)
                .getString(KEY_GIFT_CARDS, null);
        com.galrelor.domain.dataModels.GiftCard[] cards = com.galrelor.android.util.AuthUtils.fromJson(json,
                com.galrelor.domain.dataModels.GiftCard[].class);
        return cards == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(cards));
    }

    private void writeGiftCards(List<com.galrelor.domain.dataModels.GiftCard> cards) {
        Application.getInstance().getSharedPreferences(GIFT_CARD_PREFERENCES, android.content.Context.MODE_PRIVATE)
                .edit().putString(KEY_GIFT_CARDS, com.galrelor.android.util.AuthUtils.toJson(cards)).apply();
    }
}
