package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.views.schedule.AuthenticationOptionsFragment;
import com.weldaza.hardcorepilates.R;

/**
 * The sign-in screens: the choice between signing in and creating an account (shown when the gym
 * lets clients create accounts in the app), the login form with its forgot-password screen, and
 * the create-account form. Started for a result: RESULT_OK once the user is signed in.
 */
public class AuthenticationActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        if (savedInstanceState == null) {
            GymInfo gym = getFmaApplication().getSession().getGym();
            boolean canCreateAccount = gym != null && gym.getSettings() != null
                    && gym.getSettings().getEnableCreateAccount();
            showFragment(canCreateAccount ? AuthenticationOptionsFragment.class.getName()
                    : LoginFragment.class.getName());
        }
    }

    /**
     * Shows the login form (true) or the create-account form (false).
     */
    public void showAccountForm(boolean loginEnabled) {
        showFragment(loginEnabled ? LoginFragment.class.getName() : CreateAccountFragment.class.getName());
    }
}
