/*
 * Reuses the upcoming-visit list with the waitlists menu selected, so loaded waitlist entries are
 * shown and tapped instead of visits.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;

import com.weldaza.hardcorepilates.R;

public class MyWaitlistFragment extends VisitListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        menuId = R.id.menu_waitlists;
    }
}
