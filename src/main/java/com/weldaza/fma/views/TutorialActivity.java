/*
 * Shows the tutorial over its background colour at 80% opacity. A tap anywhere on the view closes
 * it.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.hardcorepilates.R;

public class TutorialActivity extends FMAActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        View view = findViewById(R.id.tutorial_view);
        view.setBackgroundColor(ColorUtils.withAlpha(ContextCompat.getColor(this, R.color.tutorialBackground), 0.8f));

        view.setOnClickListener(v -> onContinueClicked(v));
    }

    private void onContinueClicked(View v) {
        // The tutorial is marked as seen in the application before the screen closes.
        getFmaApplication().setTutorialSeen();
        finish();
    }
}
