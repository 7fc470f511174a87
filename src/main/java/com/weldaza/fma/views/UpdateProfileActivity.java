/*
 * Hosts the profile form fragment and records how the screen ended. The fragment reports
 * completion by calling finishActivity with FORM_COMPLETED, which sets RESULT_OK and closes the
 * screen. Pressing back marks the screen dismissed and cancels this activity's client data
 * requests. onDestroy sends both flags in one analytics event.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.schedule.ProfileFormFragment;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.data.api.request.ClientDataService;

import java.util.Locale;

public class UpdateProfileActivity extends FMAActionBarActivity {

    /**
     * Only one of these flags is set on each exit path. Both stay false when the activity is
     * destroyed some other way, such as on recreation.
     */
    private boolean dismissed;
    private boolean completed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar ab = getSupportActionBar();
        dismissed = false;
        completed = false;

        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.update_profile_screen_title);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
            // In a right-to-left locale the right chevron is used, so the back icon points toward
            // the start side.
            final boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
            final FontAwesomeIcons leftIcon = isRtl ? FontAwesomeIcons.fa_chevron_right : FontAwesomeIcons.fa_chevron_left;
            ab.setHomeAsUpIndicator(new IconDrawable(this, leftIcon)
                    .colorRes(R.color.navigationBarItems)
                    .actionBarSize());
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would stack a second form.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_content, ProfileFormFragment.newInstance(true));
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        dismissed = true;
        ClientDataService.getInstance().cancelAll(this);
        super.onBackPressed();
    }

    @Override
    public void finishActivity(int requestCode) {
        if (requestCode == ProfileFormFragment.FORM_COMPLETED) {
            completed = true;
            setResult(RESULT_OK);
            finish();

        } else {
            super.finishActivity(requestCode);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AnalyticsTracker.getInstance().trackEvent("(Login) | Required fields and liability waiver presented",
                "Dismissed", dismissed,
                "Completed", completed
        );

    }
}
