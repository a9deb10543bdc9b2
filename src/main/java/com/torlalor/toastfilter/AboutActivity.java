/*
 * Fills the about screen. onCreate installs the toolbar as the action bar, blanks its built-in
 * title in favour of a separate title text view, and wires click listeners onto two toolbar
 * images. It then writes a version line into the about_msg template, built from CallUtils checks
 * plus the SIM and network country. onResume posts a runnable to the toolbar's root view, so that
 * work runs on the UI thread after the current callbacks rather than inside onResume.
 * clearShadowMargin and onPrivacyStatement need nothing from onCreate beyond the inflated layout.
 */
package com.torlalor.toastfilter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    public void clearShadowMargin() {
        final View shadow = this.findViewById(R.id.elevation_shadow);
        if (shadow != null) {
            final ViewGroup.LayoutParams shadowLP = shadow.getLayoutParams();
            if (shadowLP instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams shadowRLP = (RelativeLayout.LayoutParams)shadowLP;
                // Only a nonzero top margin triggers the reset, which then zeroes all four margins
                // and requests a new layout; a second call finds zero and does nothing.
                if (shadowRLP.topMargin != 0) {
                    shadowRLP.setMargins(0, 0, 0, 0);
                    shadow.setLayoutParams(shadowRLP);
                    shadow.requestLayout();
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
        final Toolbar toolbar = (Toolbar)this.findViewById(R.id.app_toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            // The action bar's own title is blanked; the visible title comes from the
            // toolbar_title text view set below.
            ab.setTitle("");
            final ImageView atbIcon = (ImageView)this.findViewById(R.id.toolbar_icon);
            if (atbIcon != null) {
                atbIcon.setOnClickListener(new AboutBackClickListener(this));
            }
            final ImageView atbBack = (ImageView)this.findViewById(R.id.toolbar_back);
            if (atbBack != null) {
                atbBack.setOnClickListener(new AboutToolbarClickListener(this));
            }
        }
        final TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.label_about_activity);
        CallUtils.isNewVersion(this);
        CallUtils.hasFullVersion(this, false);
        // Precedence is full version, then test version, then the limited default; e.g. without
        // the full version but with isNewVersion true, the label is test_version.
        int string_id = R.string.limited_version;
        if (CallUtils.hasFullVersion(this, true)) {
            string_id = R.string.full_version;
        } else if (CallUtils.isNewVersion(this)) {
            string_id = R.string.test_version;
        }
        String versionText = this.getString(string_id);
        // Appends both countries in parentheses after the label, giving the form "label
        // (simCountry, networkCountry)", which is then substituted into about_msg.
        versionText = versionText + " (" + CallUtils.getSimCountry(this) + ", " + CallUtils.getNetworkCountry(this) + ")";
        final String text = String.format(this.getString(R.string.about_msg), versionText);
        final TextView version = (TextView)this.findViewById(R.id.about_version);
        version.setText(text);
    }

    public void onPrivacyStatement(final View view) {
        final Uri uri = Uri.parse("https://www.app-vendor.example/fcn/PrivacyStatement.html");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The viewer starts only if some activity can handle the link; otherwise the tap does
        // nothing instead of throwing.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View toolbarRoot = this.findViewById(R.id.app_toolbar);
        if (toolbarRoot != null) {
            // View.post defers the runnable to the UI thread's queue, so it runs after onResume
            // and the current callbacks have finished.
            toolbarRoot.post(new AboutInitRunnable(this));
        }
    }
}
