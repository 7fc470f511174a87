package com.weldaza.fma.model;

import android.view.View;

import com.galrelor.domain.User;

/**
 * The header row of the account screen: the signed-in user and what its links do (stored cards,
 * Facebook link, and profile editing when the studio allows it; a null listener hides the link).
 */
public class ClientAccountItem {

    private User mboUser;
    private View.OnClickListener memberCreditCardOnClickListener;
    private View.OnClickListener syncFacebookOnClickListener;
    private View.OnClickListener clientEditOnClickListener;

    public User getMboUser() {
        return mboUser;
    }

    public void setMboUser(User mboUser) {
        this.mboUser = mboUser;
    }

    public View.OnClickListener getMemberCreditCardOnClickListener() {
        return memberCreditCardOnClickListener;
    }

    public void setMemberCreditCardOnClickListener(View.OnClickListener listener) {
        this.memberCreditCardOnClickListener = listener;
    }

    public View.OnClickListener getSyncFacebookOnClickListener() {
        return syncFacebookOnClickListener;
    }

    public void setSyncFacebookOnClickListener(View.OnClickListener listener) {
        this.syncFacebookOnClickListener = listener;
    }

    public View.OnClickListener getClientEditOnClickListener() {
        return clientEditOnClickListener;
    }

    public void setClientEditOnClickListener(View.OnClickListener listener) {
        this.clientEditOnClickListener = listener;
    }
}
