/*
 * Lists the POS service categories and opens the services screen for the category the user taps.
 * Each resume either shows the checkout success dialog, when the host activity reports a
 * successful checkout, or loads the categories; dismissing that dialog loads them as well. Loading
 * first shows any categories the presenter already holds, then asks it to reload when
 * needsRefresh() or a one-time clear-items argument calls for it. Results come back through
 * onCategoriesReceived or onError. The presenter is made in onViewCreated unless restoreState has
 * already supplied one from the map built by saveState.
 */
package com.weldaza.fma.views.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.pos.adapters.ServiceCategoryAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.galrelor.domain.ServiceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the main categories in POS checkout
 */
public class PosCategoriesFragment extends BaseContentFragment
        implements
        PosCheckoutPresenter.CategoryListener,
        SectionAdapter.ItemClickListener<ServiceCategory>,
        AppointmentCallbacks.AppointmentListener {

    /**
     * Built again on every onResume, with a dismiss callback that loads the categories.
     */
    private CheckoutSuccessDialog checkoutDialog;
    private PosCheckoutPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A presenter already set by restoreState is kept along with the categories it holds; a
        // new one is made only when none is set.
        if (presenter == null) {
            presenter = new PosCheckoutPresenter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkoutDialog = DialogUtil.createCheckoutSuccessDialog(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG",
                dialog -> onCheckoutDismissed(dialog));

        // The cast expects the host to be MainNavigationActivity. The result code is set back to 0
        // after the dialog is shown, so the next resume loads categories instead of showing the
        // dialog again.
        final int resultCode = ((MainNavigationActivity) getActivity()).getResultCode();
        if (resultCode == POSCheckoutActivity.RESULT_CHECKOUT_SUCCESS) {
            checkoutDialog.show(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG");
            ((MainNavigationActivity)getActivity()).setResultCode(0);
        } else {
            this.loadCategories();
        }
    }

    private void onCheckoutDismissed(DialogInterface dialog) {
        this.loadCategories();
    }

    private void loadCategories() {
        presenter.setCategoryListener(this);

        Bundle arguments = getArguments();
        boolean resetServices = false;
        // The clear-items argument is removed once read, so it forces a reset only on the first
        // load after it was set; later loads depend on needsRefresh() alone.
        if (arguments != null && arguments.containsKey("POSCategoriesFragment.ARG_CLEAR_ITEMS")) {
            arguments.remove("POSCategoriesFragment.ARG_CLEAR_ITEMS");
            resetServices = true;
        }

        //Pull the categories from cache first, if present
        ServiceCategory[] categories = presenter.getCategories();
        // Cached categories are shown at once so the list is filled while any refresh runs; a null
        // or empty cache leaves the list as it was.
        if (categories != null && categories.length > 0) {
            showCategories(categories);
        }

        //Refresh categories
        if (needsRefresh() || resetServices) {
            // The presenter's state is reset before onRefresh clears its items and requests the
            // categories again.
            presenter.resetState();
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().hideProgress();
        presenter.cancelRequests();
    }

    @Override
    public void onRefresh() {
        // The progress dialog is skipped during a swipe refresh, because the swipe spinner is
        // already showing.
        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }
        presenter.clearItems();
        presenter.loadCategories();
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> map = new HashMap<>();
        if (null != presenter) {
            // The key is the presenter's simple class name, the same key restoreState looks up.
            map.put(presenter.getClass().getSimpleName(), presenter);
        }
        return map;
    }

    @Override
    public void restoreState(Map<String, Object> state) {
        presenter = (PosCheckoutPresenter) state.get(PosCheckoutPresenter.class.getSimpleName());
    }

    @Override
    public void onItemClick(ServiceCategory category) {
        final Intent intent = new Intent(getContext(), POSServicesActivity.class);
        // Only the category with id 42096 is swapped for the one built by createAutopayCategory;
        // any other category is passed on unchanged under the same extra key.
        if (category.getId() == 42096) {
            intent.putExtra("POSServicesFragment.ARG_CATEGORY", PosCheckoutPresenter.createAutopayCategory());
        } else {
            intent.putExtra("POSServicesFragment.ARG_CATEGORY", category);
        }
        startActivity(intent);
    }

    //region Presenter listener callbacks
    @Override
    public void onCategoriesReceived(ServiceCategory[] categories) {
        this.showCategories(categories);
        getDialogHelper().hideProgress();
        //Stop the refresh swipe
        setRefreshing(false);
        onContentLoaded();
    }

    @Override
    public void onItemsReceived(ServiceCategory category, List<CatalogItemOrPackageContainer> items) {
        //This class does not need to listen for this callback.
    }

    @Override
    public void onError(Exception e) {
        getDialogHelper().hideProgress();
        //Stop the refresh swipe
        setRefreshing(false);
        // A failure is shown only as a short toast, and the list keeps whatever it was showing.
        Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }
    //endregion

    private ServiceCategoryAdapter showCategories(ServiceCategory[] categories) {
        // The array is copied into an ArrayList because Arrays.asList returns a fixed-size list
        // backed by the array, which the adapter should not get.
        ArrayList<ServiceCategory> items = new ArrayList<>(Arrays.asList(categories));
        ServiceCategoryAdapter adapter = (ServiceCategoryAdapter) getAdapter();
        // The first call creates the adapter and registers this fragment as its click listener;
        // later calls reuse it and replace all of its items, so the listener is set once.
        if (adapter == null) {
            adapter = new ServiceCategoryAdapter(getActivity(), items);
            setAdapter(adapter);
            adapter.setItemClickListener(this);
        } else {
            adapter.clearItems(); //This call clears all items
            adapter.setItems(items); //Sets all of the items passed in
        }
        updateViewState();
        return adapter;
    }

    /**
     * Filtering is not used here.
     */
    @Override
    public boolean filter(String newText) {
        return false;
    }
}
