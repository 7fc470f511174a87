/*
 * Lists the signed-in client's Perkville vouchers, soonest expiry first. Each resume, and each
 * pull-to-refresh through onRefresh, calls loadVouchers, which cancels any earlier request and
 * sends a new one with the session's client id and token. The reply callback sorts the vouchers
 * and shows the list. Both callbacks hide the progress dialog and stop the refresh indicator, and
 * onPause cancels and clears the pending request.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.enums.PKVVoucherSortOrder;
import com.weldaza.fma.network.api.requests.perkville.PerkvilleVouchersRequest;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.pos.adapters.VoucherAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;

import java.util.Collections;
import java.util.List;

public class PerkvilleVouchersFragment extends BaseContentFragment
{
    private PerkvilleVouchersRequest vouchersRequest;

    public PerkvilleVouchersFragment()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(vouchersRequest != null)
        {
            vouchersRequest.cancel();
            vouchersRequest = null;
        }
    }

    @Override
    public void configureRecyclerView(RecyclerView recyclerView)
    {
        // No extra setup needed
    }

    @Override
    public void onRefresh()
    {
        loadVouchers();
    }

    private void loadVouchers()
    {
        // The blocking progress dialog is shown only when the list's own refresh indicator is not
        // already running.
        if(!isRefreshing())
        {
            getDialogHelper().showProgress();
        }

        final String clientId = AppSession.getInstance(getContext()).getClientId();
        final String token = SessionManager.getToken() != null ? SessionManager.getToken().getAccessToken() : "";

        if(vouchersRequest != null)
        {
            vouchersRequest.cancel();
        }

        if(!isRefreshing())
        {
            getDialogHelper().showProgress();
        }

        vouchersRequest = new PerkvilleVouchersRequest(clientId, token, this::onVouchersResponse, this::onVouchersError);
        vouchersRequest.execute();
    }

    private void onVouchersResponse(@Nullable final PKVGetVouchersResponse pkvGetVouchersResponse)
    {
        // A null or failed reply, or an empty voucher list, leaves the current adapter in place;
        // progress is still cleared below.
        if(pkvGetVouchersResponse != null && pkvGetVouchersResponse.isSuccess())
        {
            if(pkvGetVouchersResponse.getExpanded().size() > 0)
            {
                List vouchers = pkvGetVouchersResponse.getExpanded();
                // Sorted in place by expiry date, earliest first, before the adapter is built.
                Collections.sort(vouchers, PKVVoucherSortOrder.EXP_DATE_ASC.getComparator());

                VoucherAdapter adapter = new VoucherAdapter(getActivity(), vouchers);
                setAdapter(adapter);
            }
        }

        getDialogHelper().hideProgress();
        setRefreshing(false);
    }

    private void onVouchersError(final VolleyError error)
    {
        getDialogHelper().hideProgress();
        setRefreshing(false);
        getDialogHelper().showError(error);
    }
}
