package com.weldaza.fma.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrelor.android.util.AuthUtils;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.Location;
import com.galrelor.domain.User;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.LocationMBOSettings;

import java.util.List;

/**
 * The studio session: the selected gym, its info and settings, locations, and the client.
 * The gym id, the gym list and the gym info are kept in the "FMAPref" preferences, so they
 * outlive the process; the rest is loaded again on every start.
 */
public class AppSession {

    private static final String PREFERENCES = "FMAPref";
    private static final String KEY_GYM_ID = "AppSession.GYM_ID";
    private static final String KEY_GYMS = "AppSession.GYMS";
    private static final String KEY_GYM_INFO = "AppSession.GYM_INFO";
    private static final String KEY_REMINDERS = "AppSession.REMINDERS";
    private static final String KEY_REMINDER_MINUTES = "AppSession.REMINDER_MINUTES";

    private static AppSession instance;

    private final Context context;

    private String gymId;
    private List<Gym> gyms;
    private GymInfo gymInfo;
    private Client client;
    private List<Location> locations;
    private List<com.weldaza.fma.model.Location> gymLocations;
    private int currentLocationId;
    private LocationMBOSettings locationSettings;
    private List<String> mboTabs;
    private List<ClientAlert> clientAlerts;

    private AppSession(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences preferences = getPreferences();
        gymId = preferences.getString(KEY_GYM_ID, null);
        gyms = (List<Gym>) AuthUtils.fromJson(preferences.getString(KEY_GYMS, null),
                new TypeToken<List<Gym>>() { }.getType());
        gymInfo = AuthUtils.fromJson(preferences.getString(KEY_GYM_INFO, null), GymInfo.class);
    }

    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void store(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * The id of the selected gym; null when none is selected.
     */
    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
        store(KEY_GYM_ID, gymId);
    }

    /**
     * The gyms this app offers, as the last app start listed them.
     */
    public List<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(List<Gym> gyms) {
        this.gyms = gyms;
        store(KEY_GYMS, gyms == null ? null : AuthUtils.toJson(gyms));
    }

    /**
     * The info of the selected gym: contact, site id and settings. Null until it is loaded.
     */
    public GymInfo getGym() {
        return gymInfo;
    }

    public void setGymInfo(GymInfo gymInfo) {
        this.gymInfo = gymInfo;
        store(KEY_GYM_INFO, gymInfo == null ? null : AuthUtils.toJson(gymInfo));
    }

    /**
     * The gym's master location; 0 without gym info.
     */
    public int getMasterLocationId() {
        return gymInfo == null ? 0 : gymInfo.getMasterLocationId();
    }

    /**
     * The studio site of the selected gym, or null when there is no gym info or its site id is
     * not a number. Its location is the gym's master location, or -1 (every location of the site)
     * when the gym names none.
     */
    public Site getSelectedSite() {
        if (gymInfo == null || gymInfo.getSiteid() == null) {
            return null;
        }
        int siteId;
        try {
            siteId = Integer.parseInt(gymInfo.getSiteid().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        int masterLocationId = gymInfo.getMasterLocationId();
        return new Site(siteId, masterLocationId > 0 ? masterLocationId : -1);
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public boolean hasClient() {
        return client != null;
    }

    /**
     * True when the signed-in user has no client record at this studio yet.
     */
    public boolean isProfileIncomplete() {
        return client == null;
    }

    /**
     * This app's key at the rewards (Perkville) service.
     */
    public String getApiKey() {
        return AppConfig.REWARDS_API_KEY;
    }

    /**
     * The id of the signed-in user's client at this studio, or null without a client.
     */
    public String getClientId() {
        return client == null || client.getId() == null ? null : String.valueOf(client.getId());
    }

    /**
     * The id of the signed-in user, or null when nobody is signed in.
     */
    public String getUserId() {
        User user = SessionManager.getUser();
        return user == null ? null : String.valueOf(user.getId());
    }

    /**
     * True when a user (not just the app) holds the session token.
     */
    public boolean isLoggedIn() {
        return SessionManager.isUserLoggedIn();
    }

    /**
     * The site's locations, from the account API.
     */
    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The gym's locations, from the studio app service.
     */
    public void setGymLocations(List<com.weldaza.fma.model.Location> gymLocations) {
        this.gymLocations = gymLocations;
    }

    /**
     * 0 when no single location could be chosen.
     */
    public void setCurrentLocationId(int currentLocationId) {
        this.currentLocationId = currentLocationId;
    }

    public void setLocationSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
    }

    public void setMboTabs(List<String> mboTabs) {
        this.mboTabs = mboTabs;
    }

    public void setClientAlerts(List<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    /**
     * A studio site and the location chosen in it (-1 for all of them).
     */
    public static class Site {

        private final int siteId;
        private final int siteLocationId;

        public Site(int siteId, int siteLocationId) {
            this.siteId = siteId;
            this.siteLocationId = siteLocationId;
        }

        public int getSiteId() {
            return siteId;
        }

        public int getSiteLocationId() {
            return siteLocationId;
        }
    }

    /**
     * The gym's settings; null until the gym info is loaded.
     */
    public com.weldaza.fma.model.GymSettings getGymSettings() {
        return gymInfo == null ? null : gymInfo.getSettings();
    }

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Client getClient() {
        return client;
    }

    /**
     * The studio site the session works for.
     */
    public Credentials getCredentials() {
        return new Credentials(gymInfo == null ? null : gymInfo.getSiteid());
    }

    /**
     * The session's current studio location: its id, or 0 when no single location is chosen.
     */
    public com.weldaza.fma.model.Location getCurrentLocation() {
        if (gymLocations != null) {
            for (com.weldaza.fma.model.Location location : gymLocations) {
                if (location.getId() != null && location.getId() == currentLocationId) {
                    return location;
                }
            }
        }
        com.weldaza.fma.model.Location current = new com.weldaza.fma.model.Location();
        current.setId(currentLocationId);
        return current;
    }

    /**
     * True when the studio wants a card on file that the client has not given (an alert of type
     * "BillingInfoRequired").
     */
    public boolean isBillingInfoRequired() {
        if (clientAlerts != null) {
            for (ClientAlert alert : clientAlerts) {
                if ("BillingInfoRequired".equals(alert.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The names of the schedule tabs the gym shows its clients; null until loaded.
     */
    public List<String> getMboTabs() {
        return mboTabs;
    }

    /**
     * The id of the session's current studio location, as text ("0" when none is chosen).
     */
    public String getLocationId() {
        return String.valueOf(currentLocationId);
    }

    /**
     * True when the gym has at most one location, so screens need not name it.
     */
    public boolean isSingleLocation() {
        return gymLocations == null || gymLocations.size() <= 1;
    }

    /**
     * What a schedule's instructor filter belongs to: the gym and location listed. A filter made
     * under another key no longer applies.
     */
    public String getFilterKey() {
        return gymId + "/" + currentLocationId;
    }

    /**
     * True when the schedule cannot be filtered by instructor: the gym keeps instructor names out
     * of the app.
     */
    public boolean isFilterDisabled() {
        com.weldaza.fma.model.GymSettings settings = getGymSettings();
        return settings != null && !settings.isInstructorNameAvailable();
    }

    /**
     * True when the studio's staff can be asked for: a gym is selected.
     */
    public boolean canLoadStaff() {
        return getGym() != null;
    }

    /**
     * True when clients can check themselves in to a class: the gym gives a check-in window.
     */
    public boolean isSelfCheckInEnabled() {
        com.weldaza.fma.model.GymSettings settings = getGymSettings();
        return settings != null && settings.getSelfCheckinAlarmMin() != null;
    }

    /**
     * The client's choice of reminders before booked classes (off unless turned on).
     */
    public boolean isReminderEnabled() {
        return getPreferences().getBoolean(KEY_REMINDERS, false);
    }

    /**
     * How many minutes before a booked class its reminder comes (60 unless set).
     */
    public int getReminderTime() {
        return getPreferences().getInt(KEY_REMINDER_MINUTES, 60);
    }

    /**
     * The studio site id the studio's services are called with.
     */
    public static class Credentials {

        private final String siteid;

        public Credentials(String siteid) {
            this.siteid = siteid;
        }

        public String getSiteid() {
            return siteid;
        }
    }
}
