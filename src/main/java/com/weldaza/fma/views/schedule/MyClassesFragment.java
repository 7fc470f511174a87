/*
 * Shows the user's visits from the last six months, newest first, with their ratings. It can also
 * open a rate-and-review dialog for a visit named by a ReviewEvent passed in the arguments. The
 * visits request and the ratings fetch run side by side. pendingLoads is set to 2 and counted down
 * by each, so the list is built only when the second one finishes, in whichever order.
 * reviewDialogShown is kept in the saved state so a dismissed dialog is not offered again after
 * recreation.
 */
package com.weldaza.fma.views.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.requests.GetVisitsRequest;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.requests.filters.VisitFilter;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.dialogs.RateReviewDialog;
import com.weldaza.fma.views.pos.adapters.VisitAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.Rating;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.AppLog;

public class MyClassesFragment extends VerifiedGatedFragment {
	private GetVisitsRequest visitsRequest;
	private List<Visit> visits = new ArrayList<>();
	/**
	 * Loads still outstanding in the current round. It is set to 2 before each round, decremented
	 * by a successful visits response and by every end of the ratings step, and showVisits runs
	 * when it reaches zero.
	 */
	private AtomicInteger pendingLoads = new AtomicInteger();
	private AppSession userSession;
    private ReviewEvent reviewEvent;
    /**
     * Set once the review dialog is dismissed. While true, no ReviewEvent is parsed from the
     * arguments and showVisits does not open the dialog.
     */
    private boolean reviewDialogShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userSession = getApp().getSession();

        if (savedInstanceState != null) {
            // Restores the flag under the same key written in onSaveInstanceState.
            reviewDialogShown = savedInstanceState.getBoolean("reviewDialogDisplayedState");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);

        Bundle arguments = getArguments();
        // The ReviewEvent argument is JSON. It is parsed only while the dialog has not been
        // dismissed, so coming back to this screen after a review does not reopen it.
        if (arguments != null && !reviewDialogShown) {
            String reviewEventData = arguments.getString("ReviewEvent");
            reviewEvent = AuthUtils.fromJson(reviewEventData, ReviewEvent.class);
        }

        return root;
	}
		
	@Override
	protected void showContent() {
		// The counter is armed before either load starts. loadRatings can count down synchronously
		// when no fetch is needed, and without this it would count from the previous round's
		// value.
		pendingLoads.set(2);
		requestVisits();
        loadRatings(false);
	}

    @Override
    public void onRefresh() {
        reloadVisitsAndRatings();
    }

    protected void reloadVisitsAndRatings() {
        pendingLoads.set(2);
        requestVisits();
        // A pull-to-refresh forces a ratings fetch, whereas showContent fetches only when the
        // cached ratings need a refresh.
        loadRatings(true);
    }

	@Override
	public void onPause() {
		super.onPause();

		if (visitsRequest != null) {
			visitsRequest.cancel();
			visitsRequest = null;
		}
		// Cancels the ratings fetch by its URL. With no stored user, the URL built for id 0 is
		// used.
		ApiRequestManager.getInstance().cancelRequests(ApiUrls.getUserRatingsUrl(SessionManager.getUser() != null ? SessionManager.getUser().getId() : 0));
		setRefreshing(false);
		getDialogHelper().hideProgress();
	}
	
	private void requestVisits() {
        if (visitsRequest != null) {
            visitsRequest.cancel();
        }

        // A logged-out user gets no request; only the refresh indicator is cleared.
        if (!userSession.isLoggedIn()) {
        	setRefreshing(false);

        	return;
        }

		if (!isRefreshing()) {
            getDialogHelper().showProgress();
		}
		
		// The window runs from six months before now up to now. GregorianCalendar clamps the day,
		// so a start on day 31 moves back to the last day of a shorter month.
		Calendar c = new GregorianCalendar();
		c.add(Calendar.MONTH, -6);
		Date startDate = c.getTime();
		Date endDate = Calendar.getInstance().getTime();

        visitsRequest = new GetVisitsRequest(startDate, endDate, this::onVisitsError, this::onVisitsLoaded);
        visitsRequest.execute();
	}
	
	private void onVisitsError(VolleyError error) {
		visitsRequest = null;
		getDialogHelper().hideProgress();
		getDialogHelper().showGenericError();
		
		setRefreshing(false);
	}
	
	private void onVisitsLoaded(GetVisitsResponse response) {
		visitsRequest = null;
		// A successful response replaces the held list with the filtered visits. They are sorted
		// by the response's comparator and then reversed, giving the opposite of that comparator's
		// order.
		if (response.isSuccess()) {
			visits.clear();
			List<Visit> loadedVisits = response.getVisits();
			filterVisits(loadedVisits);
			visits.addAll(loadedVisits);
			Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
			Collections.reverse(visits);

			// Counts down the visits load. The list is built here only if the ratings step has
			// already finished.
			if (pendingLoads.decrementAndGet() == 0) {
				showVisits();
			}
		}
		// The progress and refresh indicators are cleared on every response, successful or not.
		getDialogHelper().hideProgress();
		setRefreshing(false);
	}
	
	private void showVisits() {
		// The instructor name is shown only when the session has a gym whose settings allow it.
		boolean showInstructor = userSession.getGym() != null && userSession.getGym().getSettings().isInstructorNameAvailable();
		boolean isGuest = !userSession.isLoggedIn();

        // The adapter needs an Activity. If the fragment is detached when the last load ends,
        // nothing is shown and the review dialog waits for a later round.
        if (getActivity() != null) {
            setAdapter(new VisitAdapter(getActivity(), visits, showInstructor, isGuest));
            if (reviewEvent != null && !reviewDialogShown) {
                showReviewDialog();
            }
        }
	}

    private void showReviewDialog() {
        ReviewEvent.ReviewEventType type = reviewEvent.getType();
        int eventId = reviewEvent.getEventId();
        Visit visit = null;
        if (type == ReviewEvent.ReviewEventType.CLASS) {
            visit = findClassVisit(eventId);
        } else if (type == ReviewEvent.ReviewEventType.APPOINTMENT) {
            visit = findAppointmentVisit(eventId);
        }

        // The dialog is offered only for a visit found in the loaded list that has a nonzero id
        // and an end time already in the past. A visit with no end time, or one still running, is
        // skipped.
        boolean shouldDisplay = (visit != null && visit.getId() != 0);
        shouldDisplay &= (visit != null && visit.getEndDateTime() != null && visit.getEndDateTime().getTime() < System.currentTimeMillis());

        if (shouldDisplay) {
            // Passes the cached rating for this visit. When the dialog's task completes,
            // notifyDataSetChanged redraws the list so the new rating shows.
            RateReviewDialog.newInstance(
                    visit,
                    ClientDataService.getInstance().getRating(visit.getId()),
                    new TaskCallback<Rating>() {
                        @Override
                        public void onTaskComplete(Rating result) {
                            if (getAdapter() != null) {
                                getAdapter().notifyDataSetChanged();
                            }
                        }
                    },
                    this::onReviewDialogDismissed,
                    true)
                    .show(getActivity().getSupportFragmentManager(), "RateReviewDialog");

            AnalyticsTracker.getInstance().trackEvent("(My Attendance) | Rate and review tapped");
        }
    }

    /**
     * Marks the dialog as handled, so later rounds and recreated instances (through the saved
     * state) do not show it again.
     */
    private void onReviewDialogDismissed(DialogInterface dialogInterface) {
        reviewDialogShown = true;
    }

    private Visit findAppointmentVisit(int eventId) {
        for (Visit v : visits) {
            // The id is a boxed Integer. The null check must come first, because comparing null
            // with == against an int unboxes it and throws.
            if ((v.getAppointmentID() != null) && (v.getAppointmentID() == eventId)) {
               return v;
            }
        }

        return null;
    }

    private Visit findClassVisit(int eventId) {
        for (Visit v : visits) {
            if ((v.getClassID() != null) && (v.getClassID() == eventId)) {
                return v;
            }
        }

        return null;
    }

    protected void loadRatings(boolean force) {
        // Fetches ratings when logged in and either forced or the cache needs a refresh. Otherwise
        // the ratings slot of the counter is released at once.
        if (userSession.isLoggedIn() && (force || ClientDataService.getInstance().needsRatingsRefresh())) {
            ApiRequestManager.getInstance().getRatingApi().fetchMyRatings(this::onRatingsLoaded, this::onRatingsError);
        } else {
            if (pendingLoads.decrementAndGet() == 0) {
                showVisits();
            }
        }
    }

    private void onRatingsLoaded(Rating[] ratings) {
        // Stores the ratings in the shared ClientDataService, where showReviewDialog reads the
        // rating for a visit.
        ClientDataService.getInstance().setRatings(ratings);
        if (pendingLoads.decrementAndGet() == 0) {
            showVisits();
        }
    }

    private void onRatingsError(VolleyError error) {
        // A failed fetch is only logged. The counter still goes down, so the visits are shown with
        // whatever ratings are cached.
        AppLog.error(error, "Get all ratings failed");
        if (pendingLoads.decrementAndGet() == 0) {
            showVisits();
        }
    }

    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> visitIt = visits.iterator();
        while (visitIt.hasNext()) {
            Visit visit = visitIt.next();
            // Only the waitlisted and late-cancelled checks apply here; every other visit stays in
            // the list.
            if (VisitFilter.isWaitlisted(visit) || VisitFilter.isLateCancelled(visit)) {
                visitIt.remove();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the key onCreate reads back.
        outState.putBoolean("reviewDialogDisplayedState", reviewDialogShown);
        super.onSaveInstanceState(outState);
    }

    @Override
	protected int getEmptyMessageResId() {
		return R.string.profile_myclasses_empty_list;
	}
}
