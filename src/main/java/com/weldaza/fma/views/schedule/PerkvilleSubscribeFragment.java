/*
 * Screen that asks to subscribe the signed-in client to Perkville, showing the client's email. The
 * send button leads through onViewClicked and onSendClicked to submitSubscription, which sends one
 * request built from the session's client id and access token. The reply or error comes back
 * through the two callbacks as dialogs. At most one request is kept in subscribeRequest: a new
 * send cancels the previous one, and onPause cancels and clears it so no reply is handled after
 * the screen is left.
 */
package com.weldaza.fma.views.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.network.api.requests.perkville.PerkvilleSubscribeRequest;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.data.session.SessionManager;

public class PerkvilleSubscribeFragment extends ClientEmailFragment
{
    /**
     * The request in flight, or null; held so it can be cancelled on a new send or on pause.
     */
    private PerkvilleSubscribeRequest subscribeRequest;
    private TextView emailView;

    public PerkvilleSubscribeFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);
        emailView = view.findViewById(R.id.email);
        // The success colour is used to style the send button.
        final int actionColor = ContextCompat.getColor(view.getContext(), R.color.successAction);

        Button sendRequestButton = view.findViewById(R.id.send_email);
        ButtonStyler.applyColor(sendRequestButton, actionColor);

        sendRequestButton.setOnClickListener(v -> onViewClicked(v));

        // Envelope icon, dark grey at 16dp, drawn at the start of the email text.
        IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .color(0xFF333333)
                .sizeDp(16);

        emailView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        return view;
    }

    private void onViewClicked(final View view)
    {
        onSendClicked((Button) view);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refilled on each resume so the shown email follows any change made while the screen was
        // away.
        emailView.setText(getClientEmail());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(subscribeRequest != null)
        {
            subscribeRequest.cancel();
            subscribeRequest = null;
        }
    }

    private void submitSubscription()
    {
        if(subscribeRequest != null)
        {
            subscribeRequest.cancel();
        }

        final String clientId = AppSession.getInstance(getContext()).getClientId();
        // Without a session token, an empty string is sent as the token.
        final String token = SessionManager.getToken() != null ? SessionManager.getToken().getAccessToken() : "";

        subscribeRequest = new PerkvilleSubscribeRequest(clientId, token, this::onSubscribeResponse
                , this::onSubscribeError);

        subscribeRequest.execute();
    }

    private void onSubscribeResponse(@Nullable final PKVAddClientResponse response)
    {
        // There are three outcomes. Success shows a confirmation whose button notifies the
        // activity. A failure with at least one error shows the first error's message. Anything
        // else, including a null reply, shows the generic failure text.
        if(response != null)
        {
            if(response.isSuccess())
            {
                final String message = getString(R.string.pkv_subscription_success);
                getDialogHelper().showMessageDialog(null, message, (dialog, which) -> onSuccessConfirmed(dialog,which));
            }else if(response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0)
            {
                final PKVErrorCode errorCode = response.getErrors().get(0);
                getDialogHelper().showError(new Throwable(errorCode.getMessage()));
            }else
            {
                getDialogHelper().showError(new Throwable(getString(R.string.pkv_subscription_failed)));
            }
        }else
        {
            getDialogHelper().showError(new Throwable(getString(R.string.pkv_subscription_failed)));
        }
    }

    private void onSuccessConfirmed(final DialogInterface dialog, final int which)
    {
        // The activity may already be gone when the dialog is confirmed, hence the null check.
        MainNavigationActivity navigationActivity = (MainNavigationActivity)getActivity();
        if(navigationActivity != null)
        {
            navigationActivity.onPerkvilleSubscribed();
        }
    }

    private void onSubscribeError(final VolleyError error)
    {
        getDialogHelper().showError(error);
    }

    private void onSendClicked(final Button sendButton)
    {
        // Only the send button's id is handled; a click from any other id does nothing.
        switch(sendButton.getId())
        {
            case R.id.send_email:
            {
                submitSubscription();
                break;
            }
        }
    }
}
