package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrelor.data.api.request.ApiRequestManager;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.schedule.AppointmentCallbacks;
import com.weldaza.fma.views.schedule.MyClassesFragment;
import com.weldaza.fma.views.schedule.NotificationsFragment;
import com.weldaza.fma.views.schedule.PerkvilleMainFragment;
import com.weldaza.fma.views.schedule.PosCategoriesFragment;
import com.weldaza.fma.views.schedule.ScheduleFragment;
import com.weldaza.fma.views.schedule.VisitListFragment;
import com.weldaza.hardcorepilates.R;

import java.util.Map;

/**
 * The main screen: a toolbar, a navigation drawer with the app's screens, and the content area
 * that shows one fragment. The fragment to open comes by class name in the intent extra
 * ActivityNavigator.EXTRA_FRAGMENT, and the other extras become its arguments; without it the
 * class schedule is shown. A screen may put its own views (such as a calendar button) into the
 * toolbar's custom navigation area.
 */
public class MainNavigationActivity extends AppCompatActivity {

    private static final String DEFAULT_FRAGMENT = ScheduleFragment.class.getName();
    private static final String SAVED_TITLE = "MainNavigationActivity.SAVED_TITLE";
    private static final String SAVED_RESULT_CODE = "MainNavigationActivity.SAVED_RESULT_CODE";

    /**
     * Intent extra: a result code for the screens (see getResultCode); 555: a purchase went through.
     */
    public static final String EXTRA_RESULT_CODE = "MainNavigationActivity.EXTRA_RESULT_CODE";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private boolean hasUnreadMessages;
    private int resultCode;
    private ViewGroup customNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current activity (see FMAActivity) from before the screens are made.
        ApiRequestManager.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        customNavigation = (ViewGroup) findViewById(R.id.custom_navigation);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateMenu);

        // After a recreation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String className = intent.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT);
            Bundle arguments = null;
            if (intent.getExtras() != null) {
                arguments = new Bundle(intent.getExtras());
                arguments.remove(ActivityNavigator.EXTRA_FRAGMENT);
                arguments.remove(EXTRA_RESULT_CODE);
            }
            resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
            showFragment(className != null ? className : DEFAULT_FRAGMENT, arguments);
            // The tutorial overlay comes once, over the first main screen.
            if (!((com.weldaza.fma.Application) getApplication()).isTutorialSeen()) {
                startActivity(new Intent(this, TutorialActivity.class));
            }
        } else {
            setTitle(savedInstanceState.getCharSequence(SAVED_TITLE));
            resultCode = savedInstanceState.getInt(SAVED_RESULT_CODE);
        }
        refreshUnreadCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(SAVED_TITLE, getTitle());
        outState.putInt(SAVED_RESULT_CODE, resultCode);
    }

    /**
     * Keeps what the shown screen hands over (its presenter with the requests in flight) for the
     * activity made after a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        return current instanceof AppointmentCallbacks.AppointmentListener
                ? ((AppointmentCallbacks.AppointmentListener) current).saveState() : null;
    }

    /**
     * Hands a re-created screen what its predecessor kept, before its view is made.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Object kept = getLastCustomNonConfigurationInstance();
        if (fragment instanceof AppointmentCallbacks.AppointmentListener && kept instanceof Map) {
            ((AppointmentCallbacks.AppointmentListener) fragment).restoreState((Map<String, Object>) kept);
        }
    }

    /**
     * Brought back to the front (after a purchase, say): takes the intent's result code, and
     * opens the fragment it names, if any.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, resultCode);
        String className = intent.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT);
        if (className != null) {
            showFragment(className);
        }
    }

    /**
     * A code a screen leaves for the screens shown after it; 4095: the client's payment cards
     * changed, so a screen showing them loads them again (and sets the code back to 0).
     */
    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApiRequestManager.setCurrentActivity(this);
        // Messages may have come in while another screen was in front.
        refreshUnreadCount();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        String className = getFragmentClassName(item.getItemId());
        if (className == null) {
            return false;
        }
        showFragment(className);
        return true;
    }

    /**
     * Shows the named fragment as the top-level screen, dropping the screens opened on top of the
     * current one.
     */
    public void showFragment(String className) {
        showFragment(className, null);
    }

    private void showFragment(String className, Bundle arguments) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_content, Fragment.instantiate(this, className, arguments), className)
                .commit();
        MenuItem item = markCurrentScreen(className);
        // The fragment may put its own title once its view is made.
        if (item != null) {
            setTitle(item.getTitle());
        }
    }

    /**
     * Opens a screen on top of the current one; Back returns to it.
     */
    public void navigateTo(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens a screen that is an activity of its own; Back returns here.
     */
    public void navigateTo(Intent intent) {
        startActivity(intent);
    }

    /**
     * Returns to the previous screen, or leaves when there is none.
     */
    public void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Puts the layout into the toolbar's custom navigation area, in place of what was there, and
     * shows the area.
     */
    public void setCustomNavigation(@LayoutRes int layout) {
        customNavigation.removeAllViews();
        LayoutInflater.from(getSupportActionBar().getThemedContext()).inflate(layout, customNavigation, true);
        showCustomNavigation();
    }

    /**
     * The views of the custom navigation area (see setCustomNavigation).
     */
    public View getCustomNavigationView() {
        return customNavigation;
    }

    public void showCustomNavigation() {
        customNavigation.setVisibility(View.VISIBLE);
    }

    public void hideCustomNavigation() {
        customNavigation.setVisibility(View.GONE);
    }

    /**
     * A screen signed the user in: what the drawer shows for the user is brought up to date.
     */
    public void onLoggedIn() {
        refreshUnreadCount();
    }

    /**
     * A screen's calendar request has ended (with or without the permission); the main screen
     * has nothing of its own to change for it.
     */
    public void onPermissionDenied() {
    }

    /**
     * The client joined the rewards program: the rewards summary replaces the join screen.
     */
    public void onPerkvilleSubscribed() {
        showFragment(PerkvilleMainFragment.class.getName());
    }

    /**
     * Opens the sign-in screen.
     */
    public void showLogin() {
        startActivity(new Intent(this, AuthenticationActivity.class));
    }

    /**
     * Reads again whether unread messages are waiting; updateMenu shows it.
     */
    public void refreshUnreadCount() {
        hasUnreadMessages = NotificationRegistrar.hasUnreadMessages();
        updateMenu();
    }

    /**
     * Brings the drawer up to date: the unread-messages badge and the entry of the shown screen.
     */
    public void updateMenu() {
        MenuItem notificationsItem = navigationView.getMenu().findItem(R.id.menu_notifications);
        View badge = notificationsItem.getActionView();
        if (badge != null) {
            badge.setVisibility(hasUnreadMessages ? View.VISIBLE : View.GONE);
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (current != null) {
            markCurrentScreen(current.getClass().getName());
        }
    }

    /**
     * Checks the drawer entry of a top-level screen. Screens without an entry leave the check as
     * it is.
     *
     * @return the entry, or null when the screen has none
     */
    private MenuItem markCurrentScreen(String className) {
        for (int itemId : new int[]{R.id.menu_schedule, R.id.menu_classes, R.id.menu_appointments, R.id.menu_attendance, R.id.menu_notifications, R.id.menu_rewards, R.id.menu_shop,
                R.id.menu_waitlists, R.id.menu_my_account, R.id.menu_purchases, R.id.menu_member_card}) {
            if (className.equals(getFragmentClassName(itemId))) {
                navigationView.setCheckedItem(itemId);
                return navigationView.getMenu().findItem(itemId);
            }
        }
        return null;
    }

    private static String getFragmentClassName(@IdRes int itemId) {
        if (itemId == R.id.menu_schedule) {
            return ScheduleFragment.class.getName();
        } else if (itemId == R.id.menu_classes) {
            return VisitListFragment.class.getName();
        } else if (itemId == R.id.menu_appointments) {
            return "com.weldaza.fma.views.schedule.AppointmentScheduleFragment";
        } else if (itemId == R.id.menu_attendance) {
            return MyClassesFragment.class.getName();
        } else if (itemId == R.id.menu_notifications) {
            return NotificationsFragment.class.getName();
        } else if (itemId == R.id.menu_rewards) {
            return PerkvilleMainFragment.class.getName();
        } else if (itemId == R.id.menu_shop) {
            return PosCategoriesFragment.class.getName();
        } else if (itemId == R.id.menu_waitlists) {
            return "com.weldaza.fma.views.schedule.MyWaitlistFragment";
        } else if (itemId == R.id.menu_my_account) {
            return "com.weldaza.fma.views.schedule.MyAccountFragment";
        } else if (itemId == R.id.menu_purchases) {
            return "com.weldaza.fma.views.schedule.MyPurchasesFragment";
        } else if (itemId == R.id.menu_member_card) {
            return "com.weldaza.fma.views.schedule.MemberCardFragment";
        }
        return null;
    }
}
