/*
 * Shows three buttons for signing in, making an account, or cancelling, and routes each tap to the
 * hosting activity. Cancel closes that activity; the other two ask it to show the account form,
 * passing false for account creation and the result of ActivityNavigator.isLoginEnabled() for
 * login.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.hardcorepilates.R;

/**
 * The fragment is its own click listener, so one onClick serves all three buttons.
 */
public class AuthenticationOptionsFragment extends BaseFragment implements View.OnClickListener {

    private Button loginButton;

    private Button createAccountButton;

    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_authentication_options, container, false);

        // These fields must be set before any click, because onClick tells buttons apart by
        // reference against them.
        loginButton = (Button)rootView.findViewById(R.id.login);
        createAccountButton = (Button)rootView.findViewById(R.id.create_account);
        cancelButton = (Button)rootView.findViewById(R.id.cancel);

        loginButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Login gets the success colour; create-account and cancel share the neutral colour.
        ButtonStyler.applyColor(loginButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ButtonStyler.applyColor(createAccountButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
        ButtonStyler.applyColor(cancelButton, ContextCompat.getColor(getContext(), R.color.neutralAction));

        return rootView;
    }

    @Override
    public void onClick(View view) {

        // Views are matched by identity, so a view that is none of the three buttons is ignored.
        // The two form branches need the host to be an AuthenticationActivity for the cast.
        if (view == cancelButton) {
            // Dismiss the authentication
            getActivity().finish();

        } else if (view == createAccountButton) {
            ((AuthenticationActivity) getActivity()).showAccountForm(false);

        } else if (view == loginButton) {
            ((AuthenticationActivity) getActivity()).showAccountForm(ActivityNavigator.isLoginEnabled());

        }
    }
}
