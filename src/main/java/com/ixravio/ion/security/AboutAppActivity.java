/*
 * Builds the about screen in onCreate: after the base activity's setup and the layout, it fills
 * the name and version text views from AppUtils and gives each of the three buttons its own click
 * listener, built with this activity.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.widget.TextView;

import app.security.listeners.ShowAcknowledgementsClickListener;
import app.security.listeners.ShowLicenseClickListener;
import app.security.listeners.ShowPatentsClickListener;

import com.ixravio.ion.app.AppUtils;

/**
 * About screen: the app's name and version, and buttons that open the license agreement, the
 * patents and the acknowledgements (see {@link LegalDocsActivity}).
 */
public class AboutAppActivity extends IonActivity {
    private static final String TAG = AboutAppActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the lookups below, because findViewById returns null
        // until setContentView has run, so the setText calls would throw.
        setContentView(R.layout.activity_about_app);
        setTitle(R.string.about_app_activity_title);

        ((TextView) findViewById(R.id.about_app_name)).setText(AppUtils.getAppName(this));
        ((TextView) findViewById(R.id.about_app_version)).setText(getString(R.string.about_app_version,
                AppUtils.getAppVersionString(this)));

        findViewById(R.id.about_license_button).setOnClickListener(new ShowLicenseClickListener(this));
        findViewById(R.id.about_patents_button).setOnClickListener(new ShowPatentsClickListener(this));
        findViewById(R.id.about_acknowledgements_button).setOnClickListener(new ShowAcknowledgementsClickListener(this));
    }
}
