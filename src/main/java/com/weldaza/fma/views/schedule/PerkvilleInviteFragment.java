/*
 * Lets a signed-in client send a referral invite by email to the loyalty service. onCreate picks
 * the referral perk out of the perk list passed as arguments. onCreateView puts that perk's
 * points, or a default text when no perk matched, into the earn message, and keeps the send button
 * enabled only while the email field has text. A send tap hides the keyboard and fires an
 * InviteRequest, then onInviteResponse or onInviteError closes the progress dialog and shows the
 * outcome; a confirmed success returns to the previous screen.
 */
package com.weldaza.fma.views.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.InviteRequest;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVGenericResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.data.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class PerkvilleInviteFragment extends ClientEmailFragment {

    /**
     * Bundle key for the perk list; newInstance writes it and onCreate reads it.
     */
    private static final String ARGS_PERKS = "PerkvilleInviteFragment.ARGS_PERKS";
    /**
     * The first perk accepted by the refer-a-friend filter, or null when the list is absent, empty
     * or has no match; onCreateView chooses the message variant from it.
     */
    private Perk referralPerk;

    /**
     * Kept so that a second send cancels a request still in flight before starting a new one.
     */
    private InviteRequest inviteRequest;

    private EditText emailInput;
    private Button sendButton;

    public static PerkvilleInviteFragment newInstance(ArrayList<Perk> perks) {
        PerkvilleInviteFragment fragment = new PerkvilleInviteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_PERKS, perks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        referralPerk = null;

        if (args != null && args.containsKey(ARGS_PERKS)) {
            List<Perk> perks = args.getParcelableArrayList(ARGS_PERKS);
            if (perks != null) {
                // The loop stops at the first match, so if two perks match, the one earlier in the
                // list wins.
                for (Perk perk : perks) {
                    if (PerkFilters.filterByTitleReferAFriend(perk)) {
                        referralPerk = perk;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perkville_invite, container, false);
        emailInput = (EditText) rootView.findViewById(R.id.invite_email);

        TextView pointsToEarn = (TextView) rootView.findViewById(R.id.pkv_points_to_earn);

        @ColorInt int greenDrawableColor = ContextCompat.getColor(rootView.getContext(), R.color.successAction);

        sendButton = (Button) rootView.findViewById(R.id.send_email);
        ButtonStyler.applyColor(sendButton, greenDrawableColor);
        sendButton.setOnClickListener(this::onSendClicked);
        // Starts disabled because the field is empty at inflation; the text watcher below turns it
        // on.
        sendButton.setEnabled(false);

        // The icon takes the field's default text color so it matches the input, and it sits at
        // the start of the field at 16 dp.
        IconDrawable envelopIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
            .color(emailInput.getTextColors().getDefaultColor())
            .sizeDp(16);
        emailInput.setCompoundDrawablesWithIntrinsicBounds(envelopIcon, null, null, null);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables sending; the address is not checked here, so the
                // server decides whether it is valid.
                sendButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The business name fills both message variants, so the gym info must already be
        // available here, in onCreateView.
        String businessName = getApp().getSession().getGym().getContact().getTitle();

        // With a matched perk, the message gets its points and the business name; for example, a
        // perk worth 250 points fills the first placeholder with "250".
        if (referralPerk != null) {
            pointsToEarn.setText(getString(R.string.pkv_invite_you_earn,
                String.valueOf(referralPerk.getPoints()),
                businessName));
        } else {
            pointsToEarn.setText(getString(R.string.pkv_invite_you_earn_default,
                businessName));
        }

        return rootView;
    }

    private void onSendClicked(View view) {
        // The cast holds because this listener is only set on the send button.
        onSendButtonClicked((Button) view);
    }

    private void sendInvite() {
        // The keyboard is hidden before the request goes out; with no attached activity this step
        // is skipped and the send still goes ahead.
        if (getActivity() != null) {
            final InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
            }
        }

        // Cancels any earlier invite, so only the latest request's callbacks are expected.
        if (inviteRequest != null) {
            inviteRequest.cancel();
        }

        String email = emailInput.getText().toString();
        String apiKey = AppSession.getInstance(getContext()).getApiKey();
        // Without a session token, the request is sent with an empty access token rather than
        // null.
        String token = "";

        if (SessionManager.getToken() != null) {
            token = SessionManager.getToken().getAccessToken();
        }

        // Shown before execute, so the progress dialog is up by the time either callback hides it.
        getDialogHelper().showProgress();
        inviteRequest = new InviteRequest(apiKey,
            token,
            email,
            this::onInviteResponse,
            this::onInviteError);
        inviteRequest.execute();
    }

    private void onInviteResponse(PKVGenericResponse response) {
        // Each branch hides the progress dialog before it shows its result.
        if (response != null) {
            getDialogHelper().hideProgress();
            if (response.isSuccess()) {
                // The success dialog's button leads to onInviteSuccessConfirmed, which leaves this
                // screen.
                getDialogHelper().showMessageDialog(null, getString(R.string.pkv_invite_success), (dialog, which) -> onInviteSuccessConfirmed(dialog, which));
            } else if (response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0) {
                // Only the first error is shown, even when the server returns several.
                PKVErrorCode error = response.getErrors().get(0);
                getDialogHelper().showError(getString(R.string.dialog_error_title),
                    new Throwable(error.getMessage()));
            } else {
                // A failure with no error list, or a response that is neither success nor failure,
                // falls back to the generic invite-failed text.
                getDialogHelper().showError(getString(R.string.dialog_error_title),
                    new Throwable(getString(R.string.pkv_invite_failed)));
            }
        } else {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(getString(R.string.dialog_error_title),
                new Throwable(getString(R.string.server_data_error)));
        }
    }

    private void onInviteSuccessConfirmed(DialogInterface dialogInterface, int which) {
        // Null when the fragment is no longer attached; in that case the tap does nothing.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if (activity != null) {
            activity.goBack();
        }
    }

    private void onInviteError(VolleyError error) {
        getDialogHelper().hideProgress();
        // Network and HTTP errors go to the dialog helper's own Volley error display.
        getDialogHelper().showError(error);
    }

    private void onSendButtonClicked(Button btn) {
        // Checks the view id, so only the send button triggers an invite.
        if (btn.getId() == R.id.send_email) {
            sendInvite();
        }
    }
}
