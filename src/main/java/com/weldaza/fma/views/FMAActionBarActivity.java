package com.weldaza.fma.views;

/**
 * Base of the screens that show their own toolbar as the action bar (started with a theme
 * without one, @style/AppTheme.NoActionBar).
 */
public abstract class FMAActionBarActivity extends FMAActivity {
}
