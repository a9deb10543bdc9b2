/*
 * Static helpers shared across the app, built on three pieces of shared state. The first is a
 * static log buffer that collects lines only while logging is switched on. The second is the
 * AppData preferences, which hold the install version, install time, purchase flag and toast
 * settings. The third is a static Vibrator that showForwardedCallToast starts and stopVibration
 * ends. The licence checks build on each other: hasFullVersion combines the stored purchase flag
 * with isNewVersion and isTrialExpired. The other methods wrap system services for the toast,
 * missed-call notifications, contact lookup and the SIM and network country codes.
 */
package com.torlalor.toastfilter;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the activities and the service share: the log, the full version and the trial kept in the
 * AppData preferences, the forwarded-call toast with its vibration, notifications, contacts and
 * the countries of the phone.
 */
public class CallUtils {

    /**
     * Result of lookupContact; displayName comes from the matching contact row, and photo stays
     * null when the contact has no photo URI or its stream cannot be read.
     */
    static class ContactInfo {
        String displayName;
        Bitmap photo;
    }

    /**
     * One channel id serves every missed-call notification; showMissedCallNotification registers
     * it before each post.
     */
    private static final String CHANNEL_CALLS = "calls";
    /**
     * One trial length of 24 h, 86,400,000 ms, measured from the stored InstalledTime.
     */
    private static final long TRIAL_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Grows for the life of the process while logging is on; only logBufferClear empties it, so
     * switching logging off keeps what was already collected.
     */
    private static final StringBuilder logText = new StringBuilder();
    private static boolean loggingEnabled = false;
    /**
     * Held between showForwardedCallToast and stopVibration, because the repeating pattern runs
     * until cancel is called on this same instance.
     */
    private static Vibrator vibrator;

    /**
     * Every AppData read and write in this class goes through this private file, which the
     * activities and tests open under the same name.
     */
    private static SharedPreferences appData(Context context) {
        return context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }

    /**
     * Always writes to Logcat; the in-memory copy, which the main menu can send, is added to only
     * while loggingEnabled is true.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        if (loggingEnabled) {
            logText.append(tag).append(": ").append(msg).append('\n');
        }
    }

    public static void logBufferClear() {
        logText.setLength(0);
    }

    public static boolean hasLogText() {
        return logText.length() > 0;
    }

    public static String getLogText() {
        return logText.toString();
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Only gates later log calls; it neither clears nor trims the buffer.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Written with apply, so the value changes in memory at once and reaches disk later.
     */
    public static void setFullVersion(Context context, boolean fullVersion) {
        appData(context).edit().putBoolean("FullVersion", fullVersion).apply();
    }

    /**
     * Installs from version 9 on store InstalledVersion 9; an older install stored a lower one.
     */
    public static boolean isNewVersion(Context context) {
        // A missing key gives -1, so nothing stored reads as an older install; 8 gives false and 9
        // gives true.
        return appData(context).getInt("InstalledVersion", -1) >= 9;
    }

    public static boolean isTrialExpired(Context context) {
        // A missing InstalledTime (-1) counts as expired. Example: an install 23 h 59 min ago
        // gives 86,340,000 ms elapsed, under 86,400,000, so the trial runs; at exactly 24 h the >=
        // makes it expired.
        long installedTime = appData(context).getLong("InstalledTime", -1);
        return installedTime < 0 || System.currentTimeMillis() - installedTime >= TRIAL_MILLIS;
    }

    /**
     * With purchasedOnly, only a bought full version counts; without it, a new install's trial
     * that has not expired counts too.
     */
    public static boolean hasFullVersion(Context context, boolean purchasedOnly) {
        // A bought full version wins over every other check, including an older install or an
        // expired trial.
        if (appData(context).getBoolean("FullVersion", false)) {
            return true;
        }
        return !purchasedOnly && isNewVersion(context) && !isTrialExpired(context);
    }

    /**
     * Mode 0 is a ringing call (a short toast, with vibration when it is set up), 1 the Test button
     * (a long toast) and -1 the example after a design setting changed (a short toast).
     */
    public static Toast showForwardedCallToast(Context context, boolean enhancedDesign, int mode, boolean rejected) {
        SharedPreferences sp = appData(context);
        String text = sp.getString("YourMessage", "");
        if (text.isEmpty()) {
            text = context.getString(R.string.your_message_default);
        }
        if (rejected) {
            text = text + "\n" + context.getString(R.string.rejected_call);
        }
        // Only mode 1 gets the long duration; 0, -1 and any other value get the short one.
        int duration = (mode == 1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast toast;
        if (enhancedDesign) {
            // The design settings live in the default preferences, separate from the message
            // settings in AppData.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Border width and padding are given in dp and multiplied by density; for example, 2
            // dp at density 3 gives a 6 px stroke.
            float density = context.getResources().getDisplayMetrics().density;
            int textColor = prefs.getInt("pref_key_text_color", -12308432);
            GradientDrawable background = new GradientDrawable();
            background.setColor(prefs.getInt("pref_key_bkgnd_color", -520093697));
            if (prefs.getBoolean("pref_key_draw_border", false)) {
                // The border is drawn in the text colour, so it follows a changed text colour.
                background.setStroke((int) (2 * density), textColor);
            }
            TextView view = new TextView(context);
            view.setText(text);
            // The font size is stored as a string and read here as sp by setTextSize; a stored
            // value that is not a number makes parseFloat throw NumberFormatException.
            view.setTextSize(Float.parseFloat(prefs.getString("pref_key_font_size", "18")));
            view.setTextColor(textColor);
            view.setBackground(background);
            view.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(context, text, duration);
        }
        // YourMessagePos indexes this array: 0 is top, 1 (the default) is centre and 2 is bottom.
        // YourMessageOffset then shifts the toast vertically in pixels, so position 0 with offset
        // 30 sits 30 px below the top.
        int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
        toast.setGravity(gravities[sp.getInt("YourMessagePos", 1)] | Gravity.CENTER_HORIZONTAL, 0,
                sp.getInt("YourMessageOffset", 0));
        toast.show();
        // Only a ringing call vibrates. The pattern waits 0 ms, vibrates 600 ms and pauses 400 ms,
        // and the repeat index 0 loops it until stopVibration cancels it.
        if (mode == 0 && sp.getBoolean("UseVibration", false)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 600, 400}, 0);
        }
        return toast;
    }

    public static void stopVibration() {
        // Null after a cancel or when nothing vibrated, so repeated calls do nothing.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * With prompt, the text is name in full and a tap opens intent; otherwise it is the contact's
     * name and the number, or the number alone.
     */
    public static void showMissedCallNotification(Context context, int id, String title, String name, String number,
                                                  long date, Bitmap photo, boolean prompt, PendingIntent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating an existing channel with the same values changes nothing, so this can run
        // before every post.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
                context.getString(R.string.missed_call), NotificationManager.IMPORTANCE_DEFAULT));
        // With prompt true or no number, the text is name alone. With prompt false and a number, a
        // null name gives the number alone, and both present give "name, number".
        String text = (prompt || number == null) ? name : (name == null) ? number : name + ", " + number;
        // setWhen with setShowWhen stamps the notification with the call's date rather than the
        // post time, and auto-cancel removes it once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(date)
                .setShowWhen(true)
                .setLargeIcon(photo)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (prompt) {
            // The expanded style shows the whole prompt text where the single content line would
            // cut it off.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(name));
        }
        // Posting again under the same id replaces the earlier notification, and
        // cancelNotification removes it by that id.
        manager.notify(id, builder.build());
    }

    public static ContactInfo lookupContact(Context context, String number) {
        // A withheld number is stored empty, and the contacts provider rejects a lookup without one.
        if (TextUtils.isEmpty(number) || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode escapes characters such as + or # so the number stays a single path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        // A null cursor is treated like no match.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContactInfo contact = new ContactInfo();
            contact.displayName = cursor.getString(0);
            String photoUri = cursor.getString(1);
            if (photoUri != null) {
                // try-with-resources closes the photo stream; a failed read is only logged and
                // leaves photo null, and the name is still returned.
                try (InputStream in = resolver.openInputStream(Uri.parse(photoUri))) {
                    contact.photo = BitmapFactory.decodeStream(in);
                } catch (IOException ex) {
                    log(CallUtils.class.getSimpleName(), "lookupContact: " + ex);
                }
            }
            return contact;
        } finally {
            // Runs on every path out of the try, including the null return when no row matched.
            cursor.close();
        }
    }

    public static String getSimCountry(Context context) {
        // Both return the country code the system reports; the About screen shows them in SIM then
        // network order, e.g. "(de, at)".
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
    }

    public static String getNetworkCountry(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    }
}
