/*
 * Builds the account screen: a profile header for the signed-in user, a balance item with unpaid
 * visits, and the client's recent services. showContent starts four load chains: programs then
 * client services, payment configuration then balances then visits, the user, and the user's
 * province. A background thread waits on pendingLoads for all four, then builds the list on the UI
 * thread. The province lookup runs on its own thread and first waits on countryLoads, which the
 * countries fetch and the balance chain each count down once. onPause cancels requests, detaches
 * the presenter and drains both latches, so no waiting thread is left blocked; the Facebook
 * callback and link request attach a Facebook account to the user.
 */
package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.data.api.requests.ClientServicesRequest;
import com.weldaza.fma.data.api.requests.ProgramsRequest;
import com.weldaza.fma.data.api.requests.VisitsRequest;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.PaymentState;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.schedule.adapters.MyAccountAdapter;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.utils.CreditCardValidator;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.converters.PaymentHelper;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import app.logging.AppLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Payment configuration and balances arrive through the PosCheckoutPresenter listener methods, and
 * the presenter is carried across recreation by saveState and restoreState.
 */
public class MyAccountFragment extends VerifiedGatedFragment implements
        PosCheckoutPresenter.BalanceListener,
        PosCheckoutPresenter.PaymentConfigListener, AppointmentCallbacks.AppointmentListener {

    private AppSession session;
    /**
     * Each of the four load chains counts this down exactly once; it is recreated in every
     * showContent, so each refresh starts again at 4.
     */
    private CountDownLatch pendingLoads;
    /**
     * Gates the province lookup; counted down once by the countries load and once by the balance
     * chain, whether that chain fails, is skipped or receives balances.
     */
    private CountDownLatch countryLoads;
    /**
     * Gets Facebook login results forwarded from onActivityResult and passes them to
     * facebookCallback, which onCreate registers.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Holds the payment configuration and methods; it is written to the instance bundle and
     * supplies the fallback balance in buildAccountItems.
     */
    private PaymentState savedState;

    //Holds the current balances of the user
    private Double accountBalance;

    /**
     * Either restored by restoreState or created in onViewCreated; its listeners are bound only
     * between onResume and onPause.
     */
    private PosCheckoutPresenter presenter;

    @Override
    protected boolean requiresVerification() {
        // The account screen opens without the verification gate.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = getApp().getSession();
        // The SDK is initialised before the LoginManager call below uses it.
        FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());

        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        savedState = PaymentState.fromBundle(savedInstanceState);
        // Null on first creation; after recreation it is the stored value, where a null balance
        // was written as 0, so both cases take the fallback path in buildAccountItems.
        accountBalance = savedInstanceState != null ? savedInstanceState.getDouble(SAVED_INSTANCE_STATE_ACCOUNT_BALANCE, 0) : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result would never reach facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_myaccount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A presenter supplied by restoreState is kept; a new one is made only when none was
        // restored.
        if (presenter == null) {
            presenter = new PosCheckoutPresenter();
        }
    }

    @Override
    public void onRefresh() {
        showContent();
    }

    @Override
    protected void showContent() {
        // The first load, with no adapter yet, shows the blocking progress dialog; later refreshes
        // use the refresh indicator instead.
        if (getAdapter() == null) {
            getDialogHelper().showProgress();
        } else {
            setRefreshing(true);
        }
        // Loads that must finish before the list is built, and the loads the province lookup waits for
        pendingLoads = new CountDownLatch(4);
        countryLoads = new CountDownLatch(2);

        // Both latches must exist before these calls, because the logged-out branches count down
        // at once, inside the calls themselves.
        loadPrograms();

        loadAccountBalances();

        //Load and Cache Countries & States
        loadCountriesAndProvinces();

        loadUser();

        // Waiting happens off the UI thread so the latch never blocks the main thread.
        new Thread(this::awaitLoadsThenUpdate).start();
    }

    private void awaitLoadsThenUpdate() {
        try {
            // An interruption is only logged; the method still goes on to the update check.
            pendingLoads.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final Activity activity = getActivity();
        // The fragment may have been detached while waiting, or paused (which lets this thread go
        // with the loads unfinished); then there is nothing to update.
        if (activity != null && isResumed()) {
            // buildAccountItems touches views and the adapter, so it is posted to the UI thread.
            activity.runOnUiThread(this::updateAccountList);
        }
    }

    private void updateAccountList() {
        //This loads the entire list view.
        buildAccountItems();
    }

    @Override
    public void onResume() {
        // Rebound on every resume because onPause detaches the presenter.
        presenter.setPaymentConfigListener(this);
        presenter.setBalanceListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the adapter makes the next showContent treat the load as a first load and show
        // the progress dialog.
        presenter.detach();
        if (getAdapter() != null) {
            setAdapter(null);
        }

        if (programsRequest != null) {
            programsRequest.cancel();
            programsRequest = null;
        }

        if (clientServicesRequest != null) {
            clientServicesRequest.cancel();
            clientServicesRequest = null;
        }

        if (visitsRequest != null) {
            visitsRequest.cancel();
            visitsRequest = null;
        }

        if (countriesRequest != null) {
            countriesRequest.cancel();
            countriesRequest = null;
        }

        if (provincesRequest != null) {
            provincesRequest.cancel();
            provincesRequest = null;
        }

        // The loads cancelled here, and the presenter's, whose listeners are unbound, never report:
        // the threads waiting on them are let go. showContent starts the loads again on resume.
        while (pendingLoads != null && pendingLoads.getCount() > 0) pendingLoads.countDown();
        while (countryLoads != null && countryLoads.getCount() > 0) countryLoads.countDown();

        // Either indicator may be showing, depending on whether an adapter existed when the load
        // began, so both are cleared.
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(PaymentState.BUNDLE_KEY, savedState.toBundle());
        // A missing balance is stored as 0; onCreate reads it back as 0, which buildAccountItems
        // treats like a missing balance.
        outState.putDouble(SAVED_INSTANCE_STATE_ACCOUNT_BALANCE, accountBalance == null ? 0d : accountBalance);
    }


    /**
     * Retrieves the client's current balance
     */
    private void loadAccountBalances() {
        // Logged out, the balance chain ends here, counting down both latches once, just as its
        // failure paths and success path do.
        if (!session.isLoggedIn()) {
            if(visits != null) {
                visits.clear();
            }
            pendingLoads.countDown();
            countryLoads.countDown();
            return;
        }
        // The chain continues in onConfigReceived or onConfigFailed; only their callbacks count
        // down from here on.
        presenter.requestPaymentConfiguration();
    }

    /* PROGRAMS REQUEST */
    private ProgramsRequest programsRequest;
    /**
     * Program ids from this list form the filter for the client services request.
     */
    private List<Program> programs = new ArrayList<>();

    private void loadPrograms() {
        // A request still in flight from an earlier refresh is cancelled so its callback cannot
        // count down the new latch.
        if (programsRequest != null) {
            programsRequest.cancel();
        }

        if (!session.isLoggedIn()) {
            if (programs != null) programs.clear();
            if (clientServices != null) clientServices.clear();

            pendingLoads.countDown();
            return;
        }

        programsRequest = new ProgramsRequest(false, this::onProgramsError, this::onProgramsLoaded);
        programsRequest.execute();
    }

    /**
     * The programs chain ends on error with its single count down; client services are not
     * requested.
     */
    private void onProgramsError(VolleyError volleyError) {
        if (programs != null) programs.clear();
        clientServicesRequest = null;
        pendingLoads.countDown();
    }

    private void onProgramsLoaded(GetProgramsResponse response) {
        programsRequest = null;
        // On success the chain's one count down is left to loadClientServices and its callbacks;
        // an unsuccessful response ends the chain here.
        if (response.isSuccess()) {
            programs.clear();
            programs.addAll(response.getPrograms());
            loadClientServices();
        } else pendingLoads.countDown();
    }

    private void loadUser() {
        // Logged out, the user chain counts down immediately with no request.
        if (SessionManager.isUserLoggedIn()) {
            ApiRequestManager.getInstance().getUserApiService()
                    .fetchUser(this::onUserLoaded, this::onUserError);
        } else {
            pendingLoads.countDown();
        }
    }

    private void onUserLoaded(User user) {
        SessionManager.setUser(user);
        // The sync result and error are both ignored, and the count down does not wait for the
        // sync.
        ApiRequestManager.getInstance().getUserApiService().syncUser(MyAccountFragment::ignoreVoid, MyAccountFragment::ignoreError);
        pendingLoads.countDown();
    }

    private void onUserError(VolleyError volleyError) {
        pendingLoads.countDown();
    }

    /* CLIENT SERVICES REQUEST */
    private ClientServicesRequest clientServicesRequest;
    private List<ClientService> clientServices = new ArrayList<>();

    private void loadClientServices() {
        if (clientServicesRequest != null) {
            clientServicesRequest.cancel();
        }

        if (!session.isLoggedIn()) {
            if (clientServices != null) clientServices.clear();
            pendingLoads.countDown();
            return;
        }

        //Get start date, which is current date - 2 month
        Calendar startCal = new GregorianCalendar();
        // The services window runs from two calendar months before now up to now.
        startCal.add(Calendar.MONTH, -2);
        Date startDate = startCal.getTime();

        //Get end date, which is current date
        Date endDate = Calendar.getInstance().getTime();

        // For example, programs with ids 3 and 7 give {3, 7}; an empty programs list gives an
        // empty array.
        int programIds[] = new int[programs.size()];
        for (int i = 0; i < programs.size(); i++) {
            programIds[i] = programs.get(i).getId();
        }

        clientServicesRequest = new ClientServicesRequest(startDate, endDate, programIds, null, false, this::onClientServicesError, this::onClientServicesLoaded);
        clientServicesRequest.execute();
    }

    private void onClientServicesError(VolleyError volleyError) {
        clientServicesRequest = null;
        pendingLoads.countDown();

    }

    private void onClientServicesLoaded(GetClientServicesResponse response) {
        clientServicesRequest = null;
        // An unsuccessful response keeps the previous list, yet the chain still counts down once
        // below.
        if (response.isSuccess()) {
            clientServices.clear();
            clientServices.addAll(response.getClientServices());

            //Sort client-services panels by date
            Collections.sort(clientServices, GetClientServicesResponse.getSaleItemComparatorByDate());
        }

        pendingLoads.countDown();
    }

    /**
     * Assembles the list in a fixed order: the profile header when a user is stored, the balance
     * item when a client is set, then one item per client service.
     */
    private void buildAccountItems() {

        GymSettings settings = null;
        if (session.getGym() != null) {
            settings = session.getGym().getSettings();
        }

        Client client = session.getClient();

        //Create the items for the list
        boolean allowEdit = settings != null ? settings.getAllowEditProfile() : false;

        List<MyAccountItem> accountList = new ArrayList<>();

        // The services group is built first but appended last, after the header and balance items.
        List<MyAccountItem<ClientService>> clientServiceGroup = MyAccountItem.createList(clientServices, MyAccountItem.MyAccountType.AccountService);

        // If there is a signed-in user, show the account info item on the top
        //Send information to the adapter so it can be displayed as a header item
        if(SessionManager.getUser() != null ) {
            ClientAccountItem accountItem = new ClientAccountItem();
            accountItem.setMboUser(SessionManager.getUser());

            //add all on click listeners
            accountItem.setMemberCreditCardOnClickListener(this::openCreditCardScreen);
            accountItem.setSyncFacebookOnClickListener(this::syncFacebook);
            // Profile editing is offered only when the gym settings allow it; with no gym or
            // settings, allowEdit is false.
            if (allowEdit) {
                accountItem.setClientEditOnClickListener(this::openClientEdit);
            }

            MyAccountItem<ClientAccountItem> accountInfo = new MyAccountItem<>();
            accountInfo.setData(accountItem);
            accountInfo.setType(MyAccountItem.MyAccountType.ClientInfo);
            accountList.add(accountInfo);
        }

        // If there is a client, show the Account Balance item
        if (client != null) {
            ClientBalanceItem balanceInfo = new ClientBalanceItem();
            // For example, a balance of 12.5 is shown as is, while null or 0 falls through to the
            // saved payment method's balance.
            if (accountBalance != null && accountBalance != 0) {
                balanceInfo.setBalance(accountBalance);
            }
            else {
                //show saved balance if account balance is missing or 0
                PaymentMethod paymentMethod = PaymentHelper.getAccountMethod(savedState.getPaymentMethods());
                BigDecimal balance = BigDecimal.ZERO;
                if (paymentMethod != null && paymentMethod.getBalance() != null ) {
                    balance = paymentMethod.getBalance();
                }
                // The account method's balance, or zero when there is no such method or balance,
                // is converted to a double for display.
                balanceInfo.setBalance(CreditCardValidator.toDouble(balance));
            }
            // Passes the visits loaded by the balance chain; the list is empty when logged out or
            // after a visits error.
            balanceInfo.setUnpaidClasses(visits);
            MyAccountItem<ClientBalanceItem> balanceGroup = new MyAccountItem<>();
            balanceGroup.setData(balanceInfo);
            balanceGroup.setType(MyAccountItem.MyAccountType.BalanceInfo);
            accountList.add(balanceGroup);
        }

        //Add group items of each group to the general list
        accountList.addAll(clientServiceGroup);

        //Send information to the adapter
        MyAccountAdapter adapter = new MyAccountAdapter(getActivity(), session, accountList, (this::showUnpaidClasses), userProvince);

        // With no client services, the adapter shows the pricing-options message instead of an
        // empty list.
        if(clientServices.size() == 0){
            adapter.setEmptyMessages(new String[]{getString(R.string.profile_myaccount_pricing_options)});
        }

        setAdapter(adapter);

        // The list is complete, so both the refresh indicator and the progress dialog are cleared.
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    private void openCreditCardScreen(View v) {
        ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.getCreditCardsScreen());
    }

    private void syncFacebook(View view) {
        getDialogHelper().showFacebookSyncDialog(this::onFacebookSyncChoice);
    }

    private void onFacebookSyncChoice(DialogInterface dialog, int choice) {
        // Only the positive button acts; any other choice just closes the dialog.
        switch (choice) {
            case DialogInterface.BUTTON_POSITIVE:
                AccessToken token = AccessToken.getCurrentAccessToken();
                // A new login asking for the email permission is started when the current token is
                // missing, expired or lacks that permission; otherwise the existing token is
                // linked at once.
                if (token == null || token.isExpired() || !token.getPermissions().contains("email")) {
                    LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
                } else {
                    linkFacebookAccount(token.getToken());
                }
                break;
        }
    }

    private void openClientEdit(View view) {
        ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.getEditProfileScreen());
    }


    private void showUnpaidClasses(String[] unpaidClasses) {
        // The unpaid class strings come from the adapter, which calls this with one entry per
        // class.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.profile_myaccount_unpaid_classes)
                .setItems(unpaidClasses, null);

        builder.show();
    }


    /* UNPAID CLASSES REQUEST */
    private VisitsRequest visitsRequest;
    private List<Visit> visits = new ArrayList<>();

    /**
     * Reached only from onBalancesReceived, so the visits load is the last step of the balance
     * chain and owns its count down.
     */
    private void loadVisits() {
        if (visitsRequest != null) {
            visitsRequest.cancel();
        }

        Calendar fromCal = new GregorianCalendar();
        // Visits are requested from six calendar months before now up to now.
        fromCal.add(Calendar.MONTH, -6);
        Date fromDate = fromCal.getTime();
        Date toDate = Calendar.getInstance().getTime();

        visitsRequest = new VisitsRequest(fromDate, toDate, true, this::onVisitsError, this::onVisitsLoaded);
        visitsRequest.execute();
    }

    private void onVisitsError(VolleyError volleyError) {
        visitsRequest = null;
        visits.clear();
        pendingLoads.countDown();

    }

    private void onVisitsLoaded(GetVisitsResponse response) {
        visitsRequest = null;

        visits.clear();

        if (response.isSuccess()) {
            // This local list shadows the visits field; this.visits below is the field.
            List<Visit> visits = response.getVisits();
            //Sort visits (client enrollments) by start date time.
            Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
            // After sorting with the response's comparator, the list is reversed, so visits end up
            // in the opposite order of that comparator.
            Collections.reverse(visits);
            this.visits.addAll(visits);
        }

        pendingLoads.countDown();
    }

    /* Client Province Vars & Requests*/
    private Request<WorldRegionCountry[]> countriesRequest;
    /**
     * Kept across refreshes; once filled, loadCountries reuses it instead of fetching again.
     */
    private Set<WorldRegionCountry> countries;
    private WorldRegionCountry userCountry;
    private Request<WorldRegionProvince[]> provincesRequest;
    private WorldRegionProvince userProvince;

    private void loadCountriesAndProvinces() {
        //load countries and provinces for use by the account screen
        loadCountries();
        // The province lookup has its own thread because it must wait on countryLoads before it
        // can start.
        new Thread(this::loadUserProvince).start();
    }

    private void loadUserProvince() {
        try {
            // Released once countries are loaded, cached or failed, and once the balance chain has
            // settled.
            countryLoads.await();
        } catch(InterruptedException interruptedException) {
            AppLog.warn("Caught InterruptedException waiting to begin province request");
            // The one province count down is still made so the update thread is not left waiting.
            pendingLoads.countDown();
            Thread.currentThread().interrupt();
            return;
        }
        // Let go by a pause: the loads start again on resume.
        if (!isResumed()) {
            return;
        }

        // The user's country and state are needed to pick a province for the adapter; without a
        // user (none stored and its fetch failed) there are none. Every early return below still
        // counts down pendingLoads.
        User currentUser = SessionManager.getUser();
        String clientCountry = currentUser == null ? null : currentUser.getCountry();
        String clientState = currentUser == null ? null : currentUser.getState();

        if (clientCountry == null || clientCountry.isEmpty() || clientState == null || clientState.isEmpty()) {
            pendingLoads.countDown();
            return;
        }

        // The stored state is compared with province codes and must be all digits: "12" passes,
        // "CA" ends the lookup.
        if (!clientState.matches("[0-9]+")) {
            pendingLoads.countDown();
            return;
        }

        if (countries != null) {
            for (WorldRegionCountry country : countries) {
                // Countries are matched by exact, case-sensitive equality with the user's country
                // name.
                if (country.getName().equals(clientCountry)) {
                    userCountry = country;
                    break;
                }
            }
        }
        if (userCountry == null) {
            AppLog.warn("Couldn't identify user's country");
            pendingLoads.countDown();
            return;
        }

        if (provincesRequest != null) {
            provincesRequest.cancel();
        }

        // The state is captured in the lambda so onProvincesLoaded can match it; each callback
        // counts down pendingLoads once.
        provincesRequest = ApiRequestManager.getInstance().getUserApiService().getProvinces(userCountry,
                (provinces) -> this.onProvincesLoaded(clientState, provinces), this::onProvincesError);
    }

    private void onProvincesLoaded(String clientState, WorldRegionProvince[] provinces) {
        // The first province whose code equals the state becomes userProvince; with no match,
        // userProvince keeps its earlier value.
        for (int i = 0; i < provinces.length; ++i) {
            if (provinces[i].getCode().equals(clientState)) {
                userProvince = provinces[i];
                break;
            }
        }
        pendingLoads.countDown();
    }

    private void onProvincesError(VolleyError error) {
        pendingLoads.countDown();
    }

    private void loadCountries() {
        if (countriesRequest != null) {
            countriesRequest.cancel();
        }

        // A cached countries set releases the province lookup at once, and is not fetched again:
        // a second count down would release it before the balance path settles.
        if (countries != null && countries.size() > 0) {
            // The cached path counts down just once, as the fetch path does.
            countryLoads.countDown();
            return;
        }

        countriesRequest = ApiRequestManager.getInstance().getUserApiService().getCountries(
                this::onCountriesLoaded, this::onCountriesError);
    }

    private void onCountriesLoaded(WorldRegionCountry[] resultCountries) {
        // Replaces any earlier set with the fetched countries.
        countries = new HashSet<>(Arrays.asList(resultCountries));
        countryLoads.countDown();
    }

    private void onCountriesError(VolleyError error) {
        // A failed fetch still releases the province lookup, which then finds no country unless an
        // earlier one was cached.
        countryLoads.countDown();
    }

    //Helper method for linking an already existing Facebook account with the user's profile.
    protected void linkFacebookAccount(String token) {
        getDialogHelper().showProgress();

        // The link request is sent only when a session token is stored.
        if (SessionManager.getToken() != null) {
            String siteId = session.getCredentials().getSiteid();
            Token clientToken = SessionManager.getToken();

            ApiRequestManager.getInstance().getUserApiService().linkThirdPartyProvider(
                    siteId, clientToken, ThirdPartyProviderSignUpModel.TypeEnum.FACEBOOK, token,
                    this::onFacebookLinked, this::onFacebookLinkError);
        }
    }

    private void onFacebookLinked(ThirdPartyProviderSignUpModel result) {
        getDialogHelper().hideProgress();

        // Success is read from the returned model, not only from the request completing without a
        // network error.
        if (result.isSuccess()) {
            getDialogHelper().showMessage(getString(R.string.profile_link_facebook_success), null);

            AnalyticsTracker.getInstance().trackEvent("(My Info) | Connected Facebook to existing account", "Error", false);

        } else {
            getDialogHelper().showError(new ErrorMessage(getString(R.string.profile_link_facebook_error)));
        }
    }

    private void onFacebookLinkError(VolleyError error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);

        AnalyticsTracker.getInstance().trackEvent("(My Info) | Connected Facebook to existing account", "Error", true);
    }

    /**
     * Receives the login started from onFacebookSyncChoice; a successful login links the new token
     * right away.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            linkFacebookAccount(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            getDialogHelper().showError(new ErrorMessage(getString(R.string.dialog_facebook_user_cancel)));
        }

        @Override
        public void onError(FacebookException exception) {
            getDialogHelper().showError(exception);
        }
    };


    @Override
    public void onConfigReceived(PaymentConfiguration paymentConfiguration) {
        // The configuration and methods are stored so a later balance fallback and instance saving
        // can use them.
        savedState.setPaymentConfiguration(paymentConfiguration);
        savedState.setPaymentMethods((ArrayList<PaymentMethod>) paymentConfiguration.getPaymentMethods());

        // The chain moves on to balances, which report to onBalancesReceived or onBalancesFailed.
        presenter.requestAccountBalances();
    }

    @Override
    public void onConfigFailed(Exception e) {
        // A configuration failure ends the balance chain and counts down each latch once.
        pendingLoads.countDown();
        countryLoads.countDown();
    }

    @Override
    public void onBalancesReceived(GetClientAccountBalancesResponse response) {
        // The balance chain releases the province lookup here, while its pendingLoads count down
        // waits for the visits load.
        countryLoads.countDown();
        // This value takes priority over the saved payment-method balance in buildAccountItems
        // unless it is 0.
        accountBalance = response.getClient().getAccountBalance();
        loadVisits();
    }

    @Override
    public void onBalancesFailed(Exception e) {
        pendingLoads.countDown();
        countryLoads.countDown();
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> holder = new HashMap<>();
        if (presenter != null)
            holder.put(presenter.getClass().getSimpleName(), presenter);
        return holder;
    }

    @Override
    public void restoreState(Map<String, Object> inState) {
        presenter = (PosCheckoutPresenter) inState.get(PosCheckoutPresenter.class.getSimpleName());
    }

    /**
     * Callbacks for syncUser whose results are dropped on purpose.
     */
    private static void ignoreVoid(Void v) {

    }

    private static void ignoreError(VolleyError v) {
    }

    /**
     * Bundle key for the balance written in onSaveInstanceState and read in onCreate.
     */
    private static final String SAVED_INSTANCE_STATE_ACCOUNT_BALANCE = ".SAVED_INSTANCE_STATE_ACCOUNT_BALANCE";
}
