/*
 * On each resume, calls the subclass's loadContent when the session is logged in, and otherwise
 * asks the hosting navigation activity to show login, so the host must be that activity.
 */
package com.weldaza.fma.views.schedule;

import com.weldaza.fma.views.MainNavigationActivity;

/**
 * Blocks content for anonymous sessions.
 */
public abstract class SessionGatedFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        if (getApp().getSession().isLoggedIn())
            loadContent();
        else
            ((MainNavigationActivity) getActivity()).showLogin();
    }

    protected abstract void loadContent();
}
