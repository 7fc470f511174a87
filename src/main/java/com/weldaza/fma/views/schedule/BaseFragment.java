package com.weldaza.fma.views.schedule;

import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.KeyboardUtils;

/**
 * Base of the app's screens: access to the app (and through it the studio session) and a dialog
 * helper bound to the hosting activity.
 */
public abstract class BaseFragment extends Fragment {

    private DialogHelper dialogHelper;

    protected Application getApp() {
        return Application.getInstance();
    }

    /**
     * Made on first use, once the fragment is attached to its activity.
     */
    protected DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(getActivity());
        }
        return dialogHelper;
    }

    /**
     * Hides the soft keyboard of the view that has the focus, if any.
     */
    protected void hideKeyboard() {
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
    }
}
