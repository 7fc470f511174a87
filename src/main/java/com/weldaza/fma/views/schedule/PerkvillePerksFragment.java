/*
 * Lists loyalty perks from a list passed in as arguments, leaving out any matched by the value
 * filter. Redeem perks come first, by ascending points, and earn perks follow, by descending
 * points. Each resume redraws from that list, and a pull to refresh replaces it with the result of
 * a fresh PerksRequest, while onPause cancels an unfinished request.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.PerksRequest;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.pos.adapters.PerkAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvillePerksFragment extends BaseContentFragment {

    private static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";

    private PerksRequest perksRequest;

    /**
     * Starts as the argument list and is replaced by each successful response; displayPerks sorts
     * and prunes it in place.
     */
    private ArrayList<Perk> perks;

    public static PerkvillePerksFragment newInstance(ArrayList<Perk> perks) {
        PerkvillePerksFragment fragment = new PerkvillePerksFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_PERKS, perks);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perkville_perks, container, false);

        Bundle args = getArguments();

        if (args != null && args.containsKey(ARGS_PERKS)) {
            // Left null when the arguments lack the key.
            perks = args.getParcelableArrayList(ARGS_PERKS);
        }

        return rootView;
    }

    /**
     * Redisplays on every resume from the list it holds, without a network call, unless a pull to
     * refresh was cut short by the pause: that one is sent again.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayPerks(perks);
        if (isRefreshing()) {
            loadPerks();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here; the isRefreshing check in onResume decides whether the request is sent
        // again.
        if (perksRequest != null) {
            perksRequest.cancel();
            perksRequest = null;
        }
    }

    @Override
    public void onRefresh() {
        loadPerks();
    }

    /**
     * Sorts the given list by descending points and removes filtered perks from it, so the
     * caller's list, here the field, changes too.
     */
    private void displayPerks(List<Perk> perks) {
        List<Perk> earnPerks = new ArrayList<>();
        List<Perk> redeemPerks = new ArrayList<>();
        Collections.sort(perks, PerkSortOrder.POINT_DESC.getComparator());

        Iterator<Perk> iterator = perks.iterator();
        while(iterator.hasNext()) {
            Perk perk = iterator.next();
            if (PerkFilters.filterValues(perk)) {
                iterator.remove();
                continue;
            }
            // A perk flagged as both earn and redeem is listed once, among the earn perks; a perk
            // flagged as neither stays in the list but is not shown.
            if (perk.isEarn()) {
                earnPerks.add(perk);
            } else if (perk.isRedeem()) {
                redeemPerks.add(perk);
            }
        }

        // Redeem perks are re-sorted ascending, while earn perks keep the descending order from
        // the first sort; for example, redeem perks of 300 and 100 points become 100, 300.
        Collections.sort(redeemPerks, PerkSortOrder.POINT_ASC.getComparator());

        // A new adapter on each call, so a redisplay replaces the previous rows instead of adding
        // to them.
        PerkAdapter adapter = new PerkAdapter(getActivity(), null);
        adapter.addPerks(redeemPerks);
        adapter.addPerks(earnPerks);
        setAdapter(adapter);
    }

    private void loadPerks() {
        String apiKey = AppSession.getInstance(getContext()).getApiKey();
        String token = "";

        if (SessionManager.getToken() != null) {
            token = SessionManager.getToken().getAccessToken();
        }

        if (perksRequest != null) {
            perksRequest.cancel();
        }

        // A pull to refresh has its own indicator, so the progress dialog is shown only for other
        // loads.
        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        perksRequest = new PerksRequest(apiKey,
            token,
            this::onPerksResponse,
            this::onPerksError);
        perksRequest.execute();
    }

    private void onPerksResponse(PKVGetPerksResponse response) {
        if (response != null && response.isSuccess()) {
            // On a failed or null response, the previous list stays and is not redrawn.
            perks = new ArrayList<>(response.getPerks());
            displayPerks(perks);
        }
        // Runs for every response, so neither indicator is left showing.
        getDialogHelper().hideProgress();
        setRefreshing(false);
    }

    private void onPerksError(VolleyError error) {
        getDialogHelper().hideProgress();
        setRefreshing(false);
        getDialogHelper().showError(error);
    }
}
