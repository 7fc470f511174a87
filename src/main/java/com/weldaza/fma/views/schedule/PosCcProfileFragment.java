/*
 * Shows the client's saved payment cards, adds a card through a separate activity and deletes one
 * after the user confirms. The payment configuration and its card list live in a PaymentState that
 * is read from the saved bundle in onCreate and written back in onSaveInstanceState.
 * updatePaymentMethods is the central step: with no configuration it asks the presenter for one,
 * and onConfigReceived stores the result and calls it again, which then fills or builds the
 * adapter. A deletion goes through the presenter and ends in onBillingItemId, which removes the
 * matching card from both the state and the adapter. Presenter listeners are registered on each
 * resume and requests are cancelled on pause.
 */
package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.util.PaymentState;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.CardInfoDialog;
import com.weldaza.fma.views.pos.adapters.PaymentMethodAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.views.dialogs.base.AlertDialogFragment;
import com.galrelor.converters.PaymentHelper;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds and deletes cards in the client's payment profile.
 */
public class PosCcProfileFragment extends BaseContentFragment
        implements
        PosCheckoutPresenter.BillingItemListener,
        PosCheckoutPresenter.PaymentConfigListener,
        AppointmentCallbacks.AppointmentListener {
    private PaymentMethodAdapter adapter;
    private PosCheckoutPresenter presenter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the configuration and the card list; kept across recreation through the saved bundle
     * and cleared when the host reports result code 4095.
     */
    private PaymentState paymentState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view exists, so updatePaymentMethods can skip the configuration request
        // when the restored state already holds a configuration.
        paymentState = PaymentState.fromBundle(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_cc_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A presenter set earlier by restoreState is kept; one is made only when none is set.
        if (presenter == null) {
            presenter = new PosCheckoutPresenter();
        }
        // refreshLayout is assigned before super.onViewCreated, so it is ready if the base class
        // calls the updateViewState override, which uses it.
        refreshLayout = view.findViewById(R.id.swipe_container);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are set again on every resume, before updatePaymentMethods can start a
        // request, so the results reach this fragment.
        registerListeners();

        final int resultCode = ((MainNavigationActivity) getActivity()).getResultCode();
        // With result code 4095 the stored state is cleared so that updatePaymentMethods requests
        // a fresh configuration; setting the code back to 0 makes this happen once.
        if (resultCode == 4095) {
            paymentState.clear();
            ((MainNavigationActivity) getActivity()).setResultCode(0);
        }

        updatePaymentMethods();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //Reload the payment configuration after a card was added.
        if (requestCode == 444 && resultCode == Activity.RESULT_OK) {
            // 444 is the request code used when AddPaymentCardActivity is started; the reloaded
            // configuration arrives in onConfigReceived, which rebuilds the list with the new
            // card.
            getDialogHelper().showProgress();
            presenter.requestPaymentConfiguration();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written back so that onCreate can rebuild the state after the fragment is recreated.
        outState.putBundle(PaymentState.BUNDLE_KEY, paymentState.toBundle());
    }

    private void updatePaymentMethods() {
        // Three cases: with no configuration one is requested and this method runs again from
        // onConfigReceived; with an adapter already attached only its card list is replaced;
        // otherwise a new adapter is built.
        if (paymentState.getPaymentConfiguration() == null) {
            getDialogHelper().showProgress();
            presenter.requestPaymentConfiguration();
        } else if (adapter != null && getRecyclerView().getAdapter() != null) {
            adapter.setMethods(paymentState.getPaymentMethods());
            adapter.notifyDataSetChanged();
        } else {
            // The new adapter gets the configuration, a delete callback that asks for
            // confirmation, and callbacks for adding a card and showing card info.
            adapter = new PaymentMethodAdapter(paymentState.getPaymentConfiguration(), paymentMethod -> confirmDelete(paymentMethod), new PaymentMethodAdapter.PaymentCardListener() {
                @Override
                public void onAddCard() {
                    startActivityForResult(AddPaymentCardActivity.createIntent(getActivity(), paymentState.getPaymentConfiguration(), false), 444);
                }

                @Override
                public void onInfo() {
                    // The dialog is looked up by tag first, so one that is already attached is
                    // shown again instead of a second one being created.
                    CardInfoDialog cardInfoDialog = (CardInfoDialog) getChildFragmentManager().findFragmentByTag("CARD_INFO_DIALOG_TAG");
                    if (cardInfoDialog == null) {
                        //Create the credit card info dialog if it is not shown yet
                        cardInfoDialog = (CardInfoDialog) CardInfoDialog.newInstance(paymentState.getPaymentConfiguration())
                                .setTitleRes(R.string.accepted_here_title)
                                .setPositiveButtonRes(android.R.string.ok);
                    }
                    cardInfoDialog.show(getChildFragmentManager(), "CARD_INFO_DIALOG_TAG");
                }
            });
            setAdapter(adapter);
        }
    }

    private void confirmDelete(final PaymentMethod paymentMethod) {
        // The confirm button's callback closes the dialog and starts the deletion; the flag from
        // CartItemUtil tells the dialog whether the card is a subscriber card.
        DialogUtil.createDeleteCardDialog(
                getChildFragmentManager(),
                "DeletePaymentCardDialog",
                CartItemUtil.isSubscriberCard(paymentMethod),
                getResources(),
                (dialog, button) -> deleteCard(paymentMethod, dialog, button)
        ).showOnce(getChildFragmentManager());
    }

    private void deleteCard(PaymentMethod paymentMethod, AlertDialogFragment dialog, View button) {
        dialog.dismiss();
        getDialogHelper().showProgress();
        // The result comes back as the card's billing item id through onBillingItemId.
        presenter.removeBillingInfoItem(paymentMethod);
    }

    private void registerListeners() {
        presenter.setPaymentConfigListener(this);
        presenter.setBillingItemListener(this);
    }

    private boolean isListEmpty() {
        // The list counts as empty when no adapter exists yet or it has no items; updateViewState
        // then hides the refresh layout.
        return adapter == null || adapter.getItemCount() <= 0;
    }

    @Override
    protected void updateViewState() {
        refreshLayout.setVisibility(isListEmpty() ? View.GONE : View.VISIBLE);
        super.updateViewState();
    }

    @Override
    public void onRefresh() {
        // A swipe only asks for the configuration again; onConfigReceived or onConfigFailed stops
        // the spinner.
        presenter.requestPaymentConfiguration();
    }

    //region Presenter listener callbacks
    @Override
    public void onBillingItemId(long id) {
        // The card is found by billing item id in the stored list; when none matches, only the
        // progress is hidden and the list stays as it is.
        PaymentMethod paymentMethod = PaymentHelper.findMethodByBillingItemId(paymentState.getPaymentMethods(), id);
        getDialogHelper().hideProgress();
        if (paymentMethod != null) {
            // Removed from both the state and the adapter, so the saved state and the shown list
            // stay in step.
            paymentState.getPaymentMethods().remove(paymentMethod);
            adapter.removeMethod(paymentMethod);
            updateViewState();
        }
    }

    @Override
    public void onConfigReceived(PaymentConfiguration paymentConfiguration) {
        getDialogHelper().hideProgress();
        setRefreshing(false);
        // The configuration is stored before updatePaymentMethods runs, so that call fills or
        // builds the adapter instead of requesting the configuration again.
        paymentState.setPaymentConfiguration(paymentConfiguration);
        paymentState.setPaymentMethods((ArrayList<PaymentMethod>) paymentConfiguration.getPaymentMethods());
        updatePaymentMethods();
    }

    @Override
    public void onConfigFailed(Exception e) {
        getDialogHelper().hideProgress();
        setRefreshing(false);
        getDialogHelper().showError(e);
    }

    @Override
    public void onError(final Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(e);
    }
    //endregion

    //region AppointmentListener callbacks
    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> map = new HashMap<>();
        // The key is the presenter's simple class name, which restoreState looks up. A missing key
        // makes restoreState set the presenter to null. saveState can run before onViewCreated has
        // created the presenter.
        if (presenter != null) {
            map.put(presenter.getClass().getSimpleName(), presenter);
        }
        return map;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        presenter = (PosCheckoutPresenter) state.get(PosCheckoutPresenter.class.getSimpleName());
    }
    //endregion
}
