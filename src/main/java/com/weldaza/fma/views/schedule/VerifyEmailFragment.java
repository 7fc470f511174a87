/*
 * Screen for a user whose account is not verified yet. Its button runs the presenter's
 * fetchUsername flow and shows the presenter's message or error in a dialog. On each resume, while
 * the stored user is still unverified, the presenter fetches the current user again.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;

/**
 * Shown to users whose email address is not verified yet; lets them resend the activation email.
 */
public class VerifyEmailFragment extends BaseFragment  {

	private LoginPresenter verificationPresenter;
	private DialogHelper dialogHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate, so it exists before onResume and before any button click uses it.
		verificationPresenter = new LoginPresenter(Application.getInstance().getSession(), this, null);

        AnalyticsTracker.getInstance().trackEvent("(Verification Email Screen) | Presented to user");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_activate_your_account, container, false);

		Button resendButton = (Button) view.findViewById(R.id.resend_activation);
		ButtonStyler.applyColor(resendButton, ContextCompat.getColor(getContext(), R.color.successAction));
		resendButton.setOnClickListener(this::onResendClicked);

		// dialogHelper is set only once the view is built; the error callback in
		// resendVerification depends on it.
		dialogHelper = new DialogHelper(getActivity());

		return view;
	}

	private void onResendClicked(View view) {

		resendVerification();
	}

	private void resendVerification() {

        // Logs the tap before the presenter call starts.
        AnalyticsTracker.getInstance().trackEvent("(Verification Email Screen) | Button tapped", "Button tapped", "Resend verification email");

		verificationPresenter.fetchUsername(new LoginPresenter.MessageCallback() {
			@Override
			public void onMessage(String message) {
				// Shows the presenter's message in a dialog, using this fragment's tag.
				DialogHelper.showMessageDialog(getFragmentManager(), getContext(), message, getTag());
			}

			@Override
			public void onError(Exception e) {
				dialogHelper.showError(e);
			}
		});
	}

	@Override
	public void onResume() {
	    super.onResume();

        // Runs only when a user is stored and still unverified. An absent or verified user
        // triggers no fetch.
        if (SessionManager.getUser() != null && !SessionManager.getUser().isVerified()) {
            verificationPresenter.fetchCurrentUser();
        }
    }

}
