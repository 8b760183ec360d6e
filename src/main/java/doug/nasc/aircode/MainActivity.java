/*
 * Runs every screen of the app in one activity by swapping layouts, with screenState tracking
 * which one is showing: 1 for the menu, 2 for the airport list and 3 for loading. Startup passes
 * through ConsentManager to showMenu, which also sets up the banner and interstitial ads. The
 * Start button runs ResetTask, which shows the loading screen, drops the old database and list in
 * the background, and then opens the list. From the list, ResetTask instead returns to the menu,
 * possibly showing an interstitial first. On the list screen, filterAirports refills the airports
 * list shared with AirportAdapter from a search, the favorites or the full table. Typing is
 * debounced by SearchTask.
 */
package doug.nasc.aircode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainActivity extends Activity {

    ConsentManager consent;

    AirportDatabase database;
    ListView listView;
    EditText searchBox;
    Button favoriteButton;
    ProgressDialog progressDialog;
    AdView adView;
    AdRequest.Builder adRequestBuilder;
    InterstitialAd interstitialAd = null;
    /**
     * onBackPressed reads this value, and each ResetTask captures it when it is constructed.
     */
    public int screenState = 1;
    /**
     * The index is null until the first list screen is shown. It is then kept across resets, so
     * later visits only rebuild the side views from it.
     */
    Map<String, Integer> sectionIndex = null;

    /**
     * This flag allows the interstitial only on the first return from the list to the menu.
     */
    boolean firstInterstitial = true;
    Handler handler = new Handler();
    ArrayList<AirportItem> airports;
    AirportAdapter adapter;

    boolean favoritesOnly = false;
    /**
     * Each text change stamps this time, and SearchTask waits until it is 800 ms old.
     */
    long lastKeystrokeTime = 0;
    /**
     * The flag is true while a SearchTask is pending, so only one task runs at a time.
     */
    boolean searching = false;

    private void buildSideIndex() {
        LinearLayout sideIndex = findViewById(R.id.side_index);
        sideIndex.removeAllViews();

        ArrayList<String> keys = new ArrayList<>(sectionIndex.keySet());
        // A LinkedHashMap keeps insertion order, so the letters appear in the order they first
        // occur in the sorted list.
        for (String letter : keys) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(letter);
            sideIndex.addView(textView);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        TextView selectedIndex = (TextView) v;
                        // The stored positions come from the full list. A letter missing from the
                        // map yields null, whose unboxing throws, and the catch ignores it.
                        listView.setSelection(sectionIndex.get(selectedIndex.getText().toString()));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Maps each first letter to the index of its first row. For example, ["AAA - x", "ABC - y",
     * "BBB - z"] gives {A=0, B=2}. Expects non-empty strings. A null array, as an empty table
     * gives, leaves the index empty.
     */
    private void buildIndex(String [] labels){
        sectionIndex = new LinkedHashMap<String, Integer>();

        for (int i = 0; labels != null && i < labels.length; i++) {
            String item = labels[i].substring(0, 1).toUpperCase();
            // NFD followed by removing non-ASCII characters turns "É" into "E", so accented
            // initials share the plain letter's entry.
            item = Normalizer.normalize(item, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

            if (!sectionIndex.containsKey(item)) {
                sectionIndex.put(item, i);
            }
        }

        buildSideIndex();
    }

    public void showProgress(String title, String content) {
        // Each call creates a new dialog, and hideProgress dismisses only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(content);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void updateFavoriteCheckbox(final String label, final CheckBox checkBox) {

        // The toggle runs 50 ms later on the main thread. The checkbox is then set from the stored
        // value rather than from its own click state. The in-memory favorites are reloaded so that
        // newly bound rows and the favorites filter see the change.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String isFavorite = database.toggleFavorite(label);

                if (isFavorite.equals("1")) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                database.loadFavorites();
            }
        }, 50);

    }

    public void showMainScreen() {

        screenState = 2;

        // A fresh list and adapter are built on each visit because ResetTask sets both to null.
        airports =  new ArrayList<AirportItem>();
        adapter = new AirportAdapter(this, getApplicationContext(), airports);

        database = new AirportDatabase(this);
        // getDatabase copies the asset file if it is absent, before loadFavorites and
        // getAllAirports query it.
        database.getDatabase();
        database.loadFavorites();

        String[] result = database.getAllAirports();
        if (result != null) {

            for (String label : result) {
                AirportItem item = new AirportItem(label);
                airports.add(item);
                adapter.notifyDataSetChanged();
            }
        }

        setContentView(R.layout.activity_main);
        LinearLayout layout = findViewById(R.id.adMob);

        // adView outlives layout swaps, so on later visits it is detached from the previous
        // container and reloaded. On the first visit it has no parent, and its first load happens
        // in showMenu's initialization callback.
        if (adView.getParent() != null) {
            ((LinearLayout) adView.getParent()).removeView(adView);

            adView.loadAd(
                    adRequestBuilder
                            .build()
            );
        }

        layout.addView(adView);

        listView = findViewById(R.id.lv);
        searchBox = findViewById(R.id.et);

        searchBox.setHint("Search");

        this.favoriteButton = findViewById(R.id.btn);
        this.favoriteButton.setText("FAVs");

        listView.setAdapter(adapter);
        // These flags are reset because the same activity object is reused across visits.
        this.searching = false;
        this.favoritesOnly = false;

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lastKeystrokeTime = System.currentTimeMillis();

                // Only the first change while idle starts a SearchTask. Later keystrokes just move
                // lastKeystrokeTime forward, and the task searches whatever the box holds when it
                // finishes.
                if (!searching) {
                    searching = true;
                    new SearchTask().execute(new String[]{""});
                }
            }
        });

        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgress("", "Loading...");

                // The work runs 50 ms later, after this click handler returns, while the progress
                // dialog is showing. Each tap flips between the favorites and the full list, and
                // the search text is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        favoritesOnly = !favoritesOnly;
                        filterAirports("", favoritesOnly);
                        hideProgress();
                    }
                }, 50);
            }
        });

        // The letter index is built only from the first full result; later visits reuse it.
        if (sectionIndex == null) {
            buildIndex(result);
        } else {
            buildSideIndex();
        }
    }

    /**
     * The dialog is shown empty first, and the details query is posted to run after show()
     * returns. label is a list label, and only its first three characters are used for the lookup.
     */
    public void showAirportDetails(final String label) {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom);
        dialog.setTitle(label);

        final TextView html = dialog.findViewById(R.id.html);
        html.setText("");

        dialog.show();

        handler.post(new Runnable() {
            @Override
            public void run() {
                html.setText(Html.fromHtml(database.getAirportDetails(label)));
            }
        });
    }

    public void showLoadingScreen() {

        screenState = 3;

        setContentView(R.layout.loading);
    }

    public void showMenu() {

        // The banner and the interstitial are each created once and kept across returns to the
        // menu.
        if (adView == null) {

            adView = new AdView(this);

            // ONLY AFTER SDK INITIALIZED
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    // The banner size and unit are set only once the SDK reports that
                    // initialization is complete. adRequestBuilder is also created here, and
                    // showMainScreen reuses it for reloads.
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

                    adRequestBuilder = new AdRequest.Builder();

                    adView.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            // Set default AdMob interstitial ad unit ID
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    // Closing the interstitial leads to the menu, which completes the return that
                    // ResetTask started.
                    showMenu();
                }
            });

            // Load Interstitial Ad
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        screenState = 1;

        setContentView(R.layout.menu);

        findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This ResetTask captures screenState 1, so after the loading screen it opens the
                // list.
                new ResetTask().execute(new String[]{""});
            }
        });

        findViewById(R.id.btFechar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onDestroy here also calls finish, which closes the activity.
                MainActivity.this.onDestroy();
            }
        });

        findViewById(R.id.btSobre).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("About")
                        .setMessage(Html.fromHtml("Airport ID lets you search and identify the IDs also know as IATA Codes of airports all around the world.<br>More than 7800 codes."))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("Fechar", null).show();
            }
        });

        findViewById(R.id.revokeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing false for showMenu means accepting keeps the current menu, while
                // declining ends the activity.
                consent.showConsentDialog("REVOKE", "YES, Continue.", false);
            }
        });
    }

    /**
     * Rebuilds the shared airports list in place, so the adapter bound in showMainScreen shows the
     * new rows. The favorites flag takes priority over the term, and an empty term loads the whole
     * table. The button text is red while favorites are shown and black otherwise. A null result
     * leaves the list empty and the scroll position untouched.
     */
    public void filterAirports(String term, boolean onlyFavorites) {
        airports.clear();
        adapter.notifyDataSetChanged();
        this.favoritesOnly = onlyFavorites;
        this.favoriteButton.setTextColor(Color.BLACK);

        String[] result;

        if (onlyFavorites) {
            this.favoriteButton.setTextColor(Color.RED);
            result = database.getFavorites();
        } else {
            if (term.length() > 0) {
                result = database.searchAirports(term);
            } else {
                result = database.getAllAirports();
            }
        }

        if (result != null) {
            for (String label : result) {
                AirportItem item = new AirportItem(label);
                airports.add(item);
                adapter.notifyDataSetChanged();
            }

            listView.setSelection(0);
        }

    }

    /**
     * doInBackground polls until typing has paused. For example, with the last key at t=0 and the
     * task checking at t=300, it sleeps until t=1100, finds 1100 ≥ 800 and returns. A search
     * therefore starts between 800 and about 1600 ms after the last keystroke.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            searching = true;
            // wait until typing has paused for 800 ms
            while (System.currentTimeMillis() - lastKeystrokeTime < 800) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the main thread and reads the box text at that moment, trimmed, with
            // the favorites filter always off. Clearing searching afterwards lets the next
            // keystroke start a new task.
            filterAirports(searchBox.getText().toString().trim(), false);
            searching = false;
        }
    }

    /**
     * Shows the loading screen, waits 2 s and drops the database, list and adapter in the
     * background. It then routes by the screenState captured at construction: from the menu (1) it
     * opens the list, and from anything else it returns to the menu.
     */
    class ResetTask extends AsyncTask<String, Void, String> {

        public int screen = 1;

        public ResetTask() {

            // The state is captured here, before onPreExecute sets screenState to 3.
            screen = screenState;
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            // These are dropped so that showMainScreen rebuilds them on the next visit.
            if (database != null) {
                database.close();
                database = null;
            }

            if (airports != null) {
                airports.clear();
                airports = null;
                adapter = null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showLoadingScreen();
        }

        @Override
        protected void onPostExecute(String result) {
            if (screen == 1) {
                showMainScreen();
                return;
            }

            // interstitialAd already exists because the list can only be reached from showMenu,
            // which creates it. If the ad has not loaded, or has already been shown once, the menu
            // opens directly; otherwise the ad's close listener opens it.
            if (firstInterstitial && interstitialAd.isLoaded()) {
                firstInterstitial = false;
                interstitialAd.show();
            } else {
                showMenu();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the menu, back closes the activity. On the list, it runs ResetTask, which returns to
        // the menu. On the loading screen, it does nothing.
        if (screenState == 1) {
            this.onDestroy();
        } else if (screenState == 2) {
            (new ResetTask()).execute(new String[]{""});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before any setContentView, and here the first one only
        // happens later, in showMenu.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.consent = new ConsentManager(this);
        this.consent.showConsentIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Besides the normal teardown, finish is called here, which is how the close button and
        // declining consent end the activity.
        System.gc();
        super.onDestroy();
        super.finish();
    }
}
