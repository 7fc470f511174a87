/*
 * Lists the user's class visits for the next three months, or their waitlist entries when menuId
 * is the waitlists menu. A round starts in requestVisits: visits are fetched, filtered by the
 * overridable filterVisits and sorted. loadWaitlist then fetches waitlist entries. Entries at
 * position 0 are removed and their confirmed flag is copied onto the matching visit before either
 * list is shown. A tapped item opens its class details through a class lookup, and refreshes are
 * skipped while that lookup is pending.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.data.api.requests.GetVisitsRequest;
import com.weldaza.fma.data.api.requests.GetWaitlistRequest;
import com.weldaza.fma.data.api.requests.filters.VisitFilter;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.pos.adapters.ClassVisitAdapter;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.pos.adapters.WaitlistEntryAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.FavoriteClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the user's upcoming class visits, or their waitlist entries when the waitlist menu is selected.
 */
public class VisitListFragment extends VerifiedGatedFragment implements SectionAdapter.ItemClickListener {
    /**
     * Protected so subclasses can show it directly. A restore in onCreateView replaces the list
     * object rather than refilling it.
     */
    protected ArrayList<Visit> visits = new ArrayList<>();
    /**
     * Decides which list a round ends with and how clicks are cast: menu_classes means visits, and
     * onWaitlistLoaded shows entries only for menu_waitlists.
     */
    protected int menuId;
    private GetVisitsRequest visitsRequest;
    private ArrayList<WaitlistEntry> waitlistEntries = new ArrayList<>();
    private GetWaitlistRequest waitlistRequest;
    /**
     * Non-null while a class lookup for a tap is in flight; refreshVisits checks it to skip
     * refreshes meanwhile.
     */
    private ApiRequest<FavoriteClass[]> favoriteClassRequest;

    private AppSession userSession;
    /**
     * Gym id captured at creation. It is saved with the state so that a restore under another gym
     * is ignored.
     */
    private String studioId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSession = getApp().getSession();
        studioId = userSession.getGymId();
        // Default value. Subclasses set their own after calling super, and a value restored in
        // onCreateView overrides both.
        menuId = R.id.menu_classes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);

        /* Restore state */
        if (savedInstanceState != null && savedInstanceState.getString("ProfileMyClassesFragment.SAVED_STUDIO_ID", "")
                .equals(userSession.getGymId())) {
            visits = savedInstanceState.getParcelableArrayList("ProfileMyClassesFragment.SAVED_LIST");
            waitlistEntries = savedInstanceState.getParcelableArrayList("ProfileMyClassesFragment.SAVED_WAITLIST_LIST");
            menuId = savedInstanceState.getInt("ProfileMyClassesFragment.SAVED_MENU_ID");
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A visit handed in under the check-in key opens its class at once. Removing the key
            // keeps a recreated view from opening it a second time.
            Visit visit = arguments.getParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
            if (visit != null) {
                arguments.remove("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
                openVisit(visit);
            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("ProfileMyClassesFragment.SAVED_LIST", visits);
        outState.putParcelableArrayList("ProfileMyClassesFragment.SAVED_WAITLIST_LIST", waitlistEntries);
        outState.putInt("ProfileMyClassesFragment.SAVED_MENU_ID", menuId);
        // Stores the id captured in onCreate, which the restore compares with the session's
        // current gym id.
        outState.putString("ProfileMyClassesFragment.SAVED_STUDIO_ID", studioId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void showContent() {
        refreshVisits();
    }

    @Override
    public void onPause() {
        super.onPause();

        // All three requests are cancelled and cleared. Clearing favoriteClassRequest also lets
        // refreshVisits run again after resume.
        if (favoriteClassRequest != null) {
            favoriteClassRequest.cancel();
            favoriteClassRequest = null;
        }
        if (visitsRequest != null) {
            visitsRequest.cancel();
            visitsRequest = null;
        }
        if (waitlistRequest != null) {
            waitlistRequest.cancel();
            waitlistRequest = null;
        }

        getDialogHelper().hideProgress();
    }

    @Override
    public void onRefresh() {
        refreshVisits();
    }

    protected void refreshVisits() {
        // A pending class lookup blocks the refresh. onFavoriteClassLoaded and onFavoriteError
        // clear it again.
        if (favoriteClassRequest == null) {
            requestVisits();
        }
    }

    protected void requestVisits() {
        if (visitsRequest != null) {
            visitsRequest.cancel();
        }

        // A logged-out user sees an empty list, and neither the visits nor the waitlist request is
        // made.
        if (!userSession.isLoggedIn()) {
            getDialogHelper().hideProgress();
            setRefreshing(false);
            showVisits(Collections.<Visit>emptyList());
            return;
        }

        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        // The window runs from now to three months ahead. A start on day 31 ends on the last day
        // of a shorter month, because GregorianCalendar clamps the day.
        Date startDate = Calendar.getInstance().getTime();
        Calendar c = new GregorianCalendar();
        c.add(Calendar.MONTH, 3);
        Date endDate = c.getTime();

        visitsRequest = new GetVisitsRequest(startDate, endDate, this::onVisitsError, this::onVisitsLoaded);
        visitsRequest.execute();
    }

    private void onVisitsError(VolleyError error) {
        visitsRequest = null;
        showVisits(Collections.<Visit>emptyList());

        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();

        setRefreshing(false);
    }

    private void onVisitsLoaded(GetVisitsResponse response) {
        visitsRequest = null;
        if (response.isSuccess()) {
            visits.clear();
            List<Visit> loadedVisits = response.getVisits();
            // filterVisits edits the response's list in place before it is copied, so subclasses
            // select what is kept.
            filterVisits(loadedVisits);
            visits.addAll(loadedVisits);
            Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());

            // The visits are not shown yet. loadWaitlist shows them after linking waitlist
            // confirmations into them, and it also clears the indicators.
            loadWaitlist();
        } else {
            showVisits(Collections.<Visit>emptyList());

            getDialogHelper().hideProgress();
            setRefreshing(false);
        }
    }

    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> visitIt = visits.iterator();
        while (visitIt.hasNext()) {
            Visit visit = visitIt.next();
            // Keeps class visits that are not cancelled. Subclasses override this to keep other
            // kinds.
            if (!VisitFilter.isClass(visit) || VisitFilter.isCancelled(visit)) {
                visitIt.remove();
            }
        }
    }

    protected void showVisits(List<Visit> visits) {
        boolean showInstructor = userSession.getGym() != null && userSession.getGym().getSettings().isInstructorNameAvailable();
        // Confirmation info is shown unless the gym's settings hide it; with no gym in the
        // session, it is hidden.
        boolean showWaitlistConfirmationInfo = userSession.getGym() != null && !userSession.getGym().getSettings().getHideWaitlistConfirmInfo();
        // A new adapter is built on every call, with this fragment as its click listener.
        ClassVisitAdapter adapter = new ClassVisitAdapter(getActivity(), visits, showInstructor, showWaitlistConfirmationInfo);
        adapter.setItemClickListener(this);
        setAdapter(adapter);
    }

    private void showWaitlist(List<WaitlistEntry> waitlistEntries) {
        boolean showDuration = userSession.getGym() != null && userSession.getGym().getSettings().isClassDurationAvailable();
        WaitlistEntryAdapter waitlistEntryAdapter = new WaitlistEntryAdapter(getActivity(), waitlistEntries, showDuration);
        waitlistEntryAdapter.setItemClickListener(this);
        setAdapter(waitlistEntryAdapter);
    }

    private void loadFavoriteClass(Integer classId) {
        // Only one lookup runs at a time: a newer tap cancels the older one.
        if (favoriteClassRequest != null) {
            favoriteClassRequest.cancel();
        }

        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        String siteId = "";
        if (userSession.getGym() != null) {
            siteId = userSession.getGym().getSiteid();
        }

        favoriteClassRequest = ApiRequestManager.getInstance().getClassRequests().getFavoriteClasses(
                siteId,
                classId,
                this::onFavoriteClassLoaded,
                this::onFavoriteError);
    }

    private void onFavoriteClassLoaded(FavoriteClass[] favoriteClasses) {
        favoriteClassRequest = null;
        getDialogHelper().hideProgress();

        // Opens the first returned class. An empty array shows a server data error instead.
        if (favoriteClasses.length > 0) {
            ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.createClassDetails(favoriteClasses[0]));
        } else {
            getDialogHelper().showError(new ErrorMessage(getString(R.string.server_data_error)));
        }
    }

    private void onFavoriteError(VolleyError error) {
        favoriteClassRequest = null;

        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    protected void loadWaitlist() {
        if (waitlistRequest != null) {
            waitlistRequest.cancel();
        }

        // Without a client id no waitlist request is made, and the round ends as after a failed
        // one.
        if (userSession.getClientId() != null) {
            String clientId = userSession.getClientId();
            waitlistRequest = new GetWaitlistRequest(clientId, this::onWaitlistError, this::onWaitlistLoaded);
            waitlistRequest.execute();
        } else {
            onWaitlistError(null);
        }
    }

    /**
     * The visits are shown without the waitlist's links; the waitlists view keeps its list.
     */
    private void onWaitlistError(VolleyError error) {
        if (menuId != R.id.menu_waitlists) {
            showVisits(visits);
        }
        setRefreshing(false);
        getDialogHelper().hideProgress();

        waitlistRequest = null;
    }

    private void onWaitlistLoaded(GetWaitlistEntriesResponse response) {
        // Replaces the held entries with the response's, then links them to the visits before
        // choosing which list to show.
        waitlistEntries.clear();
        waitlistEntries.addAll(response.getWaitlistEntries());

        linkWaitlistToVisits();

        if (menuId == R.id.menu_waitlists) {
            showWaitlist(waitlistEntries);
            setRefreshing(false);
        } else {
            showVisits(visits);
            setRefreshing(false);
        }
        getDialogHelper().hideProgress();

        waitlistRequest = null;
    }

    private synchronized void linkWaitlistToVisits() {
        // Runs only when both lists have items. Otherwise nothing is removed, and position-0
        // entries stay in the waitlist.
        if (visits != null && !visits.isEmpty() && waitlistEntries != null && !waitlistEntries.isEmpty()) {

            // Remove waitlist entries at position 0 and copy their "confirmed" flag
            // to the visit of the same class
            Iterator<WaitlistEntry> waitlistIt = waitlistEntries.iterator();
            while (waitlistIt.hasNext()) {
                WaitlistEntry entry = waitlistIt.next();
                // An entry at position 0 leaves the waitlist even if no visit matches it. Its
                // confirmed flag goes to the first visit in list order with the same class id. For
                // example, an entry for class 12 at position 0 sets confirmed on the first visit
                // with class id 12, while an entry at position 3 is left alone.
                if (entry.getPosition() == 0) {

                    waitlistIt.remove();

                    for (int i = 0; i < visits.size(); i++) {
                        Visit visit = visits.get(i);
                        // Matches only when the visit has a class id equal to the entry's by
                        // equals; a visit without a class id never matches.
                        if (!(visit.getClassID() == null || !visit.getClassID().equals(entry.getClassID()))) {
                            visit.setConfirmed(entry.getConfirmed());
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(Object item) {
        // Only menu_classes casts the item to Visit. Every other menu id treats it as a waitlist
        // entry.
        if (menuId == R.id.menu_classes) {
            Visit visit = (Visit) item;

            openVisit(visit);
        } else {
            WaitlistEntry entry = (WaitlistEntry) item;

            openWaitlistEntry(entry);
        }
    }

    private void openVisit(Visit visit) {
        // Visits and waitlist entries both open details through the class lookup by class id.
        loadFavoriteClass(visit.getClassID());
    }

    private void openWaitlistEntry(WaitlistEntry entry) {
        loadFavoriteClass(entry.getClassID());
    }

    @Override
    public boolean onSectionClick(String title) {
        return false;
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.profile_myclasses_empty_list;
    }

}
