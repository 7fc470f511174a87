/*
 * Sends a password-reset request for the typed email through LoginPresenter and reports the
 * outcome in dialogs. The presenter is created on the first resume and gets this fragment as its
 * AuthCallback on each resume, then loses its listener on pause. Clicking next runs submitEmail,
 * which rejects a blank field locally and otherwise shows progress and calls the presenter. The
 * result comes back through onSuccess or onFailure, and confirming the success dialog navigates
 * back.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.views.schedule.BaseFragment;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class ForgotPasswordFragment extends BaseFragment implements LoginPresenter.AuthCallback {

    private EditText emailField;
    private Button nextButton;
    private LoginPresenter presenter;

    /**
     * Null, empty and whitespace-only strings count as blank because the value is trimmed first;
     * for example "  " is blank.
     */
    private static boolean isBlank(String value) {
        return value == null || "".equals(value.trim());
    }

    private static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        nextButton = (Button) fragmentView.findViewById(R.id.next);
        emailField = (TextInputEditText)fragmentView.findViewById(R.id.user_email);

        IconDrawable envelopeIcon = new IconDrawable(getContext(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(24);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(emailField, envelopeIcon, null, null, null);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButtonStyler.applyColor(nextButton, ContextCompat.getColor(getContext(), R.color.successAction));
        // The hint uses the field's default text color at 70% alpha, so it reads as a faded
        // version of typed text.
        emailField.setHintTextColor(ColorUtils.withAlpha(emailField.getTextColors().getDefaultColor(), 0.7f));

        bindNextButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the presenter does not exist yet and is created without calling
        // initClientStore; later resumes reuse it and only re-init its client store.
        if (presenter != null) {
            presenter.initClientStore();
        } else {
            final AppSession session = AppSession.getInstance(getContext());
            // The LoginListener argument is null because this screen only needs the AuthCallback
            // set below.
            presenter = new LoginPresenter(session, this, null);
        }
        presenter.setCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter is non-null here because onPause only follows onResume, which creates it;
        // hiding progress keeps a spinner from staying on screen after pausing.
        presenter.clearListener();
        getDialogHelper().hideProgress();
    }

    private void bindNextButton() {
        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void onNextClicked(View view) {
        if (view == nextButton) {
            submitEmail();
        }
    }

    protected void submitEmail() {
        final String email = emailField.getText().toString();
        // Only blankness is checked here; the raw, untrimmed text is passed on with no
        // address-format check.
        if (!isNotBlank(email)) {
            getDialogHelper().showError(new ErrorMessage(getString(R.string.forgot_password_invalid_email)));
        } else {
            getDialogHelper().showProgress();
            presenter.loginOrRegister(email, true);
        }
    }

    @Override
    public void onSuccess() {
        getDialogHelper().hideProgress();
        final String message = getString(R.string.forgot_password_success);
        getDialogHelper().showMessageDialog(null, message, this::onSuccessDialogOk);
    }

    /**
     * Assumes the host activity is an FMAActivity, so any other host fails the cast when OK is
     * pressed.
     */
    private void onSuccessDialogOk(DialogInterface dialog, int which) {
        ((FMAActivity)getActivity()).navigateBack();
    }

    @Override
    public void onFailure(Exception exception) {
        getDialogHelper().hideProgress();
        // ErrorMessage failures are shown with their own text, and any other exception gets the
        // generic error dialog.
        if (exception instanceof ErrorMessage) {
            getDialogHelper().showError(exception);
        } else {
            getDialogHelper().showGenericError();
        }
    }
}
