/*
 * Drives the point-of-sale flow. It loads service categories and catalog feeds from the sales API
 * and keeps the fetched items, then builds and checks out carts and loads payment configuration,
 * balances, countries and saved billing items. Each asynchronous result comes back through one of
 * the listener fields, each checked for null before use and all cleared by detach. Catalog feeds
 * take two steps: a create call returns a reference, then an ApiBatch fetches a page and retries
 * while the response says the feed is still pending. Categories, the last feed with its expiry and
 * id, and the items list persist between calls, so resetState or clearItems should run before
 * loading a different context. Consumer checkout polls the cart every 500 ms until it leaves the
 * processing states, then fetches the session's client if it is missing before reporting
 * completion.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.tasks.AccountBalancesRequest;
import com.weldaza.fma.data.api.request.ClientsRequest;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.enums.CatalogFeedItemPackageSortOrder;
import com.weldaza.fma.model.helpers.ServiceCategoryComparator;
import com.weldaza.fma.util.CartItemBatch;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.AnalyticsTracker;
import app.logging.AppLog;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.api.sales.model.HttpResponseMessage;
import com.galrelor.android.api.sales.model.enums.CServiceCategoryType;
import com.galrelor.android.api.sales.model.payments.BillingInfoItem;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.AddPackageToCartRequest;
import com.galrelor.android.api.sales.model.pos.ConsumerCheckoutRequest;
import com.galrelor.android.api.sales.model.pos.ODataFilters;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.cart.CartAbandonReason;
import com.galrelor.android.api.sales.model.pos.cart.CartDiscountItem;
import com.galrelor.android.api.sales.model.pos.catalog.AppointmentSearchDefinition;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.galrelor.android.api.sales.model.pos.odata.FilterGrouping;
import com.galrelor.android.api.sales.model.pos.odata.FilterPair;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.api.sales.model.pos.packages.CatalogFeedReference;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.android.util.api.ApiBatch;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.converters.PaymentHelper;
import com.galrelor.app.utils.time.format.DateConverter;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.ProgramType;
import com.galrelor.domain.ServiceCategory;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Presenter for loading catalog items, configuring payment methods, adding items to the cart, and finally checking out the cart.
 *
 * ****** There are two main APIs at play here ****
 *
 * 1. User API -- Used to load billing settings as well as manage the client any payment functions
 * 2. Sales API -- Catalog feeds, shopping carts, payments, etc.
 */

public class PosCheckoutPresenter extends BaseViewDomain
{

    /**
     * Receives categories, category items and the errors of every catalog load, including the
     * class and appointment pricing loads, which report through it as well.
     */
    private CategoryListener categoryListener;
    private CartCheckoutListener cartCheckoutListener;
    private PosErrorListener posErrorListener;
    /**
     * Client fetch started after a successful checkout. It is kept so a later refresh can cancel
     * it first, and it is set back to null when it finishes, whether it succeeds or fails.
     */
    private ClientsRequest getClientTask;
    private CountryListener countryListener;

    private CheckoutFailureListener checkoutErrorListener;
    /**
     * Gate read by pollCartState, which stops polling when it is true. onConsumerCheckoutDone sets
     * it to false before scheduling the first poll.
     */
    private boolean cartPending;
    /**
     * Catalog entries gathered by sortAndStoreItems across loads. Only clearItems or resetState
     * empties it, and requestClassPackages and requestAppointmentItems skip their fetch while it
     * holds anything.
     */
    private ArrayList<CatalogItemOrPackageContainer> items = new ArrayList<>();
    /**
     * Either the filtered categories cached by loadCategories or the single pricing category set
     * by the class and appointment requests. Null means the next loadCategories call fetches from
     * the network again.
     */
    private ServiceCategory[] categories;
    /**
     * Last category feed response. Together with expirationDate it decides whether
     * fetchCategoryItems pages on through this feed or asks the sales API for a new one.
     */
    private CatalogFeedResponse catalogFeed;
    /**
     * Expiry of the stored feed. It is only overwritten when a response carries an expiration
     * date, so an older value survives a response without one.
     */
    private Calendar expirationDate;
    /**
     * Feed id used to request further pages of the stored feed. Like expirationDate, it keeps an
     * earlier value when a newer response has no id.
     */
    private String catalogFeedId;
    private CartListener cartListener;
    private PaymentConfigListener paymentConfigListener;
    private BalanceListener balanceListener;
    private PaymentMethodListener paymentMethodListener;
    private BillingItemListener billingItemListener;

    public interface CheckoutFailureListener extends FailureListener
    {

    }

    public interface PosErrorListener extends FailureListener
    {

    }

    /**
     * Outcome of consumerCheckout. It reports done once polling sees a finished cart and any
     * client refresh ends. It reports failed on a request error, a null cart or an abandoned,
     * active or failed cart state.
     */
    public interface CartCheckoutListener
    {

        void onCheckoutDone();

        void onCheckoutFailed(Exception e);
    }

    /**
     * Shared by cart loading, discounts, package submission and checkoutCart. onDiscountDone is
     * also the success signal for submitting a package and for both checkoutCart paths.
     * onCartFailed also reports abandon, discount removal, package and contract submission errors.
     */
    public interface CartListener
    {

        void onCartReceived(Cart cart);

        void onCartFailed(Exception e);

        void onDiscountFailed(Exception e);

        void onDiscountDone();

    }

    public interface PaymentConfigListener
    {

        void onConfigReceived(PaymentConfiguration configuration);

        void onConfigFailed(Exception e);

    }

    public interface BalanceListener
    {

        void onBalancesReceived(GetClientAccountBalancesResponse response);

        void onBalancesFailed(Exception e);
    }

    public  interface PaymentMethodListener
    {

        /**
         * specialType carries back the same type string that was passed to requestPaymentMethod.
         */
        void onPaymentMethodSelected(PaymentMethod method, String specialType);

        void onPaymentMethodFailed(Exception e);

    }

    public  interface BillingItemListener extends FailureListener
    {

        /**
         * Receives the id of the billing item that removeBillingInfoItem asked the User API to
         * delete.
         */
        void onBillingItemId(long id);
    }

    public interface CategoryListener extends FailureListener
    {

        /**
         * items is the presenter's whole accumulated list, not just the entries that belong to
         * category.
         */
        void onItemsReceived(ServiceCategory category, List<CatalogItemOrPackageContainer> items);

        void onCategoriesReceived(ServiceCategory[] categories);

    }

    /**
     * Common error callback, extended by the category, billing item, checkout failure and POS
     * error listener interfaces.
     */
    public interface FailureListener
    {

        void onError(Exception e);
    }

    /**
     * Drops every listener after the base detach. Requests still in flight may finish, but their
     * notify methods then find null listeners and report nothing.
     */
    @Override public void detach()
    {
        super.detach();
        setCategoryListener(null);
        setCartCheckoutListener(null);
        setPosErrorListener(null);
        setCountryListener(null);
        setCheckoutErrorListener(null);
        setPaymentMethodListener(null);
        setBillingItemListener(null);
        setPaymentConfigListener(null);
        setBalanceListener(null);
        setCartListener(null);
    }

    public void setPaymentMethodListener(PaymentMethodListener paymentMethodListener)
    {
        this.paymentMethodListener = paymentMethodListener;
    }


    public CategoryListener getCategoryListener()
    {
        return categoryListener;
    }

    public void setCategoryListener(CategoryListener categoryListener)
    {
        this.categoryListener = categoryListener;
    }

    public void setCartCheckoutListener(CartCheckoutListener cartCheckoutListener)
    {
        this.cartCheckoutListener = cartCheckoutListener;
    }

    public void setPosErrorListener(PosErrorListener posErrorListener)
    {
        this.posErrorListener = posErrorListener;
    }

    public void setCheckoutErrorListener(CheckoutFailureListener checkoutErrorListener)
    {
        this.checkoutErrorListener = checkoutErrorListener;
    }

    public void setCountryListener(CountryListener countryListener)
    {
        this.countryListener = countryListener;
    }

    public void setCartListener(CartListener cartListener)
    {
        this.cartListener = cartListener;
    }

    public void setPaymentConfigListener(PaymentConfigListener paymentConfigListener)
    {
        this.paymentConfigListener = paymentConfigListener;
    }

    public void setBalanceListener(BalanceListener balanceListener)
    {
        this.balanceListener = balanceListener;
    }

    public void setBillingItemListener(BillingItemListener billingItemListener)
    {
        this.billingItemListener = billingItemListener;
    }

    /**
     * Filter the studio's categories according to the settings
     *
     * @param categories the categories to filter
     * @return the filtered categories
     */
    private ServiceCategory[] filterCategories(final ServiceCategory[] categories)
    {
        // Ids arrive from gym settings as strings. A null or empty array means no id filter is
        // applied.
        String[] idsStr = Application.getInstance().getSession().getGym().getSettings().getServiceCategoriesIdsFilter();

        List<ServiceCategory> filteredSrcCat = new ArrayList<ServiceCategory>();

        for (ServiceCategory srcCat : categories)
        {
            // Without an id filter, every category that is not MEDIA passes.
            boolean add = srcCat.getType() != ProgramType.MEDIA;

            if (idsStr != null && idsStr.length > 0)
            {
                // With a filter, a category passes only if some listed id equals its id. Example:
                // filter {"5","x"} keeps id 5 and drops id 7, and "x" is logged as not a number
                // without stopping the loop. A repeated id just sets add again, so no category is
                // added twice.
                add = false;

                for (String catId : idsStr)
                {
                    try
                    {
                        int id = Integer.valueOf(catId);
                        if (srcCat.getId() == id)
                        {
                            add = true;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        AppLog.error(e, "Service category filter id %s is not a number", catId);
                    }
                }
            }

            // MEDIA categories are dropped even when their id is listed in the filter, because
            // this check runs after the id match.
            final boolean isMedia = srcCat.getType() == ProgramType.MEDIA;

            if (add && !isMedia)
            {
                filteredSrcCat.add(srcCat);
            }
        }

        // Sort the categories
        Collections.sort(filteredSrcCat, new ServiceCategoryComparator());

        return filteredSrcCat.toArray(new ServiceCategory[filteredSrcCat.size()]);
    }


    /**
     * Forgets the cached categories, feed, expiry, feed id and items, so the next category, class
     * or appointment load fetches from scratch.
     */
    public void resetState()
    {
        categories = null;
        catalogFeed = null;
        expirationDate = null;
        catalogFeedId = null;
        clearItems();
    }

    public void clearItems()
    {
        items.clear();
    }

    /**
     * Returns cached categories to the listener at once. Otherwise it fetches the category list,
     * filters and sorts it, then checks a contract-package feed. The listener gets a single
     * onCategoriesReceived only after both network steps finish.
     */
    public void loadCategories()
    {

        if (categories == null)
        {
            String studioId = Application.getInstance().getSession().getCredentials().getSiteid();

            // Notify listeners about category fetching errors.
            Response.ErrorListener errorListener = (VolleyError error) -> PosCheckoutPresenter.this.notifyCategoryError(error);

            // The same error listener serves the category request and every later feed request in
            // this chain, so a failure at any step reaches the category listener's onError.
            keep(ApiRequestManager.getInstance().getClassRequests().getServiceCategories(studioId, (ServiceCategory[] src) ->
                    loadCategoryFeeds(studioId, errorListener, src), errorListener));
        }
        else
        {
            if (getCategoryListener() != null)
            {
                getCategoryListener().onCategoriesReceived(categories);
            }

        }

    }

    private void notifyCategoryError(VolleyError error)
    {
        if (getCategoryListener() != null)
        {
            getCategoryListener().onError(error);
        }
    }

    /**
     * Assign the local categories and load autopay categories from sales API
     * @param siteId site ID
     * @param errorListener volley error listener
     * @param unfiltered the categories to filter
     */
    private void loadCategoryFeeds(final String siteId, Response.ErrorListener errorListener, final ServiceCategory[] unfiltered)
    {
        // Filter and sort the categories
        final ArrayList<ServiceCategory> list = new ArrayList<>(Arrays.asList(filterCategories(unfiltered)));

        // request catalog feed to check number of contract packages.
        buildContractFilters(siteId, (CatalogFeedResponse response) ->
                addAutopayIfNonEmpty(list, response), errorListener);
    }

    /**
     * Count comes from the first page of the contract feed. Any count above zero appends the
     * autopay entry after the sorted categories, so that entry always sits last.
     */
    private void addAutopayIfNonEmpty(ArrayList<ServiceCategory> list, CatalogFeedResponse response)
    {
        if (response.getCount() > 0)
        {
            list.add(createAutopayCategory());
        }

        // categories is only cached here, after the feed answers. A failed feed request therefore
        // leaves it null, and the next loadCategories call fetches again.
        categories = list.toArray(new ServiceCategory[list.size()]);
        if (getCategoryListener() != null) {
            getCategoryListener().onCategoriesReceived(categories);
        }
    }

    /**
     * Asks the sales API to build a feed of contract packages, limited to the current location
     * when there is one. Once built, the feed is handed to listener through fetchContractFeed. The
     * returned filters object is the same one sent with the request.
     */
    @NonNull private ODataFilters buildContractFilters(String siteId, final Response.Listener<CatalogFeedResponse> listener
            , Response.ErrorListener errorListener)
    {
        // Create secondary filter group to check number of contract packages
        final ODataFilters filters = new ODataFilters();
        // Both pairs sit in one AND group, so a matching item must be a package and also have a
        // contract.
        FilterGrouping andFilterGrp = new FilterGrouping(ODataFilters.Operator.AND);
        andFilterGrp.add(new FilterPair("ItemType", ODataFilters.FilterType.EQ, "Package"));
        andFilterGrp.add(new FilterPair("HasContract", ODataFilters.FilterType.EQ, true));

        filters.addOrSet(andFilterGrp);

        // Filter based on location
        Integer locationId = Application.getInstance().getCurrentLocation().getId();
        // A location id of 0 counts as no location. Example: id 0 adds no location filter, while
        // id 12 adds UsedAtLocationId eq 12.
        if (locationId != null && locationId == 0)
        {
            locationId = null;
        }

        // Add filter on the location id if there is one
        if (locationId != null)
        {
            FilterPair locFilter = new FilterPair("UsedAtLocationId", ODataFilters.FilterType.EQ, locationId);
            filters.addOrSet(locFilter);
        }

        keep(SalesApi.createCatalogFeed(StringUtils.parseInt(siteId),
                filters,
                (CatalogFeedReference reference) -> fetchContractFeed(siteId, listener, errorListener, reference)
                , errorListener));

        return filters;
    }

    /**
     * Wraps the page fetch in an ApiBatch so that a pending response can rerun the same task
     * through batch.retry until the feed has been built.
     */
    private void fetchContractFeed(String siteId,
                                          Response.Listener listener,
                                          Response.ErrorListener errorListener,
                                          CatalogFeedReference reference)
    {
        ApiBatch batch = new ApiBatch();

        // The task captures batch itself, which is what lets deliverFirstPage call retry on the
        // batch that owns it.
        batch.add(() -> fetchContractFeedPage(batch, siteId, reference, listener, errorListener));

        batch.start();
    }

    private void fetchContractFeedPage(ApiBatch batch, String siteId, CatalogFeedReference reference, Response.Listener listener, Response.ErrorListener errorListener) {
        fetchFirstPage(batch,
                StringUtils.parseInt(siteId),
                reference.getCatalogFeedId(),
                (response) -> applyFeedReference(reference, listener, response),
                errorListener
        );
    }

    /**
     * Copies the feed id and expiry from the creation reference onto the page response before it
     * reaches the listener. The listener is called even when response is null.
     */
    private static void applyFeedReference(CatalogFeedReference reference, Response.Listener listener, CatalogFeedResponse response) {

        if (response != null) {
            response.setCatalogFeedId(reference.getCatalogFeedId());
            response.setExpirationTime(reference.getExpiresIn(), 30);
        }

        listener.onResponse(response);
    }

    /**
     * Passes 1 and 1 as the page arguments, where fetchFeedPage passes 0 and 50. In the category
     * flow only the count of this response is read, by addAutopayIfNonEmpty.
     */
    private ApiJsonRequest<CatalogFeedResponse> fetchFirstPage(ApiBatch batch, int siteId, String catalogFeedId, Response.Listener<CatalogFeedResponse> listener, Response.ErrorListener errorListener) {

        return keep(SalesApi.getCatalogFeedPage(siteId,
                catalogFeedId,
                1,
                1,
                (response) -> deliverFirstPage(batch, listener, response),
                errorListener
        ));

    }

    /**
     * Only a ready response reaches listener. A pending one is never delivered, and the page
     * request repeats instead.
     */
    private static void deliverFirstPage(ApiBatch batch, Response.Listener listener, CatalogFeedResponse response) {
        // The feed is still being built; run the batch again
        if (response.requestPending()) {
            batch.retry();
        } else {
            listener.onResponse(response);
        }
    }

    /**
     * Used by the class and appointment pricing loads. It passes the same 0 and 50 arguments that
     * fetchCategoryItems uses when it starts a new feed, and retries while the feed is pending.
     */
    private ApiJsonRequest<CatalogFeedResponse> fetchFeedPage(ApiBatch batch, int siteId, String catalogFeedId, Response.Listener<CatalogFeedResponse> listener, Response.ErrorListener errorListener) {

        return keep(SalesApi.getCatalogFeedPage(siteId,
                catalogFeedId,
                0,
                50,
                (response) -> deliverFeedPage(batch, listener, response),
                errorListener
        ));

    }

    private static void deliverFeedPage(ApiBatch batch, Response.Listener listener, CatalogFeedResponse response) {
        // The feed is still being built; run the batch again
        if (response.requestPending()) {
            batch.retry();
        } else {
            listener.onResponse(response);
        }
    }

    public ServiceCategory[] getCategories()
    {
        return categories;
    }

    /**
     * Synthetic category whose id 42096 is what fetchCategoryItems checks to switch from a
     * category id filter to the contract-package filter.
     */
    public static ServiceCategory createAutopayCategory()
    {
        return new ServiceCategory(42096,
                Application.getInstance().getString(R.string.pos_autopay_category),
                ProgramType.OTHER);
    }

    /**
     * Synthetic category with id 0 that labels the items of class and appointment pricing loads
     * and becomes the sole entry of categories.
     */
    public ServiceCategory createPricingCategory()
    {
        return new ServiceCategory(0,
                Application.getInstance().getString(R.string.profile_myaccount_pricing_options),
                ProgramType.OTHER);
    }

    /**
     * Loads the items of one category into the shared list. While a stored feed is unexpired it
     * asks for the next page of that feed, and the filters built below are not sent. Otherwise it
     * starts a new filtered feed at 0 with 50 entries.
     */
    public void fetchCategoryItems(final ServiceCategory category)
    {
        final ODataFilters filters = new ODataFilters();

        // The autopay id selects contract packages instead of matching ServiceCategoryId against
        // the category's id.
        if (category.getId() == 42096)
        {
            FilterGrouping andFilterGrp = new FilterGrouping(ODataFilters.Operator.AND);
            andFilterGrp.add(new FilterPair("ItemType", ODataFilters.FilterType.EQ, "Package"));
            andFilterGrp.add(new FilterPair("HasContract", ODataFilters.FilterType.EQ, true));
            filters.addOrSet(andFilterGrp);
        }
        else {
            filters.addOrSet(new FilterPair("ServiceCategoryId", ODataFilters.FilterType.EQ, category.getId()));
        }

        Integer locationId = Application.getInstance().getCurrentLocation().getId();
        // Same location rule as buildContractFilters: an id of 0 means no location filter is
        // added.
        if (locationId != null && locationId == 0)
        {
            locationId = null;
        }

        // Add filter on the location id if there is one
        if (locationId != null)
        {
            final FilterPair locFilter = new FilterPair("UsedAtLocationId", ODataFilters.FilterType.EQ, locationId);
            filters.addOrSet(locFilter);
        }

        final String siteId = Application.getInstance().getSession().getCredentials().getSiteid();
        final Response.Listener<CatalogFeedResponse> listener = (CatalogFeedResponse feedResponse) -> onCategoryFeed(category, feedResponse);
        final Response.ErrorListener errorListener = (VolleyError error) -> notifyItemError(error);

        // Page through the existing feed while it has not expired
        if (catalogFeed != null && expirationDate.after(Calendar.getInstance()))
        {
            // Example: a stored response whose getSkip is 50 makes this request use 100, with 50
            // again as the last page argument.
            keep(SalesApi.getCatalogFeedPage(StringUtils.parseInt(siteId),
                    catalogFeedId,
                    catalogFeed.getSkip() + 50,
                    50,
                    listener,
                    errorListener
                    ));
        }
        else
        {
            keep(SalesApi.getCatalogFeed(StringUtils.parseInt(siteId),
                    filters,
                    null,
                    0,
                    50,
                    listener,
                    errorListener
            ));
        }
    }

    /**
     * The newest response becomes the stored feed, so the next fetchCategoryItems call pages from
     * its skip. Expiry and feed id keep earlier values when this response lacks them.
     */
    private void onCategoryFeed(ServiceCategory category, CatalogFeedResponse response)
    {
        catalogFeed = response;
        if (catalogFeed.getExpirationDate() != null)
        {
            expirationDate = catalogFeed.getExpirationDate();
        }
        if (catalogFeed.getCatalogFeedId() != null)
        {
            catalogFeedId = catalogFeed.getCatalogFeedId();
        }

        final List<CatalogItemOrPackageContainer> list = CartItemUtil.getListFromCatalogFeedResponse(response);
        // false keeps contract packages, which the autopay category is made of.
        sortAndStoreItems(list, category, false);
    }

    private void notifyItemError(VolleyError error)
    {
        if (getCategoryListener() != null)
        {
            getCategoryListener().onError(error);
        }
    }

    /**
     * Returns true when items are already loaded and nothing is requested, or false after starting
     * a class or enrollment feed. Either way categories becomes just the pricing category.
     */
    public boolean requestClassPackages(ClassTypeObject classTypeObject)
    {
        // Enrollment instances ask for enrollment pricing, and every other class type asks for
        // class pricing.
        final CServiceCategoryType catType = classTypeObject instanceof Enrollment ?
                CServiceCategoryType.Enrollment : CServiceCategoryType.Class;

        final ServiceCategory pricing = createPricingCategory();
        categories = new ServiceCategory[] {pricing};

        if (items.size() == 0)
        {
            Response.ErrorListener errorListener = (VolleyError error) -> notifyClassError(error);
            final int siteId = StringUtils.parseInt(Application.getInstance().getSession().getCredentials().getSiteid());
            keep(SalesApi.createClassCatalogFeed(siteId,
                    classTypeObject.getId(),
                    catType,
                    (reference) -> fetchClassFeed(siteId, pricing, errorListener,reference)
                    , errorListener));
            return false;
        }
        else
        {
            return true;
        }
    }

    private void notifyClassError(VolleyError error)
    {
        if (getCategoryListener() != null)
        {
            getCategoryListener().onError(error);
        }
    }

    /**
     * Same create-then-page pattern as fetchContractFeed, with the batch rerunning the page
     * request while the feed is pending.
     */
    private void fetchClassFeed(int siteId, ServiceCategory pricing, Response.ErrorListener errorListener,CatalogFeedReference reference)
    {
        ApiBatch batch = new ApiBatch();

        batch.add(() -> fetchClassFeedPage(batch, siteId, reference, pricing, errorListener));

        batch.start();
    }


    private void fetchClassFeedPage(ApiBatch batch, int siteId, CatalogFeedReference reference, ServiceCategory pricing, Response.ErrorListener errorListener) {
        fetchFeedPage(batch,
                siteId ,
                reference.getCatalogFeedId(),
               (response) -> applyClassFeed(reference, pricing, response),
                errorListener);

    }

    /**
     * Stamps the reference's id and expiry onto the page, then stores the entries under the
     * pricing category with contract packages removed.
     */
    private void applyClassFeed(CatalogFeedReference reference, ServiceCategory pricing, CatalogFeedResponse response) {
        if (response != null) {
            response.setCatalogFeedId(reference.getCatalogFeedId());
            response.setExpirationTime(reference.getExpiresIn(), 30);
        }

        final List<CatalogItemOrPackageContainer> list = CartItemUtil.getListFromCatalogFeedResponse(response);

        sortAndStoreItems(list, pricing, true);
    }

    /**
     * Wraps the schedule id in an Enrollment so requestClassPackages chooses enrollment pricing.
     * Its return value is dropped, so with items already loaded nothing is fetched or reported.
     */
    public void enrollSchedule(ClassSchedule schedule)
    {
        Enrollment enrollment = new Enrollment();
        enrollment.setId(schedule.getId());
        requestClassPackages(enrollment);
    }

    /**
     * Same contract as requestClassPackages: true means cached items are used, false means an
     * appointment feed was started and results will reach the category listener.
     */
    public boolean requestAppointmentItems(Appointment appointment)
    {
        final ServiceCategory pricing = createPricingCategory();

        categories = new ServiceCategory[] {pricing};

        if (items.size() == 0)
        {
            Response.ErrorListener errorListener = (VolleyError error) -> notifyAppointmentError(error);
            final int siteId = StringUtils.parseInt(Application.getInstance().getSession().getCredentials().getSiteid());
            keep(SalesApi.createAppointmentCatalogFeed(siteId,
                    buildAppointmentSearch(appointment),
                    (reference) -> fetchAppointmentFeed(siteId, pricing, errorListener,reference),
                    errorListener));

            return false;
        }
        else
        {
            return true;
        }
    }

    private void notifyAppointmentError(VolleyError error)
    {
        if (getCategoryListener() != null)
        {
            getCategoryListener().onError(error);
        }
    }

    private void fetchAppointmentFeed(int siteId, ServiceCategory pricing, Response.ErrorListener errorListener, CatalogFeedReference reference)
    {
        ApiBatch batch = new ApiBatch();
        batch.add(() -> fetchAppointmentFeedPage(batch, siteId, reference, pricing, errorListener));
        batch.start();
    }

    private void fetchAppointmentFeedPage(ApiBatch batch, int siteId, CatalogFeedReference reference, ServiceCategory pricing, Response.ErrorListener errorListener) {
        fetchFeedPage(batch,
                siteId,
                reference.getCatalogFeedId(),
                (response) -> applyAppointmentFeed(reference, pricing, response),
                errorListener);
    }

    private void applyAppointmentFeed(CatalogFeedReference reference, ServiceCategory pricing, CatalogFeedResponse response) {
        if (response != null) {
            response.setCatalogFeedId(reference.getCatalogFeedId());
            response.setExpirationTime(reference.getExpiresIn(), 30);
        }

        final List<CatalogItemOrPackageContainer> list = CartItemUtil.getListFromCatalogFeedResponse(response);

        sortAndStoreItems(list, pricing, true);
    }

    /**
     * End, staff and location are optional and only set when present. Session type is dereferenced
     * without a check, so it must be non-null. The staff id is narrowed to int with intValue.
     */
    private AppointmentSearchDefinition buildAppointmentSearch(Appointment appointment)
    {
        AppointmentSearchDefinition searchDefinition = new AppointmentSearchDefinition();

        searchDefinition.setStart(DateConverter.convert(appointment.getStartDateTime()));

        if (appointment.getEndDateTime() != null)
        {
            searchDefinition.setEnd(DateConverter.convert(appointment.getEndDateTime()));
        }

        if (appointment.getStaff() != null)
        {
            searchDefinition.setStaffId(appointment.getStaff().getId().intValue());
        }

        if (appointment.getLocation() != null)
        {
            searchDefinition.setLocationId(appointment.getLocation().getId());
        }

        searchDefinition.setSessionTypeId(appointment.getSessionType().getId());

        return searchDefinition;
    }

    /**
     * Sort and emit the items back to the category listener
     * @param list the items
     * @param category the corresponding category
     */
    private void sortAndStoreItems(List<CatalogItemOrPackageContainer> list, ServiceCategory category, boolean ignoreAutopay)
    {

        // Without gym settings, price ascending becomes the secondary order.
        GymSettings settings = Application.getInstance().getSession().getGymSettings();
        CatalogFeedItemPackageSortOrder sortOrder = settings == null ?
                CatalogFeedItemPackageSortOrder.PRICE_ASC
                : settings.getCatalogFeedItemPackageSortOrder();

        // Deals come first, and within that the gym's chosen order applies. The list is sorted in
        // place before filtering, so kept items stay in that order.
        Collections.sort(list, CatalogFeedItemPackageSortOrder.DEALS_FIRST.getComparator(sortOrder.getComparator()));

        for (CatalogItemOrPackageContainer item : list)
        {
            // Items without a package are always kept, and so are packages, except contract
            // packages when ignoreAutopay is set. Kept items are appended to the shared items
            // list, which is never cleared here.
            if (item.getPackage() == null ||
                    !(ignoreAutopay && item.getPackage().isContract())) {
                items.add(item);
            }
        }

        // The listener gets the full shared list. After two loads without clearItems, it sees both
        // loads' entries together.
        if (getCategoryListener() != null)
        {
            getCategoryListener().onItemsReceived(category, items);
        }
    }

    public void requestPaymentConfiguration()
    {
        // Integer.valueOf throws NumberFormatException on a non-numeric site id, before any
        // request is made.
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        Response.ErrorListener errorListener = (VolleyError error) -> notifyConfigError(error);

        // Configuration comes from the Sales API, then billing info items from the User API. The
        // listener gets the configuration only after billing item ids are assigned to it.
        PaymentHelper.loadPaymentConfiguration(siteId, (PaymentConfiguration config) -> fetchBillingInfo(config)
        , errorListener);
    }


    /**
     * Second step of the configuration load. Its errors go to notifyBillingError, which reports
     * through the same onConfigFailed as the first step, so the listener cannot tell the two
     * apart.
     */
    private void fetchBillingInfo(PaymentConfiguration config)
    {
        ApiRequestManager.getInstance().getUserApiService().getBillingInfo(
                (BillingInfoItem[] items) -> assignBillingInfo(config, items),
                (VolleyError error) -> notifyBillingError(error));
    }

    private void assignBillingInfo(PaymentConfiguration config, BillingInfoItem[] items)
    {

        // Billing item ids are assigned to the configuration object in place before it is handed
        // to the listener.
        config.assignBillingInfoItemIds(items);

        if (paymentConfigListener != null)
        {
            paymentConfigListener.onConfigReceived(config);
        }

    }

    private void notifyConfigError(VolleyError error)
    {
        if (paymentConfigListener != null)
        {
            paymentConfigListener.onConfigFailed(error);
        }
    }

    private void notifyBillingError(VolleyError error)
    {
        if (paymentConfigListener != null)
        {
            paymentConfigListener.onConfigFailed(error);
        }
    }

    /**
     * The request takes its error callback first and its success callback second.
     */
    public void requestAccountBalances()
    {
        new AccountBalancesRequest((error) -> notifyBalanceError(error)
        , ( response) -> notifyBalances(response)).execute();
    }

    private void notifyBalanceError(VolleyError error)
    {
        if (balanceListener != null)
        {
            balanceListener.onBalancesFailed(error);
        }
    }

    private void notifyBalances(GetClientAccountBalancesResponse response)
    {
        if (balanceListener != null)
        {
            balanceListener.onBalancesReceived(response);
        }
    }

    /**
     * Abandons the current cart first, then adds each non-null part as its own request inside one
     * CartItemBatch that wraps the caller's listener. A failed abandon reports onCartFailed and
     * adds nothing.
     */
    public void addItemToCart(CatalogItem item, Long scheduleId, CatalogPackage pkg, CartItemBatch.BatchListener listener)
    {

        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        // abandon current cart and then add another item in the cart.
        keep(SalesApi.abandonCart(siteId, new CartAbandonReason(),
                (message) -> addItemsFromMessage(listener, item, siteId, scheduleId, pkg, message),
                (VolleyError error) -> notifyAddToCartError(error)));

    }

    /**
     * message is not read; its arrival only marks that abandoning finished.
     */
    private void addItemsFromMessage(CartItemBatch.BatchListener listener, CatalogItem item, int siteId, Long scheduleId, CatalogPackage pkg, HttpResponseMessage message) {
        CartItemBatch itemsBatch = new CartItemBatch(listener);

        if (item != null) {
            itemsBatch.add(keep(SalesApi.addCatalogItemToCart(siteId, item, itemsBatch.getListener(), itemsBatch.getErrorListener())));
        }


        if (scheduleId != null) {
            // The schedule id is narrowed to int for the request.
            itemsBatch.add(keep(SalesApi.addScheduleItemToCart(siteId, scheduleId.intValue(), itemsBatch.getListener(), itemsBatch.getErrorListener())));
        }

        if (pkg != null) {
            AddPackageToCartRequest request = new AddPackageToCartRequest();
            request.setCatalogPackage(pkg);
            itemsBatch.add(keep(SalesApi.addPackageToCart(siteId, request, itemsBatch.getListener(), itemsBatch.getErrorListener())));
        }
    }

    private void notifyAddToCartError(VolleyError error)
    {
        if (cartListener != null)
        {
            cartListener.onCartFailed(error);
        }
    }

    public void loadCart()
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        keep(SalesApi.getCart(siteId, (Cart cart) -> notifyCartLoaded(cart), (VolleyError error) -> notifyCartError(error)));
    }

    private void notifyCartLoaded(Cart cart)
    {
        if (cartListener != null)
        {
            cartListener.onCartReceived(cart);
        }
    }

    private void notifyCartError(VolleyError error)
    {

        if (cartListener != null)
        {
            cartListener.onCartFailed(error);
        }
    }

    /**
     * The returned discount item is not passed on. The listener only hears onDiscountDone or
     * onDiscountFailed.
     */
    public void applyDiscountCode(String code)
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        keep(SalesApi.applyDiscountCode(siteId, code, (CartDiscountItem item) -> notifyDiscountApplied(item)
               , (VolleyError error) -> notifyDiscountError(error)));
    }

    private void notifyDiscountApplied(CartDiscountItem item)
    {
        if (cartListener != null)
        {
            cartListener.onDiscountDone();
        }
    }

    private void notifyDiscountError(VolleyError error)
    {
        if (cartListener != null)
        {
            cartListener.onDiscountFailed(error);
        }
    }

    /**
     * A null item needs no request and reports onDiscountDone at once, so callers follow one
     * success path. A failed removal reports onCartFailed rather than onDiscountFailed.
     */
    public void removeDiscountItem(CartDiscountItem item)
    {
        if (item != null)
        {
            final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

            keep(SalesApi.removeDiscount(siteId, item.getId(), (result) -> notifyDiscountRemoved(result)
                    , (VolleyError error) -> notifyRemoveDiscountError(error)));
        }
        else
        {
            if (cartListener != null) {
                cartListener.onDiscountDone();
            }
        }
    }

    private void notifyDiscountRemoved(Void success)
    {
        if (cartListener != null)
        {
            cartListener.onDiscountDone();
        }
    }

    private void notifyRemoveDiscountError(VolleyError error)
    {
        if (cartListener != null)
        {
            cartListener.onCartFailed(error);
        }
    }

    /**
     * Success is reported through onDiscountDone, and failure through onCartFailed.
     */
    public void addPackageToCart(CartPackage cartPackage)
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        keep(SalesApi.submitCartPackage(siteId, cartPackage, (CartPackage pkg) -> notifyPackageAdded(pkg)
                , (VolleyError error) -> notifyPackageError(error)));
    }

    private void notifyPackageAdded(CartPackage cartPackage)
    {

        if (cartListener != null)
        {
            cartListener.onDiscountDone();
        }

    }

    private void notifyPackageError(VolleyError error)
    {
        if (cartListener != null)
        {
            cartListener.onCartFailed(error);
        }
    }

    /**
     * Sends the abandon with no listeners and does not pass the request to keep, so no outcome is
     * reported.
     */
    public void abandonCart()
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());
        SalesApi.abandonCart(siteId, new CartAbandonReason(), null, null);
    }

    /**
     * transactions maps each payment method to the amount charged to it, and it is passed
     * unchanged to PaymentHelper.
     */
    public void checkoutCart(Cart cart, Map<PaymentMethod, BigDecimal> transactions)
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        // If the cart contains a contract package, submit it first and then check out the cart.
        // If not, we can proceed with the normal cart checkout
        final CartPackage cartPackage = PaymentHelper.getContractPackage(cart);
        // When the cart holds a contract package, it must be submitted before checkout. If submission
        // fails, checkout is not attempted and onCartFailed is called.
        if (cartPackage != null)
        {
            keep(SalesApi.submitCartPackage(siteId, cartPackage, (CartPackage cartPackageResult) ->
                    checkoutWithPackage(cart, transactions, siteId, cartPackageResult)
            , (VolleyError error) -> notifyCheckoutError(error)));
        }
        else {
            // Without a contract package, the cart is checked out directly. Both paths report
            // success through onDiscountDone.
            PaymentHelper.checkoutCart(cart, transactions, siteId,
                    (Boolean success) -> notifyCheckoutDone(success));
        }
    }

    /**
     * The submitted package result is not read; only its arrival starts the checkout.
     */
    private void checkoutWithPackage(Cart cart, Map<PaymentMethod, BigDecimal> transactions, int siteId, CartPackage cartPackageResult) {
        PaymentHelper.checkoutCart(cart, transactions, siteId,
                (Boolean success) -> notifyCheckoutSuccess(success));
    }

    private void notifyCheckoutSuccess(Boolean success)
    {

        if (cartListener != null)
        {
            cartListener.onDiscountDone();
        }
    }

    private void notifyCheckoutError(VolleyError error)
    {
        if (cartListener != null)
        {
            cartListener.onCartFailed(error);
        }
    }


    private void notifyCheckoutDone(Boolean success)
    {
        if (cartListener != null)
        {
            cartListener.onDiscountDone();
        }

    }



    /**
     * Sends a checkout for the session's cart, then polls its state through
     * onConsumerCheckoutDone. A client id that parses to 0 passes a null request. Example: "123"
     * sends ConsumerCheckoutRequest(123).
     */
    public void consumerCheckout()
    {
        AppSession session = Application.getInstance().getSession();

        final int siteId = Integer.valueOf(session.getCredentials().getSiteid());

        final int clientId = StringUtils.parseInt(session.getClientId());

        ConsumerCheckoutRequest request = clientId == 0 ?
                null : new ConsumerCheckoutRequest(clientId);

        keep(SalesApi.consumerCheckout(siteId, request, (message) ->
                onConsumerCheckoutDone(message), (VolleyError error) ->
                notifyConsumerCheckoutError(error)));

    }

    /**
     * The first poll runs 500 ms later on the Looper of the thread running this callback, since
     * Handler with no arguments binds to that thread.
     */
    private void onConsumerCheckoutDone(HttpResponseMessage httpResponseMessage)
    {
        cartPending = false;
        // Poll the cart until the checkout has been processed
        new Handler().postDelayed(() -> PosCheckoutPresenter.this.pollCartState(), 500);
    }

    private void notifyConsumerCheckoutError(VolleyError error)
    {
        if (cartCheckoutListener != null)
        {
            cartCheckoutListener.onCheckoutFailed(error);
        }
    }

    /**
     * One poll: it returns at once while cartPending is true. Otherwise it fetches the cart and
     * lets handleCartState decide whether to poll again.
     */
    private void pollCartState()
    {
        if (cartPending)
        {
            return;
        }

        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());
        keep(SalesApi.getCart(siteId, (Cart cart) -> handleCartState(cart), (VolleyError error) ->
                notifyCartStateError(error)));
    }

    /**
     * Sorts cart states into three outcomes. Locked or OrderCreated polls again in 500 ms.
     * Finalized, Creating or Created refreshes the client and tracks the checkout. Abandoned,
     * Active or OrderProcessingFailed reports failure. A state named in no case does nothing,
     * which also ends polling.
     */
    private void handleCartState(Cart cart)
    {
        if (cart == null) {
            if (cartCheckoutListener != null) {
                cartCheckoutListener.onCheckoutFailed(new VolleyError("Null cart returned"));
            }
        }
        else {

            // Logs the state name and ordinal on every poll, so repeated Locked or OrderCreated
            // results show up as repeated log lines.
            AppLog.log("State of cart: %s (%d)", new Object[]{cart.getState().name(), cart.getState().ordinal()});

            switch (cart.getState()) {
                case Locked:
                case OrderCreated:

                    // Still being processed, check again later
                    new Handler().postDelayed(() -> PosCheckoutPresenter.this.pollCartStateAgain(), 500);
                    break;
                case Finalized:
                case Creating:
                case Created:
                    refreshClientAccount();
                    AnalyticsTracker.getInstance().trackCheckout(cart, false);
                    break;
                case Abandoned:
                case Active:
                case OrderProcessingFailed:
                    if (cartCheckoutListener != null) {
                        cartCheckoutListener.onCheckoutFailed(new VolleyError("Cart state: " +
                                cart.getState().toString()));
                    }
                    AnalyticsTracker.getInstance().trackCheckout(cart, true);
                    break;
            }
        }

    }

    /**
     * Target of the delayed post. Each rerun still passes through the cartPending check in
     * pollCartState.
     */
    private void pollCartStateAgain()
    {
        pollCartState();
    }

    private void notifyCartStateError(VolleyError error)
    {

        if (cartCheckoutListener != null)
        {
            cartCheckoutListener.onCheckoutFailed(error);
        }

    }

    /**
     * Any earlier client request is cancelled first, so only one runs at a time. If the session
     * has no client, one is fetched and stored before onCheckoutDone. Otherwise onCheckoutDone is
     * called at once.
     */
    private void refreshClientAccount()
    {

        AppSession session = Application.getInstance().getSession();
        if (getClientTask != null)
        {
            getClientTask.cancel();
        }

        if (session.getClient() == null)
        {
            getClientTask = new ClientsRequest(
                    (error) -> onClientFetchError(error),
                    (response) -> onClientFetched(session, response), false, false);
            getClientTask.execute();
        }
        else if (cartCheckoutListener != null)
        {
            cartCheckoutListener.onCheckoutDone();
        }
    }

    /**
     * A failed client fetch still reports onCheckoutDone, because the checkout itself has already
     * finished. The failure is only recorded in analytics.
     */
    private void onClientFetchError(final VolleyError error)
    {
        getClientTask = null;

        if (cartCheckoutListener != null)
        {
            cartCheckoutListener.onCheckoutDone();
        }

        // Log to analytics.
        AnalyticsTracker.getInstance().trackEvent("(Error) | Generic API error",
                new Object[]{"Workflow", "POS GetClient after checkout"});
    }

    /**
     * Stores the fetched client on the session before telling the listener, so the listener sees
     * the refreshed client.
     */
    private void onClientFetched(AppSession session, GetClientsResponse response)
    {

        getClientTask = null;
        session.setClient(response.getClient());

        if (cartCheckoutListener != null)
        {
            cartCheckoutListener.onCheckoutDone();
        }
    }


    public interface CountryListener
    {

        void onCountriesReceived(List<WorldRegionCountry> sourceCountries, int selectedPosition);

        void onCountryError(Exception e);
    }

    public void loadCountries()
    {
        ClientDataService.getInstance().getCountries((List<WorldRegionCountry> sourceCountries) ->
                onCountriesLoaded(sourceCountries), (VolleyError error) ->
                notifyCountryError(error));
    }

    private void onCountriesLoaded(List<WorldRegionCountry> sourceCountries)
    {
        if (countryListener != null)
        {
            // The preselected index is worked out from the full country list by ClientDataService,
            // and only when a listener is attached.
            int selectedPosition = ClientDataService.getSelectedCountryPosition(sourceCountries);
            countryListener.onCountriesReceived(sourceCountries, selectedPosition);
        }
    }

    private void notifyCountryError(VolleyError error)
    {
        if (countryListener != null)
        {
            countryListener.onCountryError(error);
        }
    }

    /**
     * type is both sent to the API and handed back to the listener as specialType.
     */
    public void requestPaymentMethod(String type)
    {
        final int siteId = Integer.valueOf(Application.getInstance().getSession().getCredentials().getSiteid());

        keep(SalesApi.getPaymentMethod(type, siteId, (PaymentMethod method) -> notifyPaymentMethod(type, method),
                (VolleyError error) -> notifyPaymentMethodError(error)));
    }

    private void notifyPaymentMethod(String type, PaymentMethod method) {

        if (paymentMethodListener != null)
        {
            paymentMethodListener.onPaymentMethodSelected(method, type);
        }

    }

    private void notifyPaymentMethodError(VolleyError error)
    {
        if (paymentMethodListener != null)
        {
            paymentMethodListener.onPaymentMethodFailed(error);
        }
    }

    public void removeBillingInfoItem(PaymentMethod method)
    {
        // The id is read before the request so the success callback can return it, since the Void
        // result carries nothing.
        final long id = method.getBillingInfoItemId();
        ApiRequestManager.getInstance().getUserApiService().removeBillingInfo(id, (Void aVoid) -> onBillingItemRemoved(id, aVoid)
        , (VolleyError error) -> notifyBillingItemError(error));
    }



    private void onBillingItemRemoved(long id, Void aVoid)
    {
        if (billingItemListener != null)
        {
            billingItemListener.onBillingItemId(id);
        }
    }

    /**
     * Removal failures go to the billing item listener's onError, not to the payment method
     * listener.
     */
    private void notifyBillingItemError(VolleyError error)
    {
        if (billingItemListener != null)
        {
            billingItemListener.onError(error);
        }
    }
}
