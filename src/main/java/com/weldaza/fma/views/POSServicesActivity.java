package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galrelor.domain.ServiceCategory;
import com.weldaza.fma.views.schedule.POSServicesFragment;
import com.weldaza.hardcorepilates.R;

/**
 * The pricing options for sale in one service category, or for a booking (a class, an
 * appointment or an enrollment): hosts POSServicesFragment, which gets the intent's extras as
 * its arguments.
 */
public class POSServicesActivity extends FMAActionBarActivity {

    private static final String ARG_CATEGORY = "POSServicesFragment.ARG_CATEGORY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_services);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ServiceCategory category = getIntent().getParcelableExtra(ARG_CATEGORY);
        setTitle(category != null ? category.getName() : getString(R.string.profile_myaccount_pricing_options));

        // After a re-creation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            Fragment fragment = Fragment.instantiate(this, POSServicesFragment.class.getName(), arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, fragment, POSServicesFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
