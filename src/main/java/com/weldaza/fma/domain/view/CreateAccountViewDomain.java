/*
 * Runs the account-creation and profile-completion form. Each CreateAccountField constant holds
 * one form field's value, visibility and validator. Because enum constants are static, this state
 * is shared by every instance of this class. reload() resets the fields and starts several server
 * loads; each callback sets its flag and calls tryFinish(), and once all flags are set the
 * listener receives either the visible fields or a load error. createAccount() copies field values
 * onto a Client, updates the user profile, and then, if the session has a client, sends a client
 * update whose response is stored back in the session.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.data.api.requests.GetLocationsRequest;
import com.weldaza.fma.data.api.requests.UpdateClientRequest;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.model.views.createaccount.ValidateBoolean;
import com.weldaza.fma.model.views.createaccount.ValidateEmptyText;
import com.weldaza.fma.model.views.createaccount.ValidateNull;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCheckbox;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldGender;
import com.weldaza.fma.views.widgets.CreateAccountFieldLength50;
import com.weldaza.fma.views.widgets.CreateAccountFieldName;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.fma.views.widgets.CreateAccountFieldPostalCode;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.LiabilityRelease;
import com.galrelor.domain.User;
import com.galrelor.domain.UserHelper;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The listener is required: finish() calls it without a null check, though other paths guard
 * against null.
 */
public class CreateAccountViewDomain extends BaseViewDomain {
    /**
     * Each constant carries a label and hint resource, the widget class used to render it, whether
     * it starts visible, and a validator. Declaration order is the order of the list that
     * getActiveFields() returns.
     */
    public enum CreateAccountField {
        FirstName(R.string.create_account_label_first_name, R.string.create_account_label_first_name, CreateAccountFieldName.class, true),
        MiddleName(R.string.create_account_label_middle_name, R.string.create_account_label_middle_name, CreateAccountFieldName.class, false),
        LastName(R.string.create_account_label_last_name, R.string.create_account_label_last_name, CreateAccountFieldName.class, true),
        EmailOptIn(R.string.create_account_label_email_optin, R.string.create_account_label_email_optin, CreateAccountFieldCheckbox.class, true, new ValidateNull()),
        /**
         * Visibility here comes from AppConfig, which is read when the enum class is initialised.
         */
        HomeLocation(R.string.create_account_label_homelocation, R.string.create_account_label_homelocation, CreateAccountFieldSpinner.class, AppConfig.HOME_LOCATION_ENABLED),
        Gender(R.string.create_account_label_gender, R.string.create_account_label_gender, CreateAccountFieldGender.class, false),
        AddressLine1(R.string.create_account_label_address_line1, R.string.create_account_label_address_line1, CreateAccountFieldText.class,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        City(R.string.create_account_label_city, R.string.create_account_label_city, CreateAccountFieldText.class,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        State(R.string.create_account_label_state, R.string.create_account_label_state, CreateAccountFieldProvinceSpinner.class,   false),
        Country(R.string.create_account_label_country, 0, CreateAccountFieldCountry.class,  true),
        PostalCode(R.string.create_account_label_postal_code, R.string.create_account_label_postal_code, CreateAccountFieldPostalCode.class, false),
        MobilePhone(R.string.create_account_label_mobile_phone, R.string.create_account_label_mobile_phone, CreateAccountFieldPhoneNumber.class, false),
        HomePhone(R.string.create_account_label_home_phone, R.string.create_account_label_home_phone, CreateAccountFieldPhoneNumber.class, false),
        WorkPhone(R.string.create_account_label_work_phone, R.string.create_account_label_work_phone, CreateAccountFieldPhoneNumber.class, false),
        BirthDate(R.string.create_account_label_birth_date, R.string.create_account_label_birth_date, CreateAccountFieldDate.class,  false, new ValidateBirthDate()),
        ReferredBy(R.string.create_account_label_referred_by, R.string.create_account_label_referred_by, CreateAccountFieldSpinner.class, false),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_info_name, R.string.create_account_label_emergency_contact_info_name, CreateAccountFieldLength50.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_info_relationship, R.string.create_account_label_emergency_contact_info_relationship, CreateAccountFieldLength50.class,   false),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_info_phone, R.string.create_account_label_emergency_contact_info_phone, CreateAccountFieldPhoneNumber.class, false),
        LiabilityRelease(R.string.create_account_label_liability_release, R.string.create_account_label_liability_release, CreateAccountFieldAgreeText.class, false, new ValidateBoolean());

        /**
         * Holds the field's current value and parameter name. Reads and writes elsewhere go
         * through this object.
         */
        private CreateAccountFieldInfo info;
        private boolean visible;
        /**
         * The default visibility, which resetFields() restores after server responses have
         * revealed extra fields.
         */
        private boolean initiallyVisible;
        private boolean preset;
        private Class<? extends CreateAccountFieldView<?>> viewClass;
        private ValidateField<CreateAccountFieldInfo> validator;
        private int labelResId;
        /**
         * A value of -1 means no input type was given; createView() applies it only when it is
         * zero or greater.
         */
        private int inputType = -1;

        /**
         * Sets the parameter name to the constant's own name, e.g. "FirstName", which
         * submitAccount() uses as the request map key. The default validator is ValidateEmptyText;
         * the five-argument constructor replaces it.
         */
        private CreateAccountField(int labelResId, int hintResId, Class<? extends CreateAccountFieldView<?>> viewClass, boolean visible) {
            this.visible = visible;
            this.initiallyVisible = visible;
            this.viewClass = viewClass;
            this.info = new CreateAccountFieldInfo();
            info.setHint(hintResId);
            info.setLabel(labelResId);
            info.setParameterName(this.name());
            this.validator = new ValidateEmptyText();
            this.labelResId = labelResId;
        }

        /**
         * Takes only text-widget classes, so the input type always has a CreateAccountFieldText to
         * apply to.
         */
        private CreateAccountField(int labelResId, int hintResId, Class<? extends CreateAccountFieldText> viewClass, int inputType,
                                   boolean visible) {
            this(labelResId, hintResId, viewClass, visible);
            this.inputType = inputType;
        }

        private CreateAccountField(int labelResId, int hintResId, Class<? extends CreateAccountFieldView<?>> viewClass, boolean visible, ValidateField<CreateAccountFieldInfo> validator) {
            this(labelResId, hintResId, viewClass, visible);
            this.validator = validator;
        }

        /**
         * Builds the widget by reflection through its public (Context) constructor. If that fails,
         * the stack trace is printed and null is returned. The value is read before the view
         * exists and pushed in after setInfo(), so the widget shows the stored value. The view is
         * tagged with this constant so callers can map it back to its field.
         */
        public View createView(Context context) {
            CreateAccountFieldView view = null;
            String value = info.getValue();
            if (viewClass != null) {
                try {
                    view = viewClass.getConstructor(Context.class).newInstance(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (view != null) {
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setInfo(info);
                if (view instanceof CreateAccountFieldText && inputType >= 0) {
                    ((CreateAccountFieldText) view).setInputType(inputType);
                }
                view.setTag(this);
                view.setWidgetValue(value);
            }
            return view;
        }

        public CreateAccountFieldInfo getInfo() {
            return info;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isPreset() {
            return preset;
        }

        /**
         * Delegates to the field's validator, applied to the shared info object.
         */
        public boolean isValid() {
            return validator.validate(info);
        }

        public boolean isInitiallyVisible() {
            return initiallyVisible;
        }

        public int getLabelRes() {
            return labelResId;
        }
    }

    /**
     * Set when the required-fields response lists "State"; applyFieldsToClient() reads it.
     * resetFields() does not clear it.
     */
    private boolean stateRequired = false;

    private com.weldaza.fma.session.AppSession appSession;

    /**
     * Only the locations request, the update request and the account request are kept as fields;
     * cancelRequests() can cancel only these.
     */
    private GetLocationsRequest locationsRequest;

    /**
     * Together with the four flags below, this gates isReady(). Each flag is set by its load
     * callback or marked done when that load does not apply.
     */
    private boolean referralTypesLoaded = false;

    private boolean requiredFieldsLoaded = false;

    private boolean liabilityLoaded = false;

    private boolean countriesLoaded = false;

    private boolean locationsLoaded = false;

    /**
     * Cleared and refilled in place, so the list returned by getReferralTypes() reflects later
     * loads.
     */
    private List<String> referralTypes = new ArrayList<String>();

    /**
     * Filled in place by onLocationsLoaded() and cleared on error; getLocations() returns this
     * same list.
     */
    private List<Location> locations = new ArrayList<Location>();

    /**
     * Stays null until the liability load succeeds; finish() treats null as a load failure.
     */
    private LiabilityRelease liabilityRelease;

    private CreateAccountListener listener;

    private WorldRegionListener regionListener;

    private UpdateClientRequest updateRequest;

    private Request<Void> accountRequest;

    /**
     * Receives country and province results; every callback here checks that this listener is set.
     */
    public interface WorldRegionListener {
        void onCountriesLoaded(WorldRegionCountry[] countryArray, int defaultIndex);
        void onCountriesError(Exception error);
        void onProvincesLoaded(WorldRegionProvince[] provinceArray);
        void onProvincesError(Exception error);
        void onCountrySelected(WorldRegionCountry country);
    }

    /**
     * onMissingFields is called with the visible fields once loading completes; onLoadError covers
     * any failed load; the submit callbacks cover createAccount().
     */
    public interface CreateAccountListener {
        void onMissingFields(List<CreateAccountField> fields);
        void onSubmitted(AddOrUpdateClientResponse result);
        void onSubmitError(Exception error);
        void onLoadError(Exception error);
    }

    /**
     * Resets the shared enum state at once, so values left by an earlier instance are cleared.
     */
    public CreateAccountViewDomain(com.weldaza.fma.session.AppSession appSession, CreateAccountListener listener) {
        this.appSession = appSession;
        this.listener = listener;
        resetFields();
    }

    @Override
    public void cancelRequests() {
        if (locationsRequest != null) {
            locationsRequest.cancel();
            locationsRequest = null;
        }
        if (updateRequest != null) {
            updateRequest.cancel();
            updateRequest = null;
        }

        if (accountRequest != null) {
            accountRequest.cancel();
            accountRequest = null;
        }
    }

    /**
     * Sets countriesLoaded to true so that countries gate readiness only when loadCountries() is
     * called. EmailOptIn starts as "false" rather than empty, giving its checkbox a boolean
     * string.
     */
    private void resetFields() {
        referralTypesLoaded = false;
        countriesLoaded = true;
        locationsLoaded = false;
        liabilityLoaded = false;
        requiredFieldsLoaded = false;
        for (CreateAccountField field : CreateAccountField.values()) {
            if (CreateAccountField.EmailOptIn.equals(field))
            {
                field.getInfo().setValue("false");
            }
            else
            {
                field.getInfo().setValue("");
            }

            field.setVisible(field.isInitiallyVisible());
        }
    }

    /**
     * Uses an empty Client when the session has none, merges in the session user through
     * ClientHelper, then fills the empty fields.
     */
    public void refreshFromClient() {
        Client client = appSession.getClient();
        if (client == null) {
            client = new Client();
        }
        ClientHelper.updateClient(client, SessionManager.getUser());
        populateFields(client);
    }

    /**
     * Only fields whose value is empty or "false" are overwritten, so entries the user has typed
     * survive a refresh. For example, FirstName "Ann" is kept, while an untouched EmailOptIn of
     * "false" becomes the client's "True" lower-cased to "true". Client getters that return null
     * can leave a field's value null.
     */
    public void populateFields(Client client) {
        if (client != null) {
            for (CreateAccountField field : CreateAccountField.values()) {
                if (TextUtils.isEmpty(field.getInfo().getValue()) || field.getInfo().getValue().equals("false")) {
                    switch (field) {
                        case EmailOptIn:
                        {
                            if (client.getEmailOptIn() != null) {
                                // Lower-cased so the value matches what the checkbox widget holds.
                                String emailOptIn = client.getEmailOptIn().toLowerCase();
                                field.getInfo().setValue(emailOptIn);
                            }
                            break;
                        }
                        case FirstName:
                            field.getInfo().setValue(client.getFirstName());
                            break;
                        case MiddleName:
                            field.getInfo().setValue(client.getMiddleName());
                            break;
                        case LastName:
                            field.getInfo().setValue(client.getLastName());
                            break;
                        case Gender:

                            if (client.getGender() != null) {
                                field.getInfo().setValue(client.getGender().toLowerCase());
                            }
                            break;
                        case AddressLine1:
                            field.getInfo().setValue(client.getAddressLine1());
                            break;
                        case Country:
                            field.getInfo().setValue(client.getCountry());
                            break;
                        case City:
                            field.getInfo().setValue(client.getCity());
                            break;
                        case State:
                            field.getInfo().setValue(client.getState());
                            break;
                        case PostalCode:
                            field.getInfo().setValue(client.getPostalCode());
                            break;
                        case MobilePhone:
                            field.getInfo().setValue(client.getMobilePhone());
                            break;
                        case HomePhone:
                            field.getInfo().setValue(client.getHomePhone());
                            break;
                        case WorkPhone:
                            field.getInfo().setValue(client.getWorkPhone());
                            break;
                        case BirthDate:

                            if (client.getBirthDate() != null) {
                                // Uses the same "yyyy-MM-dd" US pattern that applyFieldsToClient()
                                // parses, so a date survives a round trip, e.g. 1990-04-07.
                                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(client.getBirthDate());
                                field.getInfo().setValue(date);
                            }
                            break;
                        case ReferredBy:
                            field.getInfo().setValue(client.getReferredBy());
                            break;
                        case EmergencyContactInfoName:
                            field.getInfo().setValue(client.getEmergencyContactInfoName());
                            break;
                        case EmergencyContactInfoRelationship:
                            field.getInfo().setValue(client.getEmergencyContactInfoRelationship());
                            break;
                        case EmergencyContactInfoPhone:
                            field.getInfo().setValue(client.getEmergencyContactInfoPhone());
                            break;
                        case HomeLocation:
                            Location location = client.getHomeLocation();
                            // With no home location or no id, the value becomes null rather than
                            // empty.
                            Integer id = location != null ? client.getHomeLocation().getId() : null;
                            field.getInfo().setValue(id != null ? String.valueOf(id) : null);
                            break;
                        case LiabilityRelease:
                            // An absent flag becomes "false", which keeps the field eligible for
                            // the next populateFields() pass.
                            field.getInfo().setValue(client.getLiabilityRelease() != null ? client.getLiabilityRelease().toString() : "false");
                            break;
                    }
                }
            }
        }
    }


    /**
     * Copies only non-empty values onto the given client and returns the same instance. Empty
     * fields leave the client's existing value untouched. A null client gives null.
     */
    public Client applyFieldsToClient(Client client) {
        if (client == null) {
            return null;
        }

        for (CreateAccountField field : CreateAccountField.values()) {
            // A required State with no value is sent as an empty string instead of being left out.
            // The check below then skips the field, because its value is null or empty.
            if(stateRequired && field.equals(CreateAccountField.State) && StringUtils.isEmpty(field.getInfo().getValue())) {
                client.setState("");
            }
            if (field.getInfo().getValue() != null && !"".equals(field.getInfo().getValue())) {
                switch (field) {
                    case EmailOptIn:
                        client.setEmailOptIn(field.getInfo().getValue());
                        break;
                    case FirstName:
                        client.setFirstName(field.getInfo().getValue());
                        break;
                    case MiddleName:
                        client.setMiddleName(field.getInfo().getValue());
                        break;
                    case LastName:
                        client.setLastName(field.getInfo().getValue());
                        break;
                    case Gender:
                        client.setGender(field.getInfo().getValue());
                        break;
                    case AddressLine1:
                        client.setAddressLine1(field.getInfo().getValue());
                        break;
                    case Country:
                        client.setCountry(field.getInfo().getValue());
                        break;
                    case City:
                        client.setCity(field.getInfo().getValue());
                        break;
                    case State:
                        client.setState(field.getInfo().getValue());
                        break;
                    case PostalCode:
                        client.setPostalCode(field.getInfo().getValue());
                        break;
                    case MobilePhone:
                        client.setMobilePhone(field.getInfo().getValue());
                        break;
                    case HomePhone:
                        client.setHomePhone(field.getInfo().getValue());
                        break;
                    case WorkPhone:
                        client.setWorkPhone(field.getInfo().getValue());
                        break;
                    case BirthDate:
                        try {
                            // If parsing fails, only a log line is written and the client's birth
                            // date stays as it was.
                            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(field.getInfo().getValue());
                            client.setBirthDate(date);
                        } catch (ParseException e) {
                            app.logging.AppLog.error("Failed to parse birthdate");
                        }
                        break;
                    case ReferredBy:
                        client.setReferredBy(field.getInfo().getValue());
                        break;
                    case EmergencyContactInfoName:
                        client.setEmergencyContactInfoName(field.getInfo().getValue());
                        break;
                    case EmergencyContactInfoRelationship:
                        client.setEmergencyContactInfoRelationship(field.getInfo().getValue());
                        break;
                    case EmergencyContactInfoPhone:
                        client.setEmergencyContactInfoPhone(field.getInfo().getValue());
                        break;
                    case HomeLocation:
                        Location location = new Location();
                        // Integer.valueOf throws NumberFormatException for a non-numeric value,
                        // and that is not caught here. The Location carries only the id.
                        location.setId(Integer.valueOf(field.getInfo().getValue()));
                        client.setHomeLocation(location);
                        break;
                    case LiabilityRelease:
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text gives false.
                        client.setLiabilityRelease(Boolean.valueOf(field.getInfo().getValue()));
                        break;
                }
            }
        }
        return client;
    }

    /**
     * The four loads run at the same time and may complete in any order. Whichever callback sets
     * the last flag triggers finish(), and any failure reports through fail().
     */
    public void reload() {
        resetFields();
        loadLocations();
        loadReferralTypes();
        loadLiabilityRelease();
        loadRequiredFields();
    }

    private void loadLocations() {
        // With home locations disabled, the flag is marked done at once; the tryFinish() call does
        // nothing until the other loads are done.
        if (AppConfig.HOME_LOCATION_ENABLED) {
            locationsLoaded = false;
            // A request still in flight from an earlier reload is cancelled before the field is
            // replaced.
            if (locationsRequest != null) {
                locationsRequest.cancel();
            }
            locationsRequest = new GetLocationsRequest(
                    error -> onLocationsError(error),
                    response -> onLocationsLoaded(response));
            locationsRequest.execute();
        } else {
            locationsLoaded = true;
            tryFinish();
        }
    }

    /**
     * fail() cancels the tracked requests and reports the load error, so the form never reaches
     * finish().
     */
    private void onLocationsError(com.android.volley.VolleyError error) {
        locations.clear();
        fail(error);
    }

    private void onLocationsLoaded(GetLocationsResponse response) {
        locations.clear();
        locations.addAll(response.getLocations());
        // The guard stops a later response from calling tryFinish() again once the flag is already
        // set.
        if (!locationsLoaded) {
            locationsLoaded = true;
            tryFinish();
        }
    }

    /**
     * Called from reload() and again from onRequiredFieldsLoaded() when ReferredBy is required, so
     * responses may arrive twice; each one replaces the list.
     */
    private void loadReferralTypes() {
        String clientId = appSession.getClientId();
        ClientDataService.getInstance().getClientReferralTypes(clientId,
                response -> CreateAccountViewDomain.this.onReferralTypesLoaded(response),
                error -> CreateAccountViewDomain.this.onReferralTypesError(error)
        );
    }

    private void onReferralTypesLoaded(GetClientReferralTypesResponse response) {
        referralTypes.clear();
        referralTypes.addAll(response.getClientReferralTypes());
        // Only the first response in a reload sets the flag and calls tryFinish(); a second one
        // just refreshes the list.
        if (!referralTypesLoaded) {
            referralTypesLoaded = true;
            tryFinish();
        }
    }

    private void onReferralTypesError(com.android.volley.VolleyError error) {
        referralTypes.clear();
        fail(error);
    }

    private void loadLiabilityRelease() {
        String clientId = appSession.getClientId();
        ClientDataService.getInstance().getLiabilityRelease(clientId,
                response -> CreateAccountViewDomain.this.onLiabilityReleaseLoaded(response),
                error -> CreateAccountViewDomain.this.onLiabilityReleaseError(error));
    }

    /**
     * A release requiring consumer-mode consent reveals the LiabilityRelease field, and a release
     * without it leaves the field's visibility unchanged. Because this runs before the flag is
     * set, the revealed field is included when finish() builds its list.
     */
    private void onLiabilityReleaseLoaded(LiabilityRelease liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
        if (this.liabilityRelease.isRequireInConsumerMode()) {
            CreateAccountField.LiabilityRelease.setVisible(true);
        }
        liabilityLoaded = true;
        tryFinish();
    }

    private void onLiabilityReleaseError(com.android.volley.VolleyError error) {
        liabilityRelease = null;
        fail(error);
    }

    private void loadRequiredFields() {
        String clientId = appSession.getClientId();
        ClientDataService.getInstance().getRequiredClientFields(clientId,
                response -> CreateAccountViewDomain.this.onRequiredFieldsLoaded(response),
                error -> CreateAccountViewDomain.this.fail(error));
    }

    /**
     * Maps server field names onto form fields and only ever reveals them; unknown names are
     * ignored. "EmergContact" reveals all three emergency-contact fields and "IsMale" reveals
     * Gender.
     */
    private void onRequiredFieldsLoaded(GetRequiredClientFieldsResponse response) {
        boolean hasReferredBy = false;
        for (String field : response.getRequiredClientFields()) {
            if ("AddressLine1".equals(field)) {
                CreateAccountField.AddressLine1.setVisible(true);
            } else if("State".equals(field)) {
                stateRequired = true;
                CreateAccountField.State.setVisible(true);
            } else if("City".equals(field)) {
                CreateAccountField.City.setVisible(true);
            } else if("PostalCode".equals(field)) {
                CreateAccountField.PostalCode.setVisible(true);
            } else if("HomePhone".equals(field)) {
                CreateAccountField.HomePhone.setVisible(true);
            } else if("MiddleName".equals(field)) {
                CreateAccountField.MiddleName.setVisible(true);
            } else if("BirthDate".equals(field)) {
                CreateAccountField.BirthDate.setVisible(true);
            } else if("MobilePhone".equals(field)) {
                CreateAccountField.MobilePhone.setVisible(true);
            } else if("WorkPhone".equals(field)) {
                CreateAccountField.WorkPhone.setVisible(true);
            } else if("EmergContact".equals(field)) {
                CreateAccountField.EmergencyContactInfoName.setVisible(true);
                CreateAccountField.EmergencyContactInfoPhone.setVisible(true);
                CreateAccountField.EmergencyContactInfoRelationship.setVisible(true);
            } else if ("IsMale".equals(field)) {
                CreateAccountField.Gender.setVisible(true);
            } else if("ReferredBy".equals(field)) {
                CreateAccountField.ReferredBy.setVisible(true);
                // Starts another referral-type load, so the types are present for the ReferredBy
                // spinner.
                loadReferralTypes();
                hasReferredBy = true;
            }
        }

        // When ReferredBy is not required, referral types stop gating readiness. For example, a
        // response of ["City"] sets this flag, so finish() does not wait for the referral-type
        // load.
        if (!hasReferredBy)
        {
            referralTypesLoaded = true;
        }

        requiredFieldsLoaded = true;
        tryFinish();
    }

    /**
     * Cancels the tracked requests first. A null error is replaced by a generic network-error
     * message, so the listener always receives an exception. With no listener, nothing is
     * reported.
     */
    private void fail(Exception error) {
        cancelRequests();
        if (listener != null) {
            if (error == null) {
                error = new Exception(Application.getInstance().getString(R.string.network_operation_error));
            }
            listener.onLoadError(error);
        }
    }

    // Every asynchronous load has to finish before the field list is reported
    private synchronized boolean isReady() {
        return referralTypesLoaded && requiredFieldsLoaded &&
                liabilityLoaded && countriesLoaded && locationsLoaded;
    }

    /**
     * Synchronized together with isReady(), so the flag check and finish() run under the same
     * lock.
     */
    private synchronized void tryFinish() {
        if (isReady()) {
            finish();
        }
    }

    private void finish() {
        // A visible ReferredBy with no referral types, or a missing liability release, counts as a
        // load failure. For example, a required ReferredBy whose load returned an empty list
        // reports the generic error instead of the field list.
        if ((CreateAccountField.ReferredBy.isVisible() && referralTypes.isEmpty()) || liabilityRelease == null) {
            fail(null);
        } else {
            listener.onMissingFields(getActiveFields());
        }
    }

    /**
     * Builds a new list on each call, in enum declaration order, from the current visibility
     * flags.
     */
    private List<CreateAccountField> getActiveFields() {
        List<CreateAccountField> active = new ArrayList<CreateAccountField>();
        for (CreateAccountField field : CreateAccountField.values()) {
            if (field.isVisible()) {
                active.add(field);
            }
        }
        return active;
    }

    public LiabilityRelease getLiabilityRelease() {
        return liabilityRelease;
    }

    public List<String> getReferralTypes() {
        return referralTypes;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setWorldRegionListener(WorldRegionListener regionListener) {
        this.regionListener = regionListener;
    }

    /**
     * Clearing the flag makes finish() wait for countries when this runs alongside a reload.
     */
    public void loadCountries() {
        countriesLoaded = false;

        ClientDataService.getInstance().getCountries(
                countries -> onCountriesLoaded(countries),
                error -> onCountriesError(error));
    }

    /**
     * Picks which country the listener should preselect. The location's country code is preferred,
     * then the studio's, then the device locale. For example, with codes [US, CA] and "CA", the
     * index is 1. A code that does not match, or missing location settings, gives 0.
     */
    private void onCountriesLoaded(List<WorldRegionCountry> countries) {
        int defaultIndex = 0;
        String locationCountry;
        String studioCountry;
        LocationMBOSettings mboSettings = appSession.getLocationSettings();

        if (mboSettings != null) {
            locationCountry = appSession.getLocationSettings().getLocationCountryCode();
            studioCountry = appSession.getLocationSettings().getStudioCountryCode();

            if (locationCountry == null || locationCountry.isEmpty()) {
                if (studioCountry == null || studioCountry.isEmpty()) {
                    locationCountry = Locale.getDefault().getCountry();
                } else {
                    locationCountry = studioCountry;
                }
            }

            defaultIndex = 0;
            // The locale's country can be empty, which skips the search and keeps index 0.
            if (!locationCountry.isEmpty()) {
                boolean match = false;
                for (WorldRegionCountry country : countries) {
                    if (locationCountry.equals(country.getCode())) {
                        match = true;
                        break;
                    }
                    // Incremented only after a mismatch, so after a match break the index points
                    // at the matching country.
                    defaultIndex++;
                }
                if (!match) {
                    defaultIndex = 0;
                }
            }
        }

        WorldRegionCountry[] array = new WorldRegionCountry[countries.size()];
        if (regionListener != null) {
            regionListener.onCountriesLoaded(countries.toArray(array), defaultIndex);
        }
        // Set even when no region listener is registered, so readiness does not depend on the
        // listener.
        countriesLoaded = true;
        tryFinish();
    }

    private void onCountriesError(VolleyError error) {
        if (regionListener != null) {
            regionListener.onCountriesError(error);
        }
    }

    /**
     * Results are passed straight to the region listener; provinces do not affect the readiness
     * flags.
     */
    public void loadProvinces(WorldRegionCountry country) {
        ClientDataService.getInstance().getProvinces(country,
                provinces -> onProvincesLoaded(provinces),
                error -> onProvincesError(error));
    }

    private void onProvincesLoaded(List<WorldRegionProvince> provinces) {
        if (regionListener != null) {
            WorldRegionProvince[] array = new WorldRegionProvince[provinces.size()];
            regionListener.onProvincesLoaded(provinces.toArray(array));
        }
    }

    private void onProvincesError(VolleyError error) {
        if (regionListener != null) {
            regionListener.onProvincesError(error);
        }
    }

    /**
     * Uses &= instead of returning early, so every visible field's validator runs even after one
     * has failed. Hidden fields are not checked.
     */
    public boolean allFieldsValid() {
        List<CreateAccountField> fields = getActiveFields();
        boolean valid = true;
        for (CreateAccountField field : fields) {
            valid &= field.isValid();
        }
        return valid;
    }

    /**
     * Sends every visible field as a parameter-name-to-value map, including empty values. A new
     * account is sent with a null id; otherwise the current session client's id is used.
     */
    private void submitAccount(boolean newAccount) {
        // A pending update is cancelled so that only the latest submit reports back.
        if (updateRequest != null) {
            updateRequest.cancel();
        }

        Map<String, String> fields = new HashMap<>();
        for (CreateAccountField field : getActiveFields()) {
            CreateAccountFieldInfo info = field.getInfo();
            fields.put(info.getParameterName(), info.getValue());
        }
        Client client = new Client();
        // With newAccount false, the session must hold a client; onAccountCreated() checks
        // hasClient() before calling this.
        client.setId(newAccount ? null : appSession.getClient().getId());
        updateRequest = new UpdateClientRequest(client, fields,
                error -> CreateAccountViewDomain.this.onSubmitError(error),
                response -> CreateAccountViewDomain.this.onSubmitResponse(response));
        updateRequest.execute();
    }

    private void onSubmitError(VolleyError error) {
        updateRequest = null;
        if (listener != null) {
            listener.onSubmitError(error);
        }
    }

    /**
     * The returned client is stored in the session only when the response reports success, but the
     * listener is told about either outcome.
     */
    private void onSubmitResponse(AddOrUpdateClientResponse response) {
        Client client = response.getClient();
        if (response.isSuccess()) {
            appSession.setClient(client);
        }
        updateRequest = null;
        if (listener != null) {
            listener.onSubmitted(response);
        }
    }

    /**
     * When the session has a client, the field values are written onto that same object. The
     * user's country code is replaced by the matching country name, matching case-insensitively,
     * e.g. "us" against code "US". A code with no match is sent as it is.
     */
    public void createAccount(WorldRegionCountry[] countryList) {
        if (accountRequest != null) {
            accountRequest.cancel();
        }

        Client client = appSession.getClient();
        if (client == null) {
            client = new Client();
        }
        applyFieldsToClient(client);

        final User user = UserHelper.userFromClient(client, SessionManager.getUser());
        if (!StringUtils.isEmpty(user.getCountry())) {
            for (WorldRegionCountry country : countryList) {
                if (user.getCountry().equalsIgnoreCase(country.getCode())) {
                    user.setCountry(country.getName());
                    break;
                }
            }

        }

        // The profile update comes first, and onAccountCreated() then decides whether a client
        // update follows.
        accountRequest = ApiRequestManager.getInstance().getUserApiService().updateProfile(user,
                result -> onAccountCreated(user, result),
                error -> onCreateAccountError(error));
    }

    /**
     * The updated user is stored before anything else. With a session client, the flow continues
     * to a client update whose response reaches the listener. Without one, a response with status
     * "Success" is built here and passed on.
     */
    private void onAccountCreated(User user, Void result) {
        SessionManager.setUser(user);
        if (appSession.hasClient()) {
            submitAccount(false);
        } else if (listener != null) {
            AddOrUpdateClientResponse clientResponse = new AddOrUpdateClientResponse();
            clientResponse.setStatus("Success");
            listener.onSubmitted(clientResponse);
        }
    }

    private void onCreateAccountError(VolleyError error) {
        if (listener != null) {
            listener.onSubmitError(error);
        }
    }

    /**
     * Fills only the empty fields from the session client and user, then checks the visible
     * fields.
     */
    public boolean refreshAndValidate() {
        refreshFromClient();
        return allFieldsValid();
    }

    /**
     * True when the user is not logged in, the profile is incomplete, or billing information is
     * required.
     */
    public boolean needsAdditionalInfo() {
        return !appSession.isLoggedIn() || appSession.isProfileIncomplete() || appSession.isBillingInfoRequired();
    }
}
