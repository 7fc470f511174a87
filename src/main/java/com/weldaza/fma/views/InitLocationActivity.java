package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * Class that is used to choose the gym when the app is launched with several and none chosen
 */
public class InitLocationActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        List<Gym> gyms = AppSession.getInstance(this).getGyms();

        // A null gym list and an empty one are treated alike. Either way the initial activity is
        // started and this screen is finished.
        if (gyms == null || gyms.size() == 0) {
            // No gyms are stored, so leave this screen
            ActivityNavigator.startInitialActivity(this);
            finish();
        } else {
            // The choice shows alone: the schedule needs a gym, and the main screen shows it once
            // one is chosen.
            showGymChoice(gyms);
        }
    }

    /**
     * The stored gyms by name. The chosen one is stored as the selected gym, as a start with one
     * gym stores it, and the start-up screen runs again: it loads the gym and opens the main
     * screen on its schedule.
     */
    private void showGymChoice(final List<Gym> gyms) {
        String[] names = new String[gyms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = gyms.get(i).getName();
        }
        DialogHelper.createBuilder(this)
                .setTitle(R.string.gym_selection_title)
                .setItems(names, (dialog, which) -> onGymChosen(gyms.get(which)))
                .setCancelable(false)
                .show();
    }

    private void onGymChosen(Gym gym) {
        AppSession.getInstance(this).setGymId(gym.getId());
        ActivityNavigator.startInitialActivity(this);
        finish();
    }
}
