package com.weldaza.fma.views.schedule;

import android.support.v4.app.ListFragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;

/**
 * Base of the screens built on a ListView: the same app access and dialog helper as BaseFragment.
 * The layout must hold a ListView with the id android.R.id.list.
 */
public abstract class BaseListFragment extends ListFragment {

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
}
