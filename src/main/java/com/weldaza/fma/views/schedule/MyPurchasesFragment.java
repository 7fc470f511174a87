/*
 * Shows the logged-in user's purchases from the past year, newest first. showContent and
 * pull-to-refresh both go through loadPurchases. It cancels any request still in flight and keeps
 * at most one in purchasesRequest, which is cleared when a response or error arrives and cancelled
 * in onPause. A successful response replaces the held list and installs a new adapter.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.requests.GetPurchasesRequest;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.views.pos.adapters.PurchaseAdapter;
import com.weldaza.hardcorepilates.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MyPurchasesFragment extends VerifiedGatedFragment {
	private GetPurchasesRequest purchasesRequest;
	private List<SaleItem> purchases = new ArrayList<>();
	private AppSession userSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userSession = getApp().getSession();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_mypurchases, container, false);
	}
		
	@Override
	public void showContent() {
        loadPurchases();
	}

    @Override
    public void onRefresh() {
        loadPurchases();
    }

	@Override
	public void onPause() {
		super.onPause();
		if (purchasesRequest != null) {
			purchasesRequest.cancel();
			purchasesRequest = null;
		}
		getDialogHelper().hideProgress();
	}
	
	private void loadPurchases() {
        if (purchasesRequest != null) {
            purchasesRequest.cancel();
        }

        // A logged-out user gets no request, and the current adapter is left as it is.
        if (!userSession.isLoggedIn()) {
        	setRefreshing(false);

        	return;
        }

		// The progress dialog is shown only when the pull-to-refresh indicator is not already
		// active, so both are not shown at once.
		if (!isRefreshing()) {
            getDialogHelper().showProgress();
		}

		// The window runs from one year back up to now. A start on a leap day moves back to the
		// last day of February.
		Calendar c = new GregorianCalendar();
		c.add(Calendar.YEAR, -1);
		Date startDate = c.getTime();
		Date endDate = Calendar.getInstance().getTime();

        purchasesRequest = new GetPurchasesRequest(startDate, endDate, this::onPurchasesError, this::onPurchasesLoaded);
        purchasesRequest.execute();
	}
	
	private void onPurchasesError(VolleyError error) {
		purchasesRequest = null;
		getDialogHelper().hideProgress();
		getDialogHelper().showGenericError();
		
		setRefreshing(false);
	}
	
	private void onPurchasesLoaded(GetPurchasesResponse response) {
		getDialogHelper().hideProgress();
		purchasesRequest = null;

		if (response.isSuccess()) {
			purchases.clear();
			purchases.addAll(response.getSaleItems());
			// Sorted by the response's comparator and then reversed, giving the opposite of that
			// comparator's order.
			Collections.sort(purchases, GetPurchasesResponse.getSaleItemComparatorByDate());
			Collections.reverse(purchases);
			PurchaseAdapter adapter = new PurchaseAdapter( getActivity(), userSession, purchases );
            setAdapter(adapter);
		}
		// The refresh indicator is cleared whether or not the response succeeded.
		setRefreshing(false);
	}
	
	@Override
	protected int getEmptyMessageResId() {
		return R.string.profile_mypurchases_empty_list;
	}
}
