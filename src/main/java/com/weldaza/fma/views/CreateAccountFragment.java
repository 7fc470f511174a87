package com.weldaza.fma.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldaza.fma.domain.view.CreateAccountPresenter;
import com.weldaza.fma.domain.view.CreateAccountPresenter.CreateAccountStep;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.schedule.BaseFragment;
import com.weldaza.fma.views.schedule.ProfileFormFragment;
import com.weldaza.hardcorepilates.R;
import com.galrelor.domain.WorldRegionCountry;

/**
 * The create-account form, in two steps driven by CreateAccountPresenter. First the e-mail
 * address: it must look like one and be free (an address in use asks to sign in instead). Then a
 * password and the profile the studio requires (a ProfileFormFragment inside this form); the
 * account is created, the user signed in, the profile saved, and the activity finishes with
 * RESULT_OK.
 */
public class CreateAccountFragment extends BaseFragment implements CreateAccountPresenter.CreateAccountListener,
        ProfileFormFragment.OnProfileSavedListener {

    private static final String PROFILE_FORM_TAG = "CreateAccountFragment.PROFILE_FORM";

    private CreateAccountPresenter presenter;
    private TextInputLayout emailLayout;
    private EditText emailField;
    private Button nextButton;
    private View detailsView;
    private TextInputLayout passwordLayout;
    private EditText passwordField;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CreateAccountPresenter(this);
        presenter.setStep(CreateAccountStep.EMAIL_CHECK);
        presenter.restoreInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);
        emailLayout = (TextInputLayout) view.findViewById(R.id.create_account_email_layout);
        emailField = (EditText) view.findViewById(R.id.create_account_email);
        nextButton = (Button) view.findViewById(R.id.create_account_next);
        detailsView = view.findViewById(R.id.create_account_details);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.create_account_password_layout);
        passwordField = (EditText) view.findViewById(R.id.create_account_password);
        Button submitButton = (Button) view.findViewById(R.id.create_account_submit);

        ButtonStyler.applyColor(nextButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ButtonStyler.applyColor(submitButton, ContextCompat.getColor(getContext(), R.color.successAction));
        nextButton.setOnClickListener(button -> checkEmail());
        submitButton.setOnClickListener(button -> createAccount());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showStep();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveInstanceState(outState);
    }

    /**
     * The e-mail step shows only the address; the account step adds the password and the profile.
     */
    private void showStep() {
        boolean accountStep = presenter.getStep() == CreateAccountStep.CREATE_ACCOUNT;
        emailField.setEnabled(!accountStep);
        nextButton.setVisibility(accountStep ? View.GONE : View.VISIBLE);
        detailsView.setVisibility(accountStep ? View.VISIBLE : View.GONE);
        if (accountStep && getProfileForm() == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.create_account_profile, ProfileFormFragment.newInstance(false), PROFILE_FORM_TAG)
                    .commit();
        }
    }

    private ProfileFormFragment getProfileForm() {
        return (ProfileFormFragment) getChildFragmentManager().findFragmentByTag(PROFILE_FORM_TAG);
    }

    private String getEmail() {
        return emailField.getText().toString().trim();
    }

    private void checkEmail() {
        if (!presenter.validateEmail(getEmail())) {
            emailLayout.setError(getString(R.string.create_account_invalid_email));
        } else {
            emailLayout.setError(null);
            getDialogHelper().showProgress();
            presenter.checkEmail(getEmail());
        }
    }

    private void createAccount() {
        String password = passwordField.getText().toString();
        boolean valid = !password.trim().isEmpty();
        passwordLayout.setError(valid ? null : getString(R.string.error_field_required));
        ProfileFormFragment form = getProfileForm();
        // Both are checked, so every invalid field is marked at once.
        valid &= form != null && form.validate();
        if (valid) {
            getDialogHelper().showProgress();
            presenter.createAccount(getApp().getSession().getGym().getSiteid(),
                    valueOf(CreateAccountField.FirstName), valueOf(CreateAccountField.LastName),
                    getEmail(), password,
                    valueOf(CreateAccountField.Gender), valueOf(CreateAccountField.BirthDate));
        }
    }

    /**
     * The value entered in the profile form's field, or null when it is not shown or empty.
     */
    private static String valueOf(CreateAccountField field) {
        String value = field.getInfo().getValue();
        return field.isVisible() && value != null && !value.isEmpty() ? value : null;
    }

    @Override
    public void onEmailValid() {
        // The address belongs to an account already.
        getDialogHelper().hideProgress();
        emailLayout.setError(getString(R.string.create_account_email_in_use));
    }

    @Override
    public void onEmailNotFound() {
        getDialogHelper().hideProgress();
        presenter.setStep(CreateAccountStep.CREATE_ACCOUNT);
        showStep();
    }

    @Override
    public void onAccountCreated() {
        // Signed in now; the rest of the profile goes to the new account.
        getDialogHelper().hideProgress();
        getProfileForm().save();
    }

    @Override
    public void onProfileSaved() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onError(Exception exception) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(exception);
    }

    @Override
    public void onCountriesAvailable(WorldRegionCountry[] countries, int defaultPosition) {
        // The profile form loads the countries it shows.
    }

    @Override
    public void onCountriesError(Exception exception) {
        getDialogHelper().showError(exception);
    }
}
