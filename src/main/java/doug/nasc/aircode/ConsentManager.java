/*
 * Decides at startup whether a consent dialog must come before the menu. The choice is a boolean
 * stored under "OKTERMO" in the private "GDPR" preferences. Half a second after
 * showConsentIfNeeded is called, it reads that value and either goes straight to
 * MainActivity.showMenu or shows the dialog. The dialog text comes from a raw resource, with its
 * web links made tappable. Accepting saves true and, if asked, opens the menu; declining saves
 * false and ends the activity, and the menu reuses the same dialog for revoking without reopening
 * the menu.
 */
package doug.nasc.aircode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ConsentManager {

    MainActivity activity;

    ArrayList<String> euCountries = new ArrayList<String>(
            Arrays.asList(
                    "AT", "AUT", "BE", "BEL", "BG", "BGR", "HR", "HRV", "CY", "CYP", "CZ", "CZE",
                    "DK", "DNK", "EE", "EST", "FI", "FIN", "FR", "FRA", "DE", "DEU", "GR", "GRC",
                    "HU", "HUN", "IS", "ISL", "IE", "IRL", "IT", "ITA", "LV", "LVA", "LI", "LIE",
                    "LT", "LTU", "LU", "LUX", "MT", "MLT", "NL", "NLD", "NO", "NOR", "PL", "POL",
                    "PT", "PRT", "RO", "ROU", "SK", "SVK", "SI", "SVN", "ES", "ESP", "SE", "SWE",
                    "GB", "GBR"));

    /**
     * The handler is created with no arguments, so it posts to the looper of the thread that
     * builds this object, which is the main thread because MainActivity builds it in onCreate.
     */
    Handler handler = new Handler();

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    public boolean hasConsent() {
        SharedPreferences sprefs = this.activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // The default is false, so the dialog appears on any run before a choice has been saved.
        return sprefs.getBoolean("OKTERMO", false);
    }

    /**
     * The SIM country is preferred; the network country is used only when that is empty and the
     * phone is not CDMA. The result is an upper-case ISO code such as "DE", or null when neither
     * value is available or the service call throws.
     */
    public String getCountryCode() {
        try {
            TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();

            if (simCountry != null && !simCountry.isEmpty()) {
                return simCountry.trim().toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && !networkCountry.isEmpty()) {
                    return networkCountry.trim().toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public void saveConsent(boolean value) {
        SharedPreferences sprefs = this.activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();

        editor.putBoolean("OKTERMO", value);
        // commit writes synchronously, so the value is stored before the following showMenu or
        // onDestroy runs.
        editor.commit();
    }

    public void showConsentDialog(final String noTxt, final String yesTxt, final boolean showMenu) {

        try {

            InputStream inputStream = this.activity.getResources().openRawResource(R.raw.consent);

            // The buffer is sized by available() and filled by a single read, and new String
            // decodes the bytes with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String bufferString = new String(buffer);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(this.activity.getString(R.string.app_name));
            // The dialog is not cancelable, so it can only be closed through one of its two
            // buttons.
            builder.setCancelable(false);

            TextView termo = new TextView(this.activity);
            termo.setPadding(5, 0, 4, 0);
            termo.setGravity(Gravity.CENTER);
            termo.setText(bufferString);

            SpannableString s = new SpannableString(bufferString);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            // The plain text set just above is replaced by this spannable copy, in which Linkify
            // has marked the web URLs.
            termo.setText(s);

            // LinkMovementMethod is what makes taps on the marked links open them.
            termo.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(termo);

            builder.setNegativeButton(noTxt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(false);
                    activity.onDestroy();
                }
            });

            builder.setPositiveButton(yesTxt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(true);
                    if (showMenu) {
                        activity.showMenu();
                    }
                }
            });

            builder.show();
        } catch (Exception e) {
        }
    }

    public void showConsentIfNeeded() {
        // The check runs 500 ms later on the main thread, after onCreate has returned.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!(hasConsent())) {
                    try {
                        getCountryCode();
                    } catch (Exception e) {
                    }

                    // Passing true for showMenu means that accepting goes straight on to the menu.
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else {
                    activity.showMenu();
                }
            }
        }, 500);
    }
}
