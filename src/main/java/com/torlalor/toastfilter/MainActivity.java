/*
 * Hosts the main screen: a two-page ViewPager (status and settings) under a toolbar, an options
 * menu, click handlers named in the layouts, and Google Play Billing for one in-app product.
 * onCreate builds the pager, stores the first installed version and install time in the "AppData"
 * preferences, and opens a billing connection; onResume reopens it whenever billingClient was
 * cleared and posts a status refresh. The billing callbacks and the buy flow end in
 * CallUtils.setFullVersion, and updateStatus and updateVersionDetails read that flag, the install
 * time and the running services to paint the status texts. A null billingClient is the shared sign
 * that no usable connection exists, and it hides the buy menu item.
 */
package com.torlalor.toastfilter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    BillingClient billingClient;
    /**
     * Assigned by the adapter whenever it creates page 0.
     */
    MainActivityFragment mainFragment;
    /**
     * Set only in launchBillingFlow; onPurchasesUpdated compares it with this, so only the
     * instance that started a purchase shows the thank-you.
     */
    public static Activity currentActivity;

    /**
     * Page order is fixed: 0 is status, 1 is settings; onResume relies on index 1 to show the
     * advanced-settings button.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private MainActivity activity = null;

        public TabPagerAdapter(FragmentManager fm, MainActivity act) {
            super(fm);
            activity = act;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result;
            switch(position) {
                case 0: result = MainActivity.this.getString(R.string.tab_status); break;
                case 1: result = MainActivity.this.getString(R.string.tab_settings); break;
                default: result = null;
            }
            return result;
        }

        /**
         * FragmentPagerAdapter calls this only when the page's fragment is not already in the
         * FragmentManager, so mainFragment is refreshed only on those creations; other positions
         * return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            if (position == 0) {
                MainActivityFragment mf = MainActivityFragment.newInstance();
                activity.mainFragment = mf;
                result = mf;
            } else if (position == 1) {
                MessageSettingsFragment msf = MessageSettingsFragment.newInstance();
                result = msf;
            }

            return result;
        }
    }

    /**
     * On OK with a client, queries the cached INAPP purchases synchronously and keeps the
     * connection open; full version is true only if the first purchase has the "fcn_donate" SKU.
     * Otherwise it ends the connection and clears billingClient so onResume builds a new one.
     */
    void onBillingSetupFinished(int billingResponseCode) {
        CallUtils.log(MainActivity.class.getSimpleName(), "onBillingSetupFinished: responseCode = " + billingResponseCode);
        boolean fullVersion = false;
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            if (billingClient != null) {
                Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (pr != null) {
                    List<Purchase> purchases = pr.getPurchasesList();
                    if (purchases != null) {
                        CallUtils.log(MainActivity.class.getSimpleName(), "getPurchasesList: purchases.size = " + purchases.size());
                        if (purchases.size() > 0) {
                            // Only the first purchase is checked
                            Purchase p = purchases.get(0);
                            String sku = p.getSku();
                            CallUtils.log(MainActivity.class.getSimpleName(), "sku = " + sku);
                            if (sku.equals("fcn_donate")) {
                                fullVersion = true;
                            }
                        }
                    }
                }
                CallUtils.log(MainActivity.class.getSimpleName(), "onBillingSetupFinished: fullVersion = " + fullVersion);
                // Also written when no matching purchase is found, so a stored full version is
                // reset to false on every successful check.
                CallUtils.setFullVersion(this, fullVersion);
                return;
            }
        }
        // Reached when the response is not OK or no client exists; endConnection is called only on
        // a ready client.
        if (billingClient != null) {
            if (billingClient.isReady()) {
                billingClient.endConnection();
            }
        }
        billingClient = null;
    }

    void onBillingServiceDisconnected() {
        CallUtils.log(MainActivity.class.getSimpleName(), "onBillingServiceDisconnected...");
        // Clearing the client hides the buy item in onMenuOpened and makes the next onResume
        // reconnect.
        billingClient = null;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        CallUtils.log(MainActivity.class.getSimpleName(), "onPurchasesUpdated: responseCode = " + responseCode);
        boolean purchaseReceived = false;
        if (purchases != null && purchases.size() > 0) {
            // We only have one In-App product to sell for now.
            Purchase purchase = purchases.get(0);
            String sku = purchase.getSku();
            CallUtils.log(MainActivity.class.getSimpleName(), "onPurchasesUpdated: sku = " + sku);
            if (sku.equals("fcn_donate")) {
                purchaseReceived = true;
            }
        } else {
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                purchaseReceived = true;
            }
        }

        if (purchaseReceived) {
            CallUtils.setFullVersion(this, true);
            if (currentActivity == this) {
                // Runs on the UI thread because the billing listener may call back on another
                // thread.
                runOnUiThread(new MainThankYouRunnable(this));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CallUtils.log(MainActivity.class.getSimpleName(), "onCreate...");
        // With readAgain false, the defaults from prefs_advanced are applied only once, leaving
        // user-changed values alone.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_advanced, false);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        pagerAdapter = new TabPagerAdapter(getFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new MainPageChangeListener(this));

        PagerTabStrip pt = (PagerTabStrip) findViewById(R.id.pager_header);
        if (pt != null) {
            pt.setDrawFullUnderline(false);
            pt.setTabIndicatorColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryText, null));
        }

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }

        CallUtils.log(MainActivity.class.getSimpleName(), "CurrentVersion = 9");
        SharedPreferences sp = getSharedPreferences("AppData", MODE_PRIVATE);
        int installedVersion = sp.getInt("InstalledVersion", -1);
        CallUtils.log(MainActivity.class.getSimpleName(), "InstalledVersion = " + installedVersion);
        // Written only when absent, so it keeps the version of the first install; updateStatus
        // shows What's New only when this stored value is below 9.
        if (installedVersion < 0) {
            sp.edit().putInt("InstalledVersion", 9).apply();
        } 

        // The install time is the start of the trial countdown in updateVersionDetails.
        long installedTime = sp.getLong("InstalledTime", -1);
        CallUtils.log(MainActivity.class.getSimpleName(), "InstalledTime = " + installedTime);
        if (installedTime < 0) { // Only set it if it wasn't set before!
            long now = System.currentTimeMillis();
            sp.edit().putLong("InstalledTime", now).apply();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdvanced);
        fab.setOnClickListener(new MainAdvancedButtonListener(this));
        // Starts hidden; onResume shows it only while the settings page (index 1) is current.
        fab.setVisibility(View.INVISIBLE);

        BillingClient.Builder bba = BillingClient.newBuilder(this);
        bba.setListener(this);
        billingClient = bba.build();
        BillingClientStateListener listener = new MainBillingListener(this);
        // Connection results arrive through MainBillingListener; purchase results arrive through
        // onPurchasesUpdated because this activity is the builder's listener.
        billingClient.startConnection(listener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // The buy item is only offered without full version and with a billing client
        boolean cancelEnabled = CallUtils.hasFullVersion(this, true) ? false : true;
        cancelEnabled = !cancelEnabled ? false : billingClient == null ? false : true;

        // The send item is shown only when log text exists; enable and disable logging are shown
        // as exclusive alternatives.
        boolean logAvailable = CallUtils.hasLogText();
        boolean loggingEnabled = CallUtils.isLoggingEnabled();
        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.action_buy);
            if (mi != null) {
                mi.setEnabled(cancelEnabled);
                mi.setVisible(cancelEnabled);
            }
            mi = menu.findItem(R.id.action_enable_logging);
            if (mi != null) {
                mi.setEnabled(!loggingEnabled);
                mi.setVisible(!loggingEnabled);
            }
            mi = menu.findItem(R.id.action_disable_logging);
            if (mi != null) {
                mi.setEnabled(loggingEnabled);
                mi.setVisible(loggingEnabled);
            }
            mi = menu.findItem(R.id.action_send_log);
            if (mi != null) {
                mi.setEnabled(logAvailable);
                mi.setVisible(logAvailable);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            onBillingSetupFinished(0);
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_advanced_settings) {
            Intent i = new Intent(this, AdvancedSettingsActivity.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_buy) {
            launchBillingFlow();
            return true;
        }

        // An empty log does nothing but still consumes the selection; otherwise the text goes out
        // through a system chooser as plain text.
        if (id == R.id.action_send_log) {
            String logText = CallUtils.getLogText();
            if (logText.length() > 0) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, logText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.label_action_send_log)));
            }
            return true;
        }

        if (id == R.id.action_enable_logging) {
            CallUtils.setLoggingEnabled(true);
            return true;
        }

        if (id == R.id.action_disable_logging) {
            CallUtils.setLoggingEnabled(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a sample toast styled by the "pref_key_enhanced_design" preference, which defaults to
     * false.
     */
    public void onTest(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useEnhancedDesign = prefs.getBoolean("pref_key_enhanced_design", false);
        CallUtils.showForwardedCallToast(this, useEnhancedDesign, 1, false);
    }

    /**
     * Flips the "disabled" flag and repaints tvAppEnabled at once; updateStatus paints the same
     * view from the same key.
     */
    public void onEnableDisableApp(View view) {
        SharedPreferences sp = getSharedPreferences("AppData", MODE_PRIVATE);
        boolean disabled = sp.getBoolean("disabled", false);
        disabled = !disabled;
        sp.edit().putBoolean("disabled", disabled).apply();
        TextView tvEnabled = (TextView) findViewById(R.id.tvAppEnabled);
        tvEnabled.setTextColor(ResourcesCompat.getColor(getResources(),
                disabled ? R.color.colorStateRed : R.color.colorStateGreen, null));
        tvEnabled.setText(disabled ? R.string.disabled : R.string.enabled);
    }

    public void onVibrate(View view) {
        // The caller's view must be a CheckBox, or the cast throws.
        boolean useVibration = ((CheckBox) view).isChecked();
        SharedPreferences sp = getSharedPreferences("AppData", MODE_PRIVATE);
        sp.edit().putBoolean("UseVibration", useVibration).apply();
    }

    /**
     * Three outcomes: full version (green), not a new version (red, limited), or a trial that is
     * either expired (red) or counting down (green). Example: installed 5 h 40 min ago, integer
     * division gives 5 elapsed hours, so 23 - 5 = 18 hours are shown.
     */
    final void updateVersionDetails() {
        final int TEST_VERSION_HOURS = 23;
        TextView tv = (TextView) findViewById(R.id.tvVersionDetails);
        if (tv != null) {
            boolean fullVersion = CallUtils.hasFullVersion(this, true);
            @ColorRes int stateColor = R.color.colorStateGreen;
            if (fullVersion) {
                tv.setTextColor(ResourcesCompat.getColor(getResources(), stateColor, null));
                tv.setText(R.string.full_version);
            } else {
                boolean isNewVersion = CallUtils.isNewVersion(this);
                if (isNewVersion == false) {
                    stateColor = R.color.colorStateRed;
                    tv.setTextColor(ResourcesCompat.getColor(getResources(), stateColor, null));
                    tv.setText(R.string.limited_version);
                } else {
                    boolean expired = CallUtils.isTrialExpired(this);
                    stateColor = expired ? R.color.colorStateRed : R.color.colorStateGreen;
                    tv.setTextColor(ResourcesCompat.getColor(getResources(), stateColor, null));
                    if (expired == false) {
                        // Uses the InstalledTime stored in onCreate; -1 is only the fallback when
                        // the key is missing.
                        long installedTime = getSharedPreferences("AppData", MODE_PRIVATE).getLong("InstalledTime", -1);
                        long timeNow = System.currentTimeMillis();
                        long mSeconds = timeNow - installedTime;
                        long hoursLeft = TEST_VERSION_HOURS - (mSeconds / (1000 * 60 * 60));
                        tv.setText(String.format(getString(R.string.test_version_expired_soon), Long.toString(hoursLeft)));
                    } else {
                        tv.setText(R.string.test_version_expired);
                    }
                }
            }
        }

        // MainActivityFragment hides the button only when its view is created, so a purchase made
        // later is reflected here.
        if (CallUtils.hasFullVersion(this, true) == true) {
            View buyButton = findViewById(R.id.btnBuyFullVersion);
            if (buyButton != null) {
                buyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Aligns the shadow under the tab strip, checks whether ToastFilterService runs, paints the
     * status texts, then runs the one-time What's New and focus steps.
     */
    public void updateStatus() {

        View pagerHeader = findViewById(R.id.pager_header);
        if (pagerHeader != null) {
            int pagerHeaderHeight = pagerHeader.getHeight();
            // A height of 0 means the header is not laid out yet; onResume posts the refresh to
            // the header so a laid-out height is usually available.
            if (pagerHeaderHeight > 0) {
                View vShadow = findViewById(R.id.elevation_shadow);
                if (vShadow != null) {
                    ViewGroup.LayoutParams params = vShadow.getLayoutParams();
                    if (params instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
                        // The margin is reassigned only when it differs, so repeated refreshes do
                        // not request layout when nothing changed.
                        if (pagerHeaderHeight != rlp.topMargin) {
                            rlp.setMargins(0, pagerHeaderHeight, 0, 0);
                            vShadow.setLayoutParams(rlp);
                            vShadow.requestLayout();
                        }
                    }
                }
            }
        }

        boolean isRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            CallUtils.log(MainActivity.class.getSimpleName(), service.service.getClassName());
            // The service is matched by its fully qualified class name; the loop stops at the
            // first match.
            if (ToastFilterService.class.getName().equals(service.service.getClassName())) {
                CallUtils.log(MainActivity.class.getSimpleName(), "Service is running!");
                isRunning = true;
                break;
            }
        }

        TextView tv = (TextView) findViewById(R.id.tvRunningOrNot);
        tv.setTextColor(ResourcesCompat.getColor(getResources(),
                isRunning ? R.color.colorStateGreen : R.color.colorStateRed, null));
        tv.setText(isRunning ? R.string.enabled : R.string.disabled);


        SharedPreferences sp = getSharedPreferences("AppData", MODE_PRIVATE);
        boolean disabled = sp.getBoolean("disabled", false);

        tv = (TextView) findViewById(R.id.tvAppEnabled);
        tv.setTextColor(ResourcesCompat.getColor(getResources(),
                disabled ? R.color.colorStateRed : R.color.colorStateGreen, null));
        tv.setText(disabled ? R.string.disabled : R.string.enabled);

        updateVersionDetails();

        int WHATS_NEW_LATEST_VERSION = 9;
        int installedVersion = sp.getInt("InstalledVersion", -1);
        int whatsNewVersion = sp.getInt("WhatsNewVersion", -1);
        // Storing WhatsNewVersion = 9 before showing the dialog keeps it from appearing again. A
        // fresh install stores InstalledVersion 9 in onCreate, so it never sees the dialog.
        if (installedVersion < WHATS_NEW_LATEST_VERSION && whatsNewVersion < WHATS_NEW_LATEST_VERSION) {
            sp.edit().putInt("WhatsNewVersion", WHATS_NEW_LATEST_VERSION).apply();
            DialogHelper.showAlert(this, R.string.whats_new, R.string.whats_new_content);
        }

        // Runs once: the first time a new-version install finds the service running,
        // SwitchedToSettings is stored and, if no captured message is saved yet, the message field
        // gets focus.
        if (CallUtils.isNewVersion(this) == true &&
                isRunning == true &&
                sp.getBoolean("SwitchedToSettings", false) == false) {
            sp.edit().putBoolean("SwitchedToSettings", true).apply();
            final String yourMessage = sp.getString("YourMessage", "");
            if (yourMessage.isEmpty()) {
                EditText edit = (EditText)findViewById(R.id.editCapturedMessage);
                if (edit != null) {
                    // The 600 ms delay gives the pager time to settle before MainFocusEditRunnable
                    // works on the field.
                    edit.postDelayed(new MainFocusEditRunnable(this, edit), 600);
                }
            }
        }
    }

    public void onOpenAccessibilitySettings(View view) {
        Intent myIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The status refresh posted in onResume picks up the service state when the user returns
        // from the settings screen.
        startActivityForResult(myIntent, 0);
    }

    public void onBuyFullVersion(View view) {
        launchBillingFlow();
    }

    /**
     * Does nothing without a billing client. currentActivity is set first so onPurchasesUpdated
     * can tell this instance launched the flow.
     */
    private void launchBillingFlow() {
        if (billingClient != null) {
            currentActivity = this;
            BillingFlowParams flowParams = BillingFlowParams
                    .newBuilder()
                    .setSku("fcn_donate") // We only have one In-App product to sell for now.
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            int responseCode = billingClient.launchBillingFlow(this, flowParams);
            CallUtils.log(MainActivity.class.getSimpleName(), "launchBillingFlow: responseCode = " + responseCode);
            // An already owned item is treated as full version right away, without waiting for
            // onPurchasesUpdated.
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                CallUtils.setFullVersion(this, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View pagerHeader = findViewById(R.id.pager_header);
        if (pagerHeader != null) {
            // Posting to the header delays the refresh until after the pending layout pass, so
            // updateStatus can read the header height.
            pagerHeader.post(new MainRefreshRunnable(this));
        }

        // Rebuilds the connection that onBillingSetupFinished or onBillingServiceDisconnected
        // cleared.
        if (billingClient == null) {
            BillingClient.Builder bba = BillingClient.newBuilder(this);
            bba.setListener(this);
            billingClient = bba.build();
            BillingClientStateListener listener = new MainBillingCallback(this);
            billingClient.startConnection(listener);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdvanced);
        int index = viewPager.getCurrentItem();
        fab.setVisibility((index == 1) ? View.VISIBLE : View.INVISIBLE);
    }
}
