/*
 * Content fragment that checks the session on each resume. Anonymous sessions are sent to login,
 * and logged-in users who are not verified go to the email verification screen. Everyone else gets
 * showContent. Subclasses can opt out of verification through requiresVerification and choose the
 * empty-list text through getEmptyMessageResId; the host must be the navigation activity.
 */
package com.weldaza.fma.views.schedule;

import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;

public abstract class VerifiedGatedFragment extends BaseContentFragment {

    @Override
    public void onResume() {
        super.onResume();

        if (getApp().getSession().isLoggedIn()) {
            if (requiresVerification() && !isUserVerified()) {
                ((MainNavigationActivity) getActivity()).showFragment(VerifyEmailFragment.class.getName());
            } else {
                showContent();
            }
        } else {
            ((MainNavigationActivity) getActivity()).showLogin();
        }
    }

    @Override
    protected void setupEmptyView(View emptyView) {
        super.setupEmptyView(emptyView);
        // Sets the text only when the empty view is a TextView; any other empty view keeps what
        // the parent set up.
        View view = getEmptyView();
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(getEmptyMessageResId());
        }
    }

    private boolean isUserVerified() {
        // A missing user counts as unverified.
        return SessionManager.getUser() != null && SessionManager.getUser().isVerified();
    }

    protected abstract void showContent();

    protected boolean requiresVerification() {
        return true;
    }

    protected int getEmptyMessageResId() {
        return R.string.empty_message;
    }
}
