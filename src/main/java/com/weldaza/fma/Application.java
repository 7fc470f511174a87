package com.weldaza.fma;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.galrelor.data.session.SessionManager;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.AnalyticsTracker;

/**
 * The app: gives access to the studio session from anywhere.
 */
public class Application extends android.app.Application {

    /**
     * The name under which this app is known to the studio app service.
     */
    public static final String API_USER = "hardcorepilates";

    public static final String PACKAGE_NAME = "com.weldaza.hardcorepilates";

    private static final String KEY_TUTORIAL_SEEN = "Application.TUTORIAL_SEEN";

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SessionManager.setApplication(this);
        AnalyticsTracker.init(this);
        Iconify.with(new FontAwesomeModule());
        FacebookSdk.sdkInitialize(this);
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public AppSession getSession() {
        return AppSession.getInstance(this);
    }

    /**
     * True once the user has closed the tutorial overlay; kept in the "FMAPref" preferences.
     */
    public boolean isTutorialSeen() {
        return getSharedPreferences("FMAPref", MODE_PRIVATE).getBoolean(KEY_TUTORIAL_SEEN, false);
    }

    public void setTutorialSeen() {
        getSharedPreferences("FMAPref", MODE_PRIVATE).edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply();
    }

    /**
     * The studio location the session is at (id 0: none chosen).
     */
    public com.weldaza.fma.model.Location getCurrentLocation() {
        return getSession().getCurrentLocation();
    }
}
