package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.schedule.MyClassesFragment;
import com.weldaza.fma.views.schedule.NotificationsFragment;
import com.weldaza.fma.views.schedule.VisitListFragment;
import com.weldaza.hardcorepilates.R;

/**
 * The main screen: a toolbar, a navigation drawer with the app's screens, and the content area
 * that shows one fragment. The fragment to open comes by class name in the intent extra
 * ActivityNavigator.EXTRA_FRAGMENT, and the other extras become its arguments; without it the
 * upcoming visits are shown.
 */
public class MainNavigationActivity extends AppCompatActivity {

    private static final String DEFAULT_FRAGMENT = VisitListFragment.class.getName();
    private static final String LOGIN_ACTIVITY = "com.weldaza.fma.views.AuthenticationActivity";
    private static final String SAVED_TITLE = "MainNavigationActivity.SAVED_TITLE";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private boolean hasUnreadMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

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
            }
            showFragment(className != null ? className : DEFAULT_FRAGMENT, arguments);
        } else {
            setTitle(savedInstanceState.getCharSequence(SAVED_TITLE));
        }
        refreshUnreadCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(SAVED_TITLE, getTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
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
     * Opens the sign-in screen.
     */
    public void showLogin() {
        Intent intent = new Intent();
        intent.setClassName(this, LOGIN_ACTIVITY);
        startActivity(intent);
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
        for (int itemId : new int[]{R.id.menu_classes, R.id.menu_attendance, R.id.menu_notifications}) {
            if (className.equals(getFragmentClassName(itemId))) {
                navigationView.setCheckedItem(itemId);
                return navigationView.getMenu().findItem(itemId);
            }
        }
        return null;
    }

    private static String getFragmentClassName(@IdRes int itemId) {
        if (itemId == R.id.menu_classes) {
            return VisitListFragment.class.getName();
        } else if (itemId == R.id.menu_attendance) {
            return MyClassesFragment.class.getName();
        } else if (itemId == R.id.menu_notifications) {
            return NotificationsFragment.class.getName();
        }
        return null;
    }
}
