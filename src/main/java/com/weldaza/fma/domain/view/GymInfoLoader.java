package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.gym.GetGymInfoRequest;
import com.weldaza.fma.data.api.requests.GetClientModeTabRequest;
import com.weldaza.fma.data.api.requests.GetLocationMBOSettingsRequest;
import com.weldaza.fma.data.api.requests.GetLocationsRequest;
import com.weldaza.fma.data.api.requests.GetStudioBillingInfoRequiredRequest;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetStudioBillingInfoRequiredResponse;
import com.weldaza.fma.model.GymInfo;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.Location;
import app.logging.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handles the requests required to retrieve the Gym Information.
 */
public class GymInfoLoader extends BaseViewDomain {

	/**
	 * Listener for the loading of the site information.
	 */
	public interface GymInfoListener {

		/**
		 * Called when loading the info is fully complete.
		 */
		public void onSiteReady(AppSession site);

		/**
		 * Call when the gym information has been acquired.
		 */
		public void onGymInfoValid(AppSession site);

		/**
		 * Called when the any of the requests fail to return useful data or fail to connect.
		 */
		public void onFailure(Exception error);
	}
	
	private Exception error;
	private CountDownLatch latch;
	private AppSession site;
    private GymInfoListener listener;
    
    // Used to access the main thread for notifying any listeners.
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // Requests
    private GetLocationsRequest locationsRequest;
    private GetStudioBillingInfoRequiredRequest alertsRequest;
    private GetLocationMBOSettingsRequest settingsRequest;
    private GetClientModeTabRequest tabsRequest;
    private GetGymInfoRequest siteInfoRequest;

    public GymInfoLoader(AppSession site, GymInfoListener listener) {
    	this.site = site;
    	this.listener = listener;
    }

	@Override
	public void cancelRequests() {
		// Make sure we are not listening for events on our requests
    	if (siteInfoRequest != null) {
    		siteInfoRequest.cancel();
    	}
    	if (alertsRequest != null) {
    		alertsRequest.cancel();
    	}
    	if (settingsRequest != null) {
    		settingsRequest.cancel();
    	}
    	if (settingsRequest != null) {
    		settingsRequest.cancel();
    	}
    	if (tabsRequest != null) {
    		tabsRequest.cancel();
    	}
    	if (locationsRequest != null) {
    		locationsRequest.cancel();
    	}
	}
    

    public void loadLocation(final int siteId, final int locationId) {

        // see if we already have the locations locally
        if (siteId != 0) {
            if (ClientDataService.getInstance().hasLocations(siteId)) {

                applyLocation(siteId, locationId);

            } else {

                // else, we have to get them from the MBO API
            	ApiRequestManager.getInstance().getSiteRequests().getLocations(siteId,
						locations -> onLocationsLoaded(siteId, locationId,
								locations), error -> onLocationsError(siteId,
								error));
            }
        }
    }

    // callbacks

    private void onLocationsLoaded(int siteId, int locationId,
			Location[] locations) {
	
	    // persist 'em!
	    ClientDataService.getInstance().saveLocations(Arrays.asList(locations));
	
	    // saveLocations must run first because applyLocation reads the locations back from
	    // ClientDataService.
	    applyLocation(siteId, locationId);
	}

	private void onLocationsError(final int siteId, final VolleyError error) {
	    AppLog.logError(error,
	            "Unable to get locations for siteId %d", siteId);
	
	    // nothing for us to do
	    site.setCurrentLocationId(0);
	
	    // The location load still counts down on failure so the wait is not held until the
	    // timeout.
	    latch.countDown();
	}

	private void applyLocation(int siteId, int locationId) {
	
	    Location location;
	
	    // -1 asks for every location of the site; any other id selects that one location.
	    if (locationId != -1) {
	
	        // get the location model corresponding to the siteId and locationId
	        location = ClientDataService.getInstance().getSiteLocation(siteId, locationId);
	
	        // hold on to this location
	        site.setLocations(Arrays.asList(location));
	
	    } else {
	
	        List<Location> currentLocations = ClientDataService.getInstance()
	                .getSiteLocations(siteId);
	
	        // save all locations for the site
	        site.setLocations(currentLocations);
	
	        // if this site has only one location, use it as the current location
	
	        if (currentLocations.size() == 1) {
	            location = currentLocations.get(0);
	        } else {
	            location = null;
	        }
	    }
	
	    // set the current location on the session, saving just the id
	    if (location != null) {
	        site.setCurrentLocationId(location.getId());
	    } else {
	    	// 0 is stored when no single location can be chosen, e.g. -1 with two or more site
	    	// locations.
	    	site.setCurrentLocationId(0);
	    }
	
	    latch.countDown();
	}

	public void loadGym(String gymId) {
		AppLog.log("Requesting Info for: %s", gymId);
		// error is cleared only here; loadAll keeps any error already set, so a failure from an
		// earlier run is still reported.
		error = null;
		if (siteInfoRequest != null) {
			siteInfoRequest.cancel();
		}
		
		siteInfoRequest = new GetGymInfoRequest(gymId, site, info -> 
				onGymInfoLoaded(info),
				error -> onGymInfoError(error));
		
		siteInfoRequest.load();
	}
	
	private void onGymInfoLoaded(GymInfo info) {
		// A missing contact or site id means the response is invalid
		boolean validResponse = info.getContact() != null && info.getContact().getSiteid() != null;
		if (validResponse) {
			if (listener != null) {
				listener.onGymInfoValid(site);
			}
		} else {
			// An invalid response reports failure through the same wait path; a zero-count latch
			// lets await return at once.
			error = new ErrorMessage();		
			
			// Need to abort further actions, no other requests will be done, so use a 0 latch.
			latch = new CountDownLatch(0);
			startWaiting();
		}
	}
	
	private void onGymInfoError(final VolleyError error) {
		// This replaces any earlier error rather than passing it along.
		this.error = error;
		
		// Need to abort further actions.
		latch = new CountDownLatch(0);
		startWaiting();
	}
	
	public void loadAll() {
		// Five countdowns are expected: alerts, settings, tabs, locations, and the selected site's
		// location load, or the immediate countdown below when no site is selected.
		latch = new CountDownLatch(5);
		requestAlerts();
		requestSettings();
		requestTabs();
		requestLocations();
		
		if(site.getSelectedSite() != null) {
			// When the selected site id is 0, loadLocation counts nothing down, so the wait runs
			// the full 10 seconds.
			loadLocation(site.getSelectedSite().getSiteId(), site.getSelectedSite().getSiteLocationId());
		} else {
			latch.countDown();
		}
		
		startWaiting();
	}

	private void requestLocations() {
		// Cancel existing requests
		if (locationsRequest != null) 
			locationsRequest.cancel();
		
		locationsRequest = new GetLocationsRequest(error -> onLocationsRequestError(error),
				response -> onLocationsReceived(response));
		
		locationsRequest.execute();
	}

	private void onLocationsRequestError(final VolleyError error) {
		// The previous error is passed into the new ErrorMessage so an earlier failure from
		// another request is not dropped.
		this.error = new ErrorMessage(error.getMessage(), this.error);
		latch.countDown();
	}

	private void onLocationsReceived(final GetLocationsResponse response) {
		ArrayList<com.weldaza.fma.model.Location> locations = new ArrayList<com.weldaza.fma.model.Location>();
		if (response.getLocations() != null) {
			locations.addAll(response.getLocations());
		}
		site.setGymLocations(locations);
		latch.countDown();
	}
	
	/****** Alerts *******/
	private void requestAlerts() {
		// Cancel existing requests
		if (alertsRequest != null) 
			alertsRequest.cancel();
		
		alertsRequest = new GetStudioBillingInfoRequiredRequest(error -> onAlertsError(error),
				response -> onAlertsReceived(response));
		
		alertsRequest.execute();
	}
	
	private void onAlertsError(final VolleyError error) {
		this.error = new ErrorMessage(error.getMessage(), this.error);
		latch.countDown();
	}
	
	private void onSettingsReceived(final GetLocationMBOSettingsResponse response) {
		site.setLocationSettings(response.getLocationSettings());
		latch.countDown();
	}
	
	/****** Settings *******/
	private void requestSettings() {
		// Cancel existing requests
		if (settingsRequest != null) 
			settingsRequest.cancel();
		
		settingsRequest = new GetLocationMBOSettingsRequest(error -> onSettingsError(error),
				response -> onSettingsReceived(response));
		
		settingsRequest.execute();
	}
	
	private void onSettingsError(final VolleyError error) {
		this.error = new ErrorMessage(error.getMessage(), this.error);
		latch.countDown();
	}
	
	/****** Tabs *******/
	private void onTabsReceived(final GetClientModeTabResponse response) {
		site.setMboTabs(response.getMboTabs());
		latch.countDown();
	}
	
	private void requestTabs() {
		// Cancel existing requests
		if (tabsRequest != null) 
			tabsRequest.cancel();
		
		tabsRequest = new GetClientModeTabRequest(error -> onTabsError(error),
				response -> onTabsReceived(response));
		
		tabsRequest.execute();
	}
	
	private void onTabsError(final VolleyError error) {
		this.error = new ErrorMessage(error.getMessage(), this.error);
		latch.countDown();
	}
	
	/******* Response *********/
	
	private void onAlertsReceived(final GetStudioBillingInfoRequiredResponse response) {
		ArrayList<ClientAlert> alerts = new ArrayList<ClientAlert>();
		if (response.getClientAlerts() != null) {
			alerts.addAll(response.getClientAlerts());
		}
		site.setClientAlerts(alerts);
		latch.countDown();
	}
	
	private void startWaiting() {
		// Waiting happens on a new thread so the calling thread is never blocked by await.
		new Thread(() -> waitForResponses()).start();
	}
	
	/**
	 * The listener call is posted to the main looper so it runs on the UI thread.
	 */
	private void waitForResponses() {
		try {
			// The result of await is ignored: after 10 seconds the outcome is reported whether or
			// not every callback arrived, and a timeout alone leaves error unchanged.
			latch.await(10L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			error = new ErrorMessage(e.getMessage(),
					error);
		}
		
		// Make sure we are now interacting with the UI
		mainHandler.post(() -> notifyResult());
		
		
	}
	
	private void notifyResult() {
		if (listener != null) {
			// Any recorded error wins: onFailure is called even when the other requests succeeded.
			if (error != null) {
				listener.onFailure(error);
			} else {
				listener.onSiteReady(site);
			}
		}
	}
}
