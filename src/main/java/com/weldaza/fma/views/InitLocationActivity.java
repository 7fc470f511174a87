package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.schedule.ScheduleFragment;

import java.util.List;

/**
 * Class that is used to show the first fragment when the app is launched
 */
public class InitLocationActivity extends MainNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Gym> gyms = AppSession.getInstance(this).getGyms();

        // A null gym list and an empty one are treated alike. Either way the initial activity is
        // started and this screen is finished.
        if (gyms == null || gyms.size() == 0) {
            // No gyms are stored, so leave this screen
            ActivityNavigator.startInitialActivity(this);
            finish();
        }

        showFragment(ScheduleFragment.class.getName());
    }
}
