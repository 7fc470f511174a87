/*
 * Lists sale items and packages for one purchase context: a class, an appointment or a class
 * enrollment from the arguments, or else a service category. Each refresh resets the
 * PosCheckoutPresenter and requests matching items; the presenter answers through onItemsReceived
 * or onError, which fill the lazily created CatalogItemAdapter and stop the loading state. A tap
 * opens checkout for an item or a non-contract package, or contract details for a contract
 * package, passing the same context along. The presenter is detached on pause, rebound on resume,
 * and carried across recreation through saveState and restoreState.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.views.ContractDetailsActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.pos.adapters.CatalogItemAdapter;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.ServiceCategory;

import app.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSServicesFragment extends BaseContentFragment implements
        PosCheckoutPresenter.CategoryListener, SectionAdapter.ItemClickListener<CatalogItemOrPackageContainer>, AppointmentCallbacks.AppointmentListener {

    private PosCheckoutPresenter presenter;

    private BookAndBuyHeader headerInfo;

    /**
     * At most one target is acted on, checked in the order class, appointment, enrollment; with
     * none set, the category drives the list.
     */
    private ClassTypeObject classTypeObject;
    private ClassSchedule classSchedule;
    private Appointment appointment;
    private ServiceCategory serviceCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pos_services, container, false);

        headerInfo = (BookAndBuyHeader) view.findViewById(R.id.item_header_info);

        Bundle args = getArguments();

        // The targets are cleared on every view creation, so none left from an earlier view
        // survives when the arguments are empty.
        classTypeObject = null;
        classSchedule = null;
        appointment = null;

        if (args == null || args.isEmpty()) {
            return view;
        }
        classTypeObject = args.getParcelable(ARG_CLASS);
        appointment = args.getParcelable(ARG_APPOINTMENT);
        classSchedule = args.getParcelable(ARG_ENROLLMENT);
        // The category is read only when arguments are present; otherwise it keeps its current
        // value.
        serviceCategory = args.getParcelable(ARG_CATEGORY);

        return view;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A presenter supplied by restoreState is kept; a new one is made only when none was
        // restored.
        if (presenter == null) {
            presenter = new PosCheckoutPresenter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebound on each resume because onPause detaches the presenter.
        presenter.setCategoryListener(this);

        boolean shouldReset = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_CLEAR_ITEMS)) {
            // The flag is removed once read, so only the first resume after it is set forces a
            // reset.
            args.remove(ARG_CLEAR_ITEMS);
            shouldReset = true;

        }

        if (needsRefresh() || shouldReset) {
            presenter.resetState();
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.detach();
    }

    @Override
    public void onRefresh() {
        // Called for its side effect: it creates and sets the adapter if none exists yet.
        getAdapter();
        setRefreshing(true);
        presenter.resetState();

        // With a target, the header is shown and items for that target are requested; without one,
        // the category's items are fetched.
        if (hasTarget()) {
            bindHeader();
        } else {
            presenter.fetchCategoryItems(serviceCategory);
        }
    }

    public void setRefreshing(boolean loading) {
        setLoading(loading);
        super.setRefreshing(loading);
        // The empty view stays hidden while loading and after results arrive.
        setEmptyViewVisible(false);
    }

    private void bindHeader() {
        headerInfo.setVisibility(hasTarget() ? View.VISIBLE : View.GONE);
        headerInfo.inflate();
        bindHeaderInfo();
        // Target lists never show the adapter's empty message.
        getAdapter().setEmptyMessageEnabled(false);
        if (classTypeObject != null) {
            presenter.requestClassPackages(classTypeObject);
        } else if (appointment != null) {
            presenter.requestAppointmentItems(appointment);
        } else if (classSchedule != null) {
            presenter.enrollSchedule(classSchedule);
        }
    }

    public CatalogItemAdapter getAdapter() {
        CatalogItemAdapter adapter = (CatalogItemAdapter) super.getAdapter();
        // The adapter is created lazily on first use and then reused through getAdapter.
        if (adapter == null) {
            Application app = Application.getInstance();
            adapter = new CatalogItemAdapter(getActivity(), app.getSession(), new ArrayList<>());
            setAdapter(adapter);
            adapter.setItemClickListener(this);
        }
        return adapter;
    }

    @Override
    public void onCategoriesReceived(ServiceCategory[] categories) {
        // not used at the moment
    }

    @Override
    public void onItemsReceived(ServiceCategory category, List<CatalogItemOrPackageContainer> items) {
        // Each result replaces the whole adapter contents rather than adding to them.
        AppLog.debug("Finished call for category (%1$s), with list item of %2$d", category.getName(), items.size());
        CatalogItemAdapter adapter = getAdapter();
        adapter.clearItems();
        adapter.addItems(items);
        setRefreshing(false);
        onContentLoaded();
    }

    @Override
    public void onError(Exception exception) {
        setRefreshing(false);
        // A failed load only stops the indicator and shows a short generic toast; the existing
        // items stay.
        Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(CatalogItemOrPackageContainer item) {
        CatalogItem catalogItem = item.getItem();
        CatalogPackage catalogPackage = item.getPackage();
        // A container holding an item goes to item checkout; the package is checked only when
        // there is no item.
        if (catalogItem != null) {
            startActivity(POSCheckoutActivity.createIntent(getContext(), catalogItem, classTypeObject, appointment, classSchedule));
        } else if (catalogPackage != null) {
            // Contract packages open contract details, while other packages go to checkout with
            // the current class, appointment or enrollment.
            if (catalogPackage.isContract()) {
                startActivity(ContractDetailsActivity.createIntent(getContext(), item.getPackage()));
            } else {
                startActivity(POSCheckoutActivity.createIntent(getContext(), catalogPackage, classTypeObject, appointment, classSchedule));
            }
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    public boolean onSearchQuery(String query) {
        return false;
    }

    @Override
    public Map<String, Object> saveState() {
        // The presenter is stored under its class's simple name, the same key restoreState reads.
        Map<String, Object> holder = new HashMap<>();
        if (presenter != null) {
            holder.put(presenter.getClass().getSimpleName(), presenter);
        }
        return holder;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> inState) {
        presenter = (PosCheckoutPresenter) inState.get(PosCheckoutPresenter.class.getSimpleName());
    }

    private boolean hasTarget(){
        return classTypeObject != null || appointment != null || classSchedule != null;
    }

    private void bindHeaderInfo() {
        // Uses the same priority as bindHeader, so the header always matches the items requested.
        if (classTypeObject != null){
            headerInfo.initWithClass(classTypeObject);
        } else if (appointment != null){
            headerInfo.initWithAppointment(appointment);
        } else if (classSchedule != null){
            headerInfo.initWithEnrollment(classSchedule);
        }
    }

    @Override
    protected void reloadCategory(){
        // Reloads only the category's items, even when a target is set.
        presenter.fetchCategoryItems(serviceCategory);
    }

    private static final String ARG_CLASS = "POSServicesFragment.ARG_CLASS";
    private static final String ARG_APPOINTMENT = "POSServicesFragment.ARG_APPOINTMENT";
    private static final String ARG_ENROLLMENT = "POSServicesFragment.ARG_ENROLLMENT";
    private static final String ARG_CATEGORY = "POSServicesFragment.ARG_CATEGORY";
    /**
     * A one-shot flag consumed in onResume to force a reset and refresh.
     */
    private static final String ARG_CLEAR_ITEMS = "POSServicesFragment.ARG_CLEAR_ITEMS";
}
