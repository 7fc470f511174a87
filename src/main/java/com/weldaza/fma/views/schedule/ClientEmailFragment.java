/*
 * Gives fragments in this package one way to get the current client's email: the session client's
 * email when a client is set, otherwise the signed-in user's username.
 */
package com.weldaza.fma.views.schedule;

import com.weldaza.fma.session.AppSession;
import com.galrelor.data.session.SessionManager;

/**
 * Support Fragment with methods for obtaining Client emails
 */

public abstract class ClientEmailFragment extends BaseFragment {

    protected String getClientEmail() {
        AppSession session = getApp().getSession();

        if (session.getClient() != null) {
            return session.getClient().getEmail();
        } else {
            return SessionManager.getUser().getUsername();
        }
    }
}
