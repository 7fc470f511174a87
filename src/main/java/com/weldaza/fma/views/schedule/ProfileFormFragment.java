package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.hardcorepilates.R;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's profile form: the fields the studio requires (CreateAccountViewDomain works them
 * out and builds their widgets), filled from the session's client, checked, and saved to the
 * account and the client record. For an existing client it has its own Save button and, once
 * saved, goes back to the screen below it on the main screen (ActivityNavigator.requiredFieldsScreen),
 * or else calls the activity's finishActivity(FORM_COMPLETED). Inside the create-account form
 * (newInstance(false)) that form drives it: it validates, and save() reports to it through
 * OnProfileSavedListener.
 */
public class ProfileFormFragment extends BaseFragment implements CreateAccountViewDomain.CreateAccountListener,
        CreateAccountViewDomain.WorldRegionListener {

    /**
     * The request code the hosting activity's finishActivity hears when the form was saved.
     */
    public static final int FORM_COMPLETED = 45232;

    private static final String ARG_EXISTING_CLIENT = "ProfileFormFragment.ARG_EXISTING_CLIENT";

    /**
     * The parent fragment of a form inside another form hears that the profile was saved.
     */
    public interface OnProfileSavedListener {
        void onProfileSaved();
    }

    private CreateAccountViewDomain domain;
    private boolean existingClient;
    private LinearLayout fieldsLayout;
    private final List<CreateAccountFieldView<?>> fieldViews = new ArrayList<>();
    private WorldRegionCountry[] countries;
    private int defaultCountryIndex;

    /**
     * @param existingClient true to edit the signed-in client's profile, with a Save button;
     *                       false for the profile part of a new account
     */
    public static ProfileFormFragment newInstance(boolean existingClient) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_EXISTING_CLIENT, existingClient);
        ProfileFormFragment fragment = new ProfileFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        existingClient = getArguments() != null && getArguments().getBoolean(ARG_EXISTING_CLIENT);
        domain = new CreateAccountViewDomain(getApp().getSession(), this);
        domain.setWorldRegionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_form, container, false);
        fieldsLayout = (LinearLayout) view.findViewById(R.id.profile_fields);
        Button saveButton = (Button) view.findViewById(R.id.save_profile);
        ButtonStyler.applyColor(saveButton, ContextCompat.getColor(getContext(), R.color.successAction));
        saveButton.setVisibility(existingClient ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(button -> save());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialogHelper().showProgress();
        domain.reload();
        domain.loadCountries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        domain.cancelRequests();
        domain.setWorldRegionListener(null);
    }

    /**
     * Checks every field shown, marking the invalid ones.
     *
     * @return true when all are valid
     */
    public boolean validate() {
        boolean valid = domain.allFieldsValid();
        for (CreateAccountFieldView<?> view : fieldViews) {
            view.showError(!((CreateAccountField) view.getTag()).isValid());
        }
        return valid;
    }

    /**
     * Validates and, when all fields are valid, saves them.
     */
    public void save() {
        if (validate()) {
            getDialogHelper().showProgress();
            domain.createAccount(countries != null ? countries : new WorldRegionCountry[0]);
        }
    }

    @Override
    public void onMissingFields(List<CreateAccountField> fields) {
        getDialogHelper().hideProgress();
        domain.refreshFromClient();
        fieldsLayout.removeAllViews();
        fieldViews.clear();
        for (CreateAccountField field : fields) {
            CreateAccountFieldView<?> view = (CreateAccountFieldView<?>) field.createView(getContext());
            if (view == null) {
                continue;
            }
            if (field == CreateAccountField.ReferredBy) {
                ((CreateAccountFieldSpinner) view).setItems(domain.getReferralTypes(), domain.getReferralTypes());
            } else if (field == CreateAccountField.HomeLocation) {
                List<String> names = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                for (Location location : domain.getLocations()) {
                    names.add(location.getName());
                    ids.add(String.valueOf(location.getId()));
                }
                ((CreateAccountFieldSpinner) view).setItems(names, ids);
            } else if (field == CreateAccountField.LiabilityRelease && domain.getLiabilityRelease() != null) {
                ((CreateAccountFieldAgreeText) view).setAgreementText(domain.getLiabilityRelease().getText());
                CheckBox agree = ((CreateAccountFieldAgreeText) view).getInput();
                // An existing client agrees by signing the waiver; onActivityResult unticks the box unless it was sent.
                agree.setOnClickListener(box -> {
                    if (existingClient && agree.isChecked()) {
                        ActivityNavigator.startLiabilitySignature(this, getApp().getSession().getSelectedSite().getSiteId(),
                                domain.getLiabilityRelease());
                    }
                });
            } else if (field == CreateAccountField.Country) {
                CreateAccountFieldCountry countryView = (CreateAccountFieldCountry) view;
                countryView.setOnCountrySelectedListener(this::onCountrySelected);
                if (countries != null) {
                    countryView.setCountries(countries, defaultCountryIndex);
                }
            }
            fieldsLayout.addView(view);
            fieldViews.add(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CreateAccountFieldView<?> agreeView = findFieldView(CreateAccountField.LiabilityRelease);
        if (requestCode == ActivityNavigator.REQUEST_LIABILITY_SIGNATURE && resultCode != Activity.RESULT_OK && agreeView != null) {
            agreeView.setWidgetValue("false");
        }
    }

    @Override
    public void onSubmitted(AddOrUpdateClientResponse result) {
        getDialogHelper().hideProgress();
        if (!result.isSuccess()) {
            getDialogHelper().showError(new ErrorMessage(getString(R.string.profile_save_failed)));
        } else if (getParentFragment() instanceof OnProfileSavedListener) {
            ((OnProfileSavedListener) getParentFragment()).onProfileSaved();
        } else if (getActivity() instanceof MainNavigationActivity) {
            // Opened over a booking screen, which the saved profile lets go on.
            ((MainNavigationActivity) getActivity()).goBack();
        } else if (getActivity() != null) {
            getActivity().finishActivity(FORM_COMPLETED);
        }
    }

    @Override
    public void onSubmitError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onLoadError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onCountriesLoaded(WorldRegionCountry[] countryArray, int defaultIndex) {
        countries = countryArray;
        defaultCountryIndex = defaultIndex;
        CreateAccountFieldView<?> countryView = findFieldView(CreateAccountField.Country);
        if (countryView != null) {
            ((CreateAccountFieldCountry) countryView).setCountries(countryArray, defaultIndex);
        }
    }

    @Override
    public void onCountriesError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onProvincesLoaded(WorldRegionProvince[] provinceArray) {
        CreateAccountFieldView<?> stateView = findFieldView(CreateAccountField.State);
        if (stateView != null) {
            ((CreateAccountFieldProvinceSpinner) stateView).setProvinces(provinceArray);
        }
    }

    @Override
    public void onProvincesError(Exception error) {
        getDialogHelper().showError(error);
    }

    /**
     * The user chose a country: its states or provinces are loaded for the State field.
     */
    @Override
    public void onCountrySelected(WorldRegionCountry country) {
        domain.loadProvinces(country);
    }

    private CreateAccountFieldView<?> findFieldView(CreateAccountField field) {
        for (CreateAccountFieldView<?> view : fieldViews) {
            if (view.getTag() == field) {
                return view;
            }
        }
        return null;
    }
}
