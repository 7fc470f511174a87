package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.galrelor.data.api.request.ApiRequestManager;
import com.weldaza.fma.Application;
import com.weldaza.hardcorepilates.R;

/**
 * Base of the app's activities: access to the app, and fragment screens shown in the layout's
 * container R.id.fragment_content.
 */
public abstract class FMAActivity extends AppCompatActivity {

    /**
     * The activity in front is the current one from its creation on: the requests its screens
     * queue carry it as their tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApiRequestManager.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApiRequestManager.setCurrentActivity(this);
    }

    public Application getFmaApplication() {
        return (Application) getApplication();
    }

    /**
     * Shows the named fragment in the container. When a fragment is already shown, the new one
     * goes on top of it and navigateBack returns to it.
     */
    public void showFragment(String className) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean hasScreen = fragmentManager.findFragmentById(R.id.fragment_content) != null;
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.fragment_content, Fragment.instantiate(this, className), className);
        if (hasScreen) {
            transaction.addToBackStack(className);
        }
        transaction.commit();
    }

    /**
     * Returns to the previous fragment, or leaves the activity when there is none.
     */
    public void navigateBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
