/*
 * Hosts the advanced settings screen and links it to Play billing and runtime permissions. The
 * activity puts a preference fragment in the container under a tag, connects a BillingClient, and
 * sets the full-version flag when the first in-app purchase has the SKU "fcn_donate". Permission
 * results from the activity are passed to the fragment, found by that tag, so it can re-tick the
 * matching checkbox. The billingClient field is set to null when setup fails or the service
 * disconnects, and onResume builds a new client whenever it finds null. The fragment's pending
 * flags carry the unticked state of each permission-gated checkbox from onResume to onPause.
 */
package com.torlalor.toastfilter;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Only PurchasesUpdatedListener is implemented here, so onPurchasesUpdated is a real override,
 * while the setup and disconnect handlers below are plain methods.
 */
public class AdvancedSettingsActivity extends AppCompatActivity implements PurchasesUpdatedListener
{
    /**
     * Null before onCreate, after a failed setup and after a disconnect. Every use checks for null
     * first, and onResume rebuilds the client when it finds null.
     */
    BillingClient billingClient;

    /**
     * Starts the purchase UI for the single SKU "fcn_donate". The result arrives later through
     * onPurchasesUpdated, but an immediate ITEM_ALREADY_OWNED response grants the full version at
     * once.
     */
    final void launchBillingFlow()
    {
        if(billingClient != null) // just for safety's sake..
        {
            // Records this activity so that onPurchasesUpdated shows the thank-you runnable only
            // when the flow was launched from here.
            MainActivity.currentActivity = this;
            // Billing flow parameters
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSku("fcn_donate");
            builder.setType("inapp");

            BillingFlowParams params = builder.build();
            int responseCode = billingClient.launchBillingFlow(this, params);
            CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "launchBillingFlow: responseCode = " + responseCode);
            // An owner who starts the flow again gets this code straight back and never reaches
            // onPurchasesUpdated with a purchase, so the flag is set here as well.
            if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
                CallUtils.setFullVersion(this, true);
        }
    }

    /**
     * Sets free_add from the first purchase's SKU when the list is non-empty, and otherwise from
     * the response code. For example, a null list with ITEM_ALREADY_OWNED gives true, while a list
     * whose first SKU differs gives false. In that case nothing is written, so a false result here
     * never clears the full-version flag.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onPurchasesUpdated: responseCode = " + responseCode);
        boolean free_add;
        // Only index 0 is checked. If "fcn_donate" is in the second position of the list, it gives
        // false.
        if(purchases != null && purchases.size() > 0)
        {
            // only the first purchase is inspected
            int index = 0;
            Purchase purchase = purchases.get(index);
            String sku = purchase.getSku();
            CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onPurchasesUpdated: sku = " + sku);
            free_add = sku.equals("fcn_donate");
        }
        else
            free_add = (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED);
        // The thank-you runnable runs only if currentActivity still points to this instance. If
        // the flow was started from another activity, it shows nothing here.
        if(free_add)
        {
            // Always ALLOW the PURCHASED product
            CallUtils.setFullVersion(this, true);
            // run Runnable in the current Activity
            if(MainActivity.currentActivity == this)
                runOnUiThread(new AdvancedThankYouRunnable(this));
        }
    }

    /**
     * On an OK result, queries the locally cached in-app purchases and writes the full-version
     * flag either way. With no purchases, or a first SKU other than "fcn_donate", it writes false,
     * so this path can also clear the flag. Any other result ends the connection and drops the
     * client.
     */
    void onBillingSetupFinished(int responseCode) {
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onBillingSetupFinished: responseCode = " + responseCode);
        // access purchased items
        if (responseCode == BillingClient.BillingResponse.OK &&
                billingClient != null) // check again..
        {
            boolean free_add = false;
            // queryPurchases is called only inside the OK branch, because the client must finish
            // setup before it can be queried.
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP); // "inapp"
            if (purchaseResult != null) {
                List<Purchase> items = purchaseResult.getPurchasesList();
                if (items != null) {
                    CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "getPurchasesList: purchases.size = " + items.size());
                    if (items.size() > 0)
                    {
                        // only the first purchase is inspected
                        Purchase item = items.get(0);
                        String sku = item.getSku();
                        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "sku = " + sku);
                        if (sku.equals("fcn_donate"))
                            free_add = true;
                    }
                }
            }
            CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onBillingSetupFinished: fullVersion = " + free_add);
            // Writes false as well as true, so the stored flag always follows the latest
            // successful query.
            CallUtils.setFullVersion(this, free_add);
        }
        else
        {
            // Ends the connection only if the client is ready, then sets the field to null so that
            // the next onResume builds a fresh client.
            if(billingClient != null && billingClient.isReady())
                billingClient.endConnection(); // clean up!
            billingClient = null;
        }
    }

    /**
     * Only sets the field to null. No reconnect is attempted here, and the next onResume creates
     * and connects a new client.
     */
    void onBillingServiceDisconnected() {
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onBillingServiceDisconnected...");
        billingClient = null;
    }

    /**
     * Sets all margins of the elevation_shadow view to zero. It acts only when the view exists, is
     * laid out in a RelativeLayout, and has a non-zero top margin.
     */
    public void hideElevationShadow()
    {
        View shadow = findViewById(R.id.elevation_shadow);
        if(shadow != null)
        {
            ViewGroup.LayoutParams prms = shadow.getLayoutParams();
            if(prms instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams relLayParams = (RelativeLayout.LayoutParams)prms;
                // The top-margin check skips a relayout when the margins are already zero, for
                // example on a repeated call.
                if(relLayParams.topMargin != 0)
                {
                    relLayParams.setMargins(0, 0, 0, 0); // left, top, right, bottom
                    shadow.setLayoutParams(relLayParams);
                    shadow.requestLayout();
                }

            }
        }
    }

    /**
     * Sets up the toolbar, shows the preference fragment, starts the billing connection and
     * cancels the notification that launched the screen, if there was one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onCreate...");

        // Display the fragment as the main content.
        setContentView(R.layout.activity_advanced_settings);

        // Get the Toolbar as ActionBar
        Toolbar toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // The title is blanked because the visible title is the custom toolbar_title TextView
            // set below.
            actionBar.setTitle("");
            // For drawing the Toolbar icon
            ImageView iconToolbar = (ImageView)findViewById(R.id.toolbar_icon);
            if(iconToolbar != null)
                iconToolbar.setOnClickListener(new AdvancedBackClickListener(this));
            // For drawing the Toolbar back button
            ImageView buttonBack = (ImageView)findViewById(R.id.toolbar_back);
            if(buttonBack != null)
                buttonBack.setOnClickListener(new AdvancedToolbarClickListener(this));
        }

        // Looked up through the toolbar rather than the activity, so the title view must be inside
        // app_toolbar.
        TextView txtToolbar = (TextView)toolbar.findViewById(R.id.toolbar_title);
        txtToolbar.setText(R.string.label_advanced_settings);

        // Display the preference fragment
        AdvancedPrefsFragment fragment = new AdvancedPrefsFragment();
        // This tag is the key that onRequestPermissionsResult uses to find the fragment again. The
        // two strings must stay identical.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment, "tagPrefsAdvancedFragment").commit();

        //***********************
        // Setup billing
        //***********************
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        billingBuilder.setListener(this);
        // The field is set before onResume runs, so the null check there does not create a second
        // client on first start.
        billingClient = billingBuilder.build();
        // before calling queryPurchases, you must wait to be notified that the client is ready via BillingClientStateListener.onBillingSetupFinished.
        billingClient.startConnection(new AdvancedBillingListener(this));

        // cancel notification(s), if exists...
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 stands for no extra. Only ids of 0 or more are cancelled, so an intent without
            // "notify_id" leaves notifications alone.
            int notifyId = intent.getIntExtra("notify_id", -1);
            if(notifyId >= 0)
            {
                NotificationManager notifyMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // cancel notification(s), if exists...
                notifyMan.cancel(notifyId);
            }
        }
    }

    /**
     * Maps the two request codes used by the fragment to a granted flag and a reject flag, then
     * passes them to the fragment. Unknown codes return early and leave the preferences untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onRequestPermissionsResult... requestCode = " + requestCode);
        boolean permGranted = false;
        boolean isReject = false;
        switch(requestCode)
        {
            // The missed-calls request also asks for READ_CONTACTS, but only the READ_CALL_LOG
            // entry decides permGranted. A denied READ_CONTACTS does not matter.
            case 16327: // missed calls (READ_CALL_LOG)
                for(int index = 0; index < permissions.length; ++index)
                {
                    // The loop stops at the first matching entry. If the permission is absent from
                    // the result arrays, permGranted stays false.
                    if(permissions[index].equals(Manifest.permission.READ_CALL_LOG))
                    {
                        permGranted = (results[index] == PackageManager.PERMISSION_GRANTED);
                        break;
                    }
                }
                break;
            // isReject tells updatePermissionPrefs to update pref_key_reject instead of
            // pref_key_notify_missed.
            case 16328: // reject calls (CALL_PHONE)
                isReject = true;
                for(int index = 0; index < permissions.length; ++index)
                {
                    if(permissions[index].equals(Manifest.permission.CALL_PHONE))
                    {
                        if(results[index] == PackageManager.PERMISSION_GRANTED)
                            permGranted = true;
                        break;
                    }
                }
                break;
            default:
                return;
        }
        CallUtils.log(AdvancedSettingsActivity.class.getSimpleName(), "onRequestPermissionsResult... granted = " + permGranted);
        // modify preferences, if required...
        Fragment fragment = getFragmentManager().findFragmentByTag("tagPrefsAdvancedFragment");
        // instanceof is false for null, so a missing fragment (for example, one not yet restored)
        // is skipped.
        if(fragment instanceof AdvancedPrefsFragment)
            ((AdvancedPrefsFragment)fragment).updatePermissionPrefs(permGranted, isReject);
    }

    /**
     * Posts a refresh runnable to the toolbar so it runs after the pending layout pass. It also
     * reconnects billing if the client was dropped by a failed setup or a disconnect.
     */
    @Override
    protected void onResume() {
        super.onResume();

        View toolBar = findViewById(R.id.app_toolbar);
        if(toolBar != null)
        {
            toolBar.post(new AdvancedRefreshRunnable(this));
        }

        // Null only after onBillingSetupFinished failed or onBillingServiceDisconnected ran. A
        // client that is still connecting is left alone.
        if (billingClient == null) {
            BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
            billingBuilder.setListener(this);
            billingClient = billingBuilder.build();
            // before calling queryPurchases, you must wait to be notified that the client is ready via BillingClientStateListener.onBillingSetupFinished.
            billingClient.startConnection(new AdvancedBillingCallback(this));
        }
    }

    /**
     * This fragment shows the preferences for the advanced settings.
     */
    public static class AdvancedPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Set in onResume when a checkbox was stored as ticked but its permission has since been
         * revoked, and the box was unticked for display. onPause ticks it again, and a grant
         * through updatePermissionPrefs clears the flag.
         */
        private boolean missedCallsPending = false;
        private boolean rejectPending = false;
        /**
         * Maps the stored font-size alias to its display label by index, using fontsizeAlias and
         * fontsize as parallel arrays. If the stored alias equals fontsizeAlias[2], it returns
         * fontsize[2]. A missing key or an unknown alias returns an empty summary.
         */
        private String getFontSizeSummary()
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String fontSize = "";
            String fontSizeId = prefs.getString("pref_key_font_size","");
            String[] fontSizes = getActivity().getResources().getStringArray(R.array.fontsize);
            String[] fontSizeIds = getActivity().getResources().getStringArray(R.array.fontsizeAlias);
            // The loop runs over the alias array, so the label array needs at least as many
            // entries, or it throws for a match beyond its end.
            for(int i=0; i < fontSizeIds.length; ++i)
            {
                if(fontSizeIds[i].equals(fontSizeId))
                {
                    fontSize = fontSizes[i];
                    break;
                }
            }
            return fontSize;
        }

        /**
         * Removes the whole "please note" category when the app has the full version or CallUtils
         * reports a new version. It runs on every resume, so a purchase made from this screen
         * takes effect on the next resume.
         */
        public void removePleaseNoteCategory()
        {
            boolean fullVersion = CallUtils.hasFullVersion(getActivity(), true);
            // Either condition is enough. For example, full version false and new version true
            // still removes the category.
            boolean disabled = fullVersion || CallUtils.isNewVersion(getActivity());
            if(disabled)
            {
                PreferenceCategory prefCat = (PreferenceCategory) findPreference("pref_key_please_note");
                if(prefCat != null)
                {
                    prefCat.removeAll();
                    getPreferenceScreen().removePreference(prefCat);
                }
            }
        }

        /**
         * Ticks the checkbox whose permission was just granted and clears its pending flag. A
         * denial changes nothing, so the box stays unticked as it was set before the request.
         */
        public void updatePermissionPrefs(boolean permGranted, boolean isReject)
        {
            CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "onRequestPermissionsResult... granted = " + permGranted);
            if(permGranted)
            {
                if(!isReject)
                {
                    missedCallsPending = false;
                    Preference prefNotifyMissed = findPreference("pref_key_notify_missed");
                    if(prefNotifyMissed != null)
                        ((CheckBoxPreference)prefNotifyMissed).setChecked(true); // set CheckBoxPreference to TRUE
                }
                else
                {
                    rejectPending = false;
                    Preference prefReject = findPreference("pref_key_reject");
                    if(prefReject != null)
                        ((CheckBoxPreference)prefReject).setChecked(true); // set CheckBoxPreference to TRUE
                }
            }
        }

        /**
         * Loads the preference XML, colours the category titles, attaches the donate click
         * listener, and enables the four appearance preferences only when enhanced design is on.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs_advanced);
            CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "onCreate...");

            // get preference categories to colorize titles
            PreferenceCategory dummyCat = (PreferenceCategory) findPreference("pref_key_dummy");
            // A colour of 0 is passed to the two dummy categories. The accent colour is applied
            // only to the named categories below.
            if(dummyCat != null && dummyCat instanceof PrefsCategory)
            {
                PrefsCategory prefsCat = (PrefsCategory) dummyCat;
                prefsCat.setTitleColor(0); // disable title color
            }
            dummyCat = (PreferenceCategory) findPreference("pref_key_dummy2");
            if(dummyCat != null && dummyCat instanceof PrefsCategory)
            {
                PrefsCategory prefsCat = (PrefsCategory) dummyCat;
                prefsCat.setTitleColor(0); // disable title color
            }
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("pref_key_look_and_feel");
            if(prefCat != null && prefCat instanceof PrefsCategory)
            {
                // Set prefs title color like AppCompatActivity sets Titles...
                PrefsCategory prefsCat = (PrefsCategory) prefCat;
                prefsCat.setTitleColor(getResources().getColor(R.color.colorAccent));
            }
            prefCat = (PreferenceCategory) findPreference("pref_key_please_note");
            if(prefCat != null && prefCat instanceof PrefsCategory)
            {
                // Set prefs title color like AppCompatActivity sets Titles...
                PrefsCategory prefsCat = (PrefsCategory) prefCat;
                prefsCat.setTitleColor(getResources().getColor(R.color.colorAccent));
            }
            prefCat = (PreferenceCategory) findPreference("pref_key_notifications");
            if(prefCat != null && prefCat instanceof PrefsCategory)
            {
                // Set prefs title color like AppCompatActivity sets Titles...
                PrefsCategory prefsCat = (PrefsCategory) prefCat;
                prefsCat.setTitleColor(getResources().getColor(R.color.colorAccent));
            }
            prefCat = (PreferenceCategory) findPreference("pref_key_forwarded_calls");
            if(prefCat != null && prefCat instanceof PrefsCategory)
            {
                // Set prefs title color like AppCompatActivity sets Titles...
                PrefsCategory prefsCat = (PrefsCategory) prefCat;
                prefsCat.setTitleColor(getResources().getColor(R.color.colorAccent));
            }


            // Clicking the full-version preference goes through DonatePreferenceClickListener,
            // which receives this fragment.
            Preference preference = findPreference("pref_key_full_version");
            if(preference != null)
            {
                preference.setOnPreferenceClickListener(new DonatePreferenceClickListener(this));
            }

            // The same four preferences are enabled or disabled again in onSharedPreferenceChanged
            // when this key changes. Both places must list the same keys.
            boolean beautiful = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_enhanced_design", false);

            Preference prefFontSize = findPreference("pref_key_font_size");
            if(prefFontSize != null)
            {
                prefFontSize.setSummary(getFontSizeSummary());
                prefFontSize.setEnabled(beautiful);
                prefFontSize.setSelectable(beautiful);
            }

            Preference prefTextColor = findPreference("pref_key_text_color");
            if(prefTextColor != null)
            {
                prefTextColor.setEnabled(beautiful);
                prefTextColor.setSelectable(beautiful);
            }

            Preference prefBkgndColor = findPreference("pref_key_bkgnd_color");
            if(prefBkgndColor != null)
            {
                prefBkgndColor.setEnabled(beautiful);
                prefBkgndColor.setSelectable(beautiful);
            }

            Preference prefDrawBorder = findPreference("pref_key_draw_border");
            if(prefDrawBorder != null)
            {
                prefDrawBorder.setEnabled(beautiful);
                prefDrawBorder.setSelectable(beautiful);
            }
        }

        /**
         * Unregistering comes first. Otherwise, ticking a pending checkbox again would fire
         * onSharedPreferenceChanged, which would untick it again and repeat the permission
         * request.
         */
        @Override
        public void onPause()
        {
            // With the listener removed, the calls to setChecked(true) below put the stored value
            // back without triggering a request.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // If enabled, but the required permission was revoked...
            if(missedCallsPending)
            {
                // restore the missed calls checkbox to TRUE
                Preference prefNotifyMissed = findPreference("pref_key_notify_missed");
                if(prefNotifyMissed != null)
                    ((CheckBoxPreference)prefNotifyMissed).setChecked(true); // set CheckBoxPreference to TRUE
                missedCallsPending = false;
            }
            // As with missed calls, only a box that onResume unticked for display gets ticked
            // again here.
            if(rejectPending)
            {
                // restore the reject checkbox to TRUE
                Preference prefReject = findPreference("pref_key_reject");
                if(prefReject != null)
                    ((CheckBoxPreference)prefReject).setChecked(true); // set CheckBoxPreference to TRUE
                rejectPending = false;
            }
            super.onPause();
        }

        /**
         * Hides the note category if needed, then unticks any checkbox whose permission was
         * revoked and marks it pending. The listener is registered last, so these calls to
         * setChecked(false) do not count as changes.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            // Placed after super.onResume so the preference screen is in place before the category
            // is removed.
            removePleaseNoteCategory();

            CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "onResume...");
            // Reset on every resume so a stale flag from a previous cycle cannot tick the box
            // again in onPause once the permission is back.
            missedCallsPending = false;
            boolean missedCalls = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_notify_missed", false);
            if(missedCalls) // if enabled...
            {
                // check the required permission again
                int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
                CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "permission = " + permission);
                if(permission != PackageManager.PERMISSION_GRANTED)
                {
                    // toggle the missed calls checkbox to FALSE
                    Preference prefNotifyMissed = findPreference("pref_key_notify_missed");
                    if(prefNotifyMissed != null)
                    {
                        ((CheckBoxPreference)prefNotifyMissed).setChecked(false); // set CheckBoxPreference to FALSE
                        missedCallsPending = true;
                    }
                }
            }
            rejectPending = false;
            boolean isReject = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_reject", false);
            if(isReject) // if enabled...
            {
                // check the required permission again
                int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "permission(CALL_PHONE) = " + permission);
                if(permission != PackageManager.PERMISSION_GRANTED)
                {
                    // toggle the reject checkbox to FALSE
                    Preference prefReject = findPreference("pref_key_reject");
                    if(prefReject != null)
                    {
                        ((CheckBoxPreference)prefReject).setChecked(false); // set CheckBoxPreference to FALSE
                        rejectPending = true;
                    }
                }
            }
            // Registering only after the checks means the calls to setChecked(false) above never
            // reach onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Keeps the summary and enabled states in sync and shows a sample toast after any
         * appearance change. When a permission-gated box is ticked without its permission, it
         * unticks the box and requests the permission.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "onSharedPreferenceChanged: key = " + key);
            boolean refreshExample = false;
            // Any key from font size, enhanced design, text colour, background colour and draw
            // border sets refreshExample, so one sample toast reflects the combined settings.
            if(key.equals("pref_key_font_size"))
            {
                Preference prefFontSize = findPreference("pref_key_font_size");
                if(prefFontSize != null)
                {
                    prefFontSize.setSummary(getFontSizeSummary());
                }
                refreshExample = true;
            }
            if(key.equals("pref_key_enhanced_design"))
            {
                boolean beautiful = prefs.getBoolean(key, false);
                CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "onSharedPreferenceChanged: beautiful = " + beautiful);
                Preference prefFontSize = findPreference("pref_key_font_size");
                if(prefFontSize != null)
                {
                    prefFontSize.setEnabled(beautiful);
                    prefFontSize.setSelectable(beautiful);
                }
                Preference prefTextColor = findPreference("pref_key_text_color");
                if(prefTextColor != null)
                {
                    prefTextColor.setEnabled(beautiful);
                    prefTextColor.setSelectable(beautiful);
                }
                Preference prefBkgndColor = findPreference("pref_key_bkgnd_color");
                if(prefBkgndColor != null)
                {
                    prefBkgndColor.setEnabled(beautiful);
                    prefBkgndColor.setSelectable(beautiful);
                }
                Preference prefDrawBorder = findPreference("pref_key_draw_border");
                if(prefDrawBorder != null)
                {
                    prefDrawBorder.setEnabled(beautiful);
                    prefDrawBorder.setSelectable(beautiful);
                }
                refreshExample = true;
            }
            // The colour values are only logged in hex. The defaults apply only when the key has
            // no stored value.
            if(key.equals("pref_key_text_color"))
            {
                int colorText = prefs.getInt(key, -12308432);
                CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "colorText = " + Integer.toHexString(colorText));
                refreshExample = true;
            }
            if(key.equals("pref_key_bkgnd_color"))
            {
                int colorBkgnd = prefs.getInt(key, -520093697);
                CallUtils.log(AdvancedPrefsFragment.class.getSimpleName(), "colorBkgnd = " + Integer.toHexString(colorBkgnd));
                refreshExample = true;
            }
            if(key.equals("pref_key_draw_border"))
            {
                refreshExample = true;
            }
            // Reads the current design flag again, because the changed key may not be
            // pref_key_enhanced_design.
            if(refreshExample)
            {
                boolean beautiful = prefs.getBoolean("pref_key_enhanced_design", false);
                CallUtils.showForwardedCallToast(getActivity(), beautiful, -1, false);
            }
            // Unticking the box fires this listener again with the value false, which ends without
            // action. So the request is sent once per attempt to tick the box.
            if(key.equals("pref_key_notify_missed"))
            {
                boolean missedCalls = prefs.getBoolean("pref_key_notify_missed", false);
                if(missedCalls) // if enabled...
                {
                    // check the required permission again
                    int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
                    if(permission != PackageManager.PERMISSION_GRANTED)
                    {
                        // toggle the missed calls checkbox to FALSE
                        Preference prefNotifyMissed = findPreference("pref_key_notify_missed");
                        if(prefNotifyMissed != null)
                        {
                            ((CheckBoxPreference) prefNotifyMissed).setChecked(false); // set CheckBoxPreference to FALSE
                            // Request code 16327 must match the case in
                            // AdvancedSettingsActivity.onRequestPermissionsResult, which ticks the
                            // box again on a grant.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, 16327);
                        }
                    }
                }
            }
            // Same pattern as missed calls, but for CALL_PHONE with its own request code.
            if(key.equals("pref_key_reject"))
            {
                boolean isReject = prefs.getBoolean("pref_key_reject", false);
                if(isReject) // if enabled...
                {
                    // check the required permission again
                    int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                    if(permission != PackageManager.PERMISSION_GRANTED)
                    {
                        // toggle the reject checkbox to FALSE
                        Preference prefReject = findPreference("pref_key_reject");
                        if(prefReject != null)
                        {
                            ((CheckBoxPreference) prefReject).setChecked(false); // set CheckBoxPreference to FALSE
                            // Request code 16328 sets isReject in the activity handler, so the
                            // grant ticks pref_key_reject.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 16328);
                        }
                    }
                }
            }
        }
    }
}
