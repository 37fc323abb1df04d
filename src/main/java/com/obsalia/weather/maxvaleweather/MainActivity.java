/*
 * Shows the current weather and a forecast grid for either the device location or a typed city. A
 * WeatherManager does the fetching and calls back into this activity through
 * currentWeatherReceived, currentForecastReceived and notifyAboutProblems. Settings (geolocation
 * flag, last city, and place history as a JSON array) live in the package-named SharedPreferences;
 * they are read once during setup and written back whenever a search, the geolocation switch or
 * the history changes. Each update first shows progress and then asks the manager. The
 * current-weather callback fills the views, pushes the same data to home-screen widgets and saves
 * it as JSON. The forecast callback then rebuilds the fragment grid below the first seven table
 * rows. The isSilentUpdate flag, shared by all these paths, decides whether the spinner shows and
 * whether old cells are cleared early.
 */
package com.obsalia.weather.maxvaleweather;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsalia.weather.maxvaleweather.model.Weather;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;

/**
 * Registered as the manager's listener in setupWeatherManager, so all three callbacks arrive here
 * and update views directly.
 */
public class MainActivity extends AppCompatActivity implements WeatherManager.WeatherUpdatedListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private EditText searchEditText;
    private Button searchButton;
    private TextView cityTextView;
    private TextView dateAndTimeTextView;
    private TextView coordinatesTextView;
    private TextView temperatureTextView;
    private TextView iconDescriptionTextView;
    private TextView pressureTextView;
    private TextView humidityTextView;
    private ImageView weatherImageView;
    private TextView windSpeedTextView;
    private TextView windDirectionTextView;
    private SwipeRefreshLayout swipeContainer;
    private TextView sunriseTextView;
    private TextView sunsetTextView;

    private TableLayout menuPlaceHistoryTableLayout;
    private TableLayout tableLayout;
    private ProgressBar progressBar;

    private SharedPreferences sharedPref;
    /**
     * Built at field initialisation, but its context and listener are set only in
     * setupWeatherManager, which setupActivity runs before onCreate's first updateWeather call.
     */
    private WeatherManager weatherManager = new WeatherManager(false);
    /**
     * Defaults to true and is then overwritten from preferences in getSettings; updateWeather
     * passes it so the manager chooses between location and lastCity.
     */
    private Boolean isUseGeolocation = true;
    /**
     * Set when the user is sent to the system location settings; onStart consumes it to refetch
     * once on return.
     */
    private Boolean isNeedToUpdateGeolocationAfterResume = false;
    /**
     * An empty string means no city has been searched, and then the search hint is left as the
     * layout default.
     */
    private String lastCity = "";
    /**
     * Ordered oldest first, newest last, with no repeats once addCityToList has run; the drawer
     * table shows it in reverse.
     */
    private ArrayList<String> placeHistoryList;
    /**
     * False for user-triggered updates, so the progress bar shows and old cells are cleared as
     * soon as current weather arrives. Set true after a forecast grid is laid out and in onStop,
     * so background refreshes update quietly.
     */
    private Boolean isSilentUpdate = false;

    /**
     * The last forecast received, kept so onConfigurationChanged can rebuild the grid; it is
     * nulled on each new current-weather result until the matching forecast arrives.
     */
    private List<Weather.FutureWeatherItem> futureWeatherItems;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_POSITION = 121;

    /**
     * Time of the last onStop, seeded at construction, so the onStart right after onCreate sees an
     * elapsed time near zero and does not fetch a second time.
     */
    long currentTime = System.currentTimeMillis();
    /**
     * While false, getSettings never opens the what-is-new screen, even when the stored version
     * differs.
     */
    private Boolean isShowWhatIsNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come first: it binds the views that startProgressing uses and wires the manager
        // that updateWeather calls.
        setupActivity();

        // Uses the value just loaded from preferences, so a user who last picked a city sees no
        // location prompts.
        if (isUseGeolocation) {
            checkGeolocationEnabled();
            checkLocationPermission();
        }
        updateWeather();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "STOPPED");
        // Stopping location updates here pairs with continueUpdatingLocation in onStart.
        weatherManager.stopUpdating();
        // Any refresh triggered after returning runs quietly, without the full-opacity spinner.
        isSilentUpdate = true;
        currentTime = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        Log.v(TAG, "ON START");
        super.onStart();
        if (isUseGeolocation) {
            // Uses the same interval argument that updateWeather passes.
            weatherManager.continueUpdatingLocation(90_000L);
        }

        // 5 * 60 * 1000 = 300 000 ms. Also refetches once after the user was sent to the location
        // settings screen, whatever the elapsed time.
        if (System.currentTimeMillis() - currentTime > 5 * 60 * 1000 || isNeedToUpdateGeolocationAfterResume) { // if updated more then 5 minutes ago
            // Cleared before the fetch so the settings round-trip causes exactly one extra
            // refetch.
            isNeedToUpdateGeolocationAfterResume = false;
            updateWeather();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid's column count depends on orientation, so it is rebuilt from the cached items.
        // Nothing is done when no forecast has arrived yet.
        if (futureWeatherItems != null) {
            removeAllExtraCells();
            addFragments(futureWeatherItems);
        }
    }

    private void setupActivity() {
        // The drawer listener touches searchEditText only when the drawer opens, by which time
        // setupSearchCity has bound it.
        setupToolbarAndDrawer();
        ///get variables from sharedPreferences
        getSettings();
        cityTextView = (TextView) findViewById(R.id.city_name);
        dateAndTimeTextView = (TextView) findViewById(R.id.current_day_date);
        coordinatesTextView = (TextView) findViewById(R.id.position);
        temperatureTextView = (TextView) findViewById(R.id.weather_temperature);
        pressureTextView = (TextView) findViewById(R.id.pressure);
        humidityTextView = (TextView) findViewById(R.id.humidity);
        iconDescriptionTextView = (TextView) findViewById(R.id.icon_description);
        weatherImageView = (ImageView) findViewById(R.id.weather_image);
        windSpeedTextView = (TextView) findViewById(R.id.wind_speed);
        windDirectionTextView = (TextView) findViewById(R.id.wind_direction);
        sunriseTextView = (TextView) findViewById(R.id.sunrise);
        sunsetTextView = (TextView) findViewById(R.id.sunset);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setupSearchCity();
        updateCityHistoryTable();
        // Starts in the empty state with the "nothing to show" text until the first result calls
        // showAll.
        hideAll();

        setupSwipeContainer();
        // Wired last; the manager's callbacks touch views bound above.
        setupWeatherManager();
    }

    private void setupWeatherManager() {
        weatherManager.setContext(getApplicationContext());
        weatherManager.setListener(this);
        weatherManager.setupLocationListening();
    }

    private void getSettings() {
        sharedPref = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        isUseGeolocation = sharedPref.getBoolean(getString(R.string.use_geolocation_key), true);
        lastCity = sharedPref.getString(getString(R.string.last_city_name), "");
        // A stored version other than "1.9" (including none) marks a first run of this version.
        // showWhatisNewPopUp then stores "1.9", so the screen shows at most once.
        if (!sharedPref.getString(getString(R.string.version_name), "").equals("1.9")) {
            if (isShowWhatIsNew) {
                showWhatisNewPopUp();
            }
        }
        placeHistoryList = new ArrayList<String>();
        try {
            // History is stored as a JSON array string, and the "[]" default yields an empty list.
            // On a parse failure the exception is only logged, and the list keeps whatever was
            // added before it (nothing, if the string itself fails to parse).
            JSONArray jsonArray = new JSONArray(sharedPref.getString(getString(R.string.history_list_key), "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                placeHistoryList.add(jsonArray.get(i).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        // Writes all three settings together; apply commits asynchronously, so callers may go on
        // to fetch immediately.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.use_geolocation_key), isUseGeolocation);
        editor.putString(getString(R.string.last_city_name), lastCity);
        // The JSONArray keeps the list order, so getSettings restores oldest-to-newest.
        JSONArray jsonArray = new JSONArray(placeHistoryList);
        editor.putString(getString(R.string.history_list_key), jsonArray.toString());
        editor.apply();
    }

    private void saveWeather(Weather weather) {
        Log.v(TAG, "SAVE WEATHER");
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The bitmap is stored separately as Base64 PNG under "image_data", and the field is
        // nulled so Gson does not try to serialise the Bitmap. Because this mutates the caller's
        // object, currentWeatherReceived calls this only after the icon has been shown and sent to
        // widgets.
        if (weather.icon != null) {
            saveBitmapForFutureUse(weather.icon);
        }
        weather.icon = null;

        Gson gson = new Gson();
        String json = gson.toJson(weather);

        // The JSON goes under the "weather_widget" key, next to "image_data".
        editor.putString("weather_widget", json);
        editor.apply();
    }

    private void saveBitmapForFutureUse(Bitmap icon) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        SharedPreferences shre = getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shre.edit();
        editor.putString("image_data", encodedImage);
        editor.apply();
    }

    private void setupToolbarAndDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Focusing the field triggers its focus listener, which raises the keyboard;
                // clearing focus on close hides it again.
                searchEditText.requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                searchEditText.clearFocus();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void showWhatisNewPopUp() {
        Intent i = new Intent(this, WhatIsNewPopUp.class);
        startActivity(i);
        // Records the version getSettings compares against, so this screen is not shown again.
        SharedPreferences.Editor editor = sharedPref.edit();
        String versionName = "1.9";
        editor.putString(getString(R.string.version_name), versionName);
        editor.apply();
    }

    private void setupSearchCity() {
        searchButton = (Button) findViewById(R.id.search_button);
        searchEditText = (EditText) findViewById(R.id.search_edit_text);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Routes the keyboard's send action through the search button's click, so typing
                // and tapping follow one path.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v(TAG, "FOCUS CHANGED WITH KEYBOARD " + hasFocus);
                if (!hasFocus) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        // Shows the last searched city as a hint so the user sees which place is active.
        if (!lastCity.equals("")) {
            searchEditText.setHint(lastCity);
        }
        menuPlaceHistoryTableLayout = (TableLayout) findViewById(R.id.city_history_table);
    }

    private void setupSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page argument is ignored; every swipe simply runs a full update.
                fetchTimelineAsync(0);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void fetchTimelineAsync(int page) {
        // A swipe is user-triggered, so the spinner shows and old cells are cleared.
        isSilentUpdate = false;
        updateWeather();
    }


    private void updateWeather() {
        // Progress shows only for non-silent updates; the manager gets both the mode and the city,
        // and lastCity matters only when geolocation is off.
        startProgressing();
        weatherManager.updateWeather(isUseGeolocation, lastCity, 90_000L);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public void searchCity(View view) {
        isSilentUpdate = false;
        String cityToSearch = String.valueOf((searchEditText.getText()));
        // Empty input is ignored entirely: the mode, the history and the fetch are left untouched.
        if (!cityToSearch.equals("")) {
            // Searching a city switches off geolocation, and saveSettings persists that, so later
            // launches fetch this city.
            isUseGeolocation = false;
            lastCity = cityToSearch;
            searchEditText.setHint(lastCity);
            searchEditText.setText("");

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

            // Moves the city to the newest end of the history, then saves before fetching.
            // Example: history [Oslo, Rome], searching Oslo gives [Rome, Oslo], and the table
            // lists Oslo above Rome.
            addCityToList(lastCity);
            updateCityHistoryTable();
            saveSettings();
            updateWeather();
        }
    }

    private void addCityToList(String cityName) {
        removePlaceFromList(cityName);
        placeHistoryList.add(cityName);
    }

    private void removePlaceFromList(String placeName) {
        // The index advances only when nothing is removed, so adjacent equal entries are all
        // removed. Example: [A, A, B] with A gives [B].
        for (int idx = 0; idx < placeHistoryList.size(); ) {
            if (placeHistoryList.get(idx).equals(placeName)) {
                placeHistoryList.remove(idx);
            } else {
                idx++;
            }
        }
    }

    private void updateCityHistoryTable() {
        if (placeHistoryList != null && placeHistoryList.size() > 0) {
            // Existing rows are emptied in place rather than detached; new rows for every place
            // are then appended.
            for (int i = 0; i < menuPlaceHistoryTableLayout.getChildCount(); i++) {
                View child = menuPlaceHistoryTableLayout.getChildAt(i);
                if (child instanceof TableRow) {
                    ((ViewGroup) child).removeAllViews();
                }
            }

            // newest places first
            ListIterator<String> li = placeHistoryList.listIterator(placeHistoryList.size());
            while(li.hasPrevious()) {
                addPlaceToTable(li.previous());
            }
        } else {
            // With no history, every row is detached.
            menuPlaceHistoryTableLayout.removeAllViews();
        }
    }

    private void addPlaceToTable(final String placeName) {
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);

        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow tableRow = new TableRow(getApplicationContext());

        tableRow.setLayoutParams(tableParams);
        tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
        tableRow.setBackgroundColor(Color.TRANSPARENT);
        tableRow.setPadding(0, 1, 0, 1);

        final Button removeButton = new Button(getApplicationContext());
        // Added before the place button, so the remove button sits to its left in the row.
        tableRow.addView(removeButton);

        final Button placeButton = new Button((getApplicationContext()));

        placeButton.setText(placeName);
        placeButton.setLayoutParams(rowParams);
        placeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        placeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        placeButton.setTypeface(null, Typeface.BOLD);
        placeButton.setBackgroundResource(R.color.colorPrimary);

        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the search path, which also moves this place to the newest position and
                // switches off geolocation.
                searchEditText.setText(placeButton.getText());
                searchButton.performClick();
            }
        });
        tableRow.addView(placeButton);
//**** setup remove button
        TableRow.LayoutParams removeParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);

        removeButton.setText("x");
        removeButton.setLayoutParams(removeParams);
        placeButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        removeButton.setGravity(Gravity.START | Gravity.CENTER);
        removeButton.setPadding(10, 0, 0, 0);
        removeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        removeButton.setTextColor(Color.argb(160, 255, 255, 255));
        removeButton.setBackgroundResource(R.color.colorPrimary);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches by the button's text, which equals the stored name. lastCity is
                // untouched, so removing the active city does not change what is fetched.
                removePlaceFromList(placeButton.getText().toString());
                saveSettings();
                updateCityHistoryTable();
            }
        });

        menuPlaceHistoryTableLayout.addView(tableRow);
    }

    public void useGeolocationClick(View view) {
        isSilentUpdate = false;
        // Only the mode flips; lastCity stays stored, and updateWeather ignores it while this is
        // true.
        isUseGeolocation = true;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        searchEditText.setHint(getString(R.string.ex_place));
        saveSettings();
        // Prompts are shown before fetching; the fetch does not wait for the user's answers.
        checkGeolocationEnabled();
        checkLocationPermission();
        updateWeather();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the call is skipped rather than risking a crash.
        if (imm != null) {
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void hideAll() {
        cityTextView.setText(R.string.nothing_to_show);

        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int pixels = (int) (70 * scale + 0.5f);
        // The taller limit leaves room for the "nothing to show" message.
        cityTextView.setMaxHeight(pixels);

        // INVISIBLE rather than GONE keeps the layout space, so the table does not jump when
        // showAll runs.
        dateAndTimeTextView.setVisibility(View.INVISIBLE);
        coordinatesTextView.setVisibility(View.INVISIBLE);

        TableRow mainDataRow = ((TableRow) findViewById(R.id.main_info_row));
        mainDataRow.setVisibility(View.INVISIBLE);

        TableRow windRow = ((TableRow) findViewById(R.id.wind_row));
        windRow.setVisibility(View.INVISIBLE);

        TableRow sunriseRow = ((TableRow) findViewById(R.id.sunrise_row));
        sunriseRow.setVisibility(View.INVISIBLE);

        TableRow sunsetRow = ((TableRow) findViewById(R.id.sunset_row));
        sunsetRow.setVisibility(View.INVISIBLE);
    }

    private void showAll() {

        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int pixels = (int) (33 * scale + 0.5f);
        cityTextView.setMaxHeight(pixels);

        dateAndTimeTextView.setVisibility(View.VISIBLE);
        coordinatesTextView.setVisibility(View.VISIBLE);

        TableRow mainDataRow = ((TableRow) findViewById(R.id.main_info_row));
        mainDataRow.setVisibility(View.VISIBLE);

        TableRow windRow = ((TableRow) findViewById(R.id.wind_row));
        windRow.setVisibility(View.VISIBLE);

        TableRow sunriseRow = ((TableRow) findViewById(R.id.sunrise_row));
        sunriseRow.setVisibility(View.VISIBLE);

        TableRow sunsetRow = ((TableRow) findViewById(R.id.sunset_row));
        sunsetRow.setVisibility(View.VISIBLE);
    }

    private void stopProgressing() {
        progressBar.setVisibility(View.GONE);
        // Also ends the swipe-to-refresh animation, so both indicators stop together.
        swipeContainer.setRefreshing(false);
    }

    private void startProgressing() {
        if (!isSilentUpdate) {
            // Restores full opacity because currentWeatherReceived dims the bar to 0.3 while the
            // forecast is still pending.
            progressBar.setAlpha(1.0f);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // the first 7 rows hold the current weather, the rest are forecast cells; their fragments,
    // placed first if still pending, are removed with them
    private void removeAllExtraCells() {
        // Pending adds are flushed first so their fragments appear in getFragments and get removed
        // too; this is skipped once the activity is destroyed.
        if (!isDestroyed()) {
            getSupportFragmentManager().executePendingTransactions();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes every fragment the manager holds, not only forecast cells.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        // Allowing state loss lets this run even after the activity's state has been saved, for
        // example when a callback arrives late.
        transaction.commitAllowingStateLoss();
        // Rows from index 7 on are emptied rather than detached.
        for (int i = 7; i < tableLayout.getChildCount(); i++) {
            View child = tableLayout.getChildAt(i);
            if (child instanceof TableRow) {
                ((ViewGroup) child).removeAllViews();
            }
        }
    }

    @Override
    public void currentWeatherReceived(Weather weather) {
        // A null result is reported as an unreachable server; a result with no location is
        // reported as an unknown place.
        if (weather != null) {
            if (weather.location != null) {
                showAll();
                // The bar stays visible but dimmed until currentForecastReceived stops it.
                progressBar.setAlpha(0.3f);

                if (weather.icon != null) {
                    weatherImageView.setImageBitmap(weather.icon);
                }

                if (weather.location != null) {
                    String cityString = weather.location.getCity() + ", " + weather.location.getCountry();
                    cityTextView.setText(cityString);
                    String str = getString(R.string.position_coordinates, weather.location.getLongitude(), weather.location.getLatitude());
                    coordinatesTextView.setText(str);
                    String sunriseString = getString(R.string.sunrise) + " " + DateParser.getFullDateAndTime(weather.location.getSunrise(), "HH:mm");
                    sunriseTextView.setText(sunriseString);
                    String sunsetString = getString(R.string.sunset) + " " + DateParser.getFullDateAndTime(weather.location.getSunset(), "HH:mm");
                    sunsetTextView.setText(sunsetString);
                }

                String dateString = "" + DateParser.getFullDateAndTime(weather.dt.intValue(), "yyyy-MM-dd HH:mm");
                dateAndTimeTextView.setText(dateString);

                if (weather.temperature != null) {
                    // Kelvin to whole degrees Celsius. Example: 295.0 − 273.15 = 21.85, which
                    // Math.round gives as 22, shown as "22°C".
                    String temperatureString = "" + String.format("%s", "" + Math.round(weather.temperature.getTemp() - 273.15) + (char) 0x00B0 + "C");
                    temperatureTextView.setText(temperatureString);
                }

                WeatherParser parser = new WeatherParser(getResources());
                if (weather.currentCondition != null) {
                    String humidityString = getString(R.string.humidity) + " " + weather.currentCondition.getHumidity() + "%";
                    humidityTextView.setText(humidityString);
                    String pressureString = getString(R.string.pressure) + " " + weather.currentCondition.getPressure() + " hPa";
                    pressureTextView.setText(pressureString);
                    StringBuilder descriptionSb = new StringBuilder();
                    String localizedString = parser.getLocalizedWeather(weather.currentCondition.getDescr());
                    descriptionSb.append(localizedString);
                    // Capitalises only the first character of the localized description.
                    descriptionSb.setCharAt(0, Character.toUpperCase(descriptionSb.charAt(0)));
                    String description = descriptionSb.toString();
                    iconDescriptionTextView.setText(description);
                }

                if (weather.wind != null) {
                    String windSpeedString = weather.wind.getSpeed() + " " + getString(R.string.speed_m_s);
                    windSpeedTextView.setText(windSpeedString);
                    String windDirectionString = "" + parser.getDirectionMessage(weather.wind);
                    windDirectionTextView.setText(windDirectionString);
                }

                // Prevents a configuration change from rebuilding a stale grid before the matching
                // forecast arrives.
                futureWeatherItems = null;

                // During silent updates the old cells stay until the forecast callback replaces
                // them, which avoids an empty gap.
                if (!isSilentUpdate) {
                    removeAllExtraCells();
                }
                // Order matters: saveWeather nulls weather.icon, so the widgets must receive the
                // bitmap first.
                updateWidgets(weather);
                saveWeather(weather);

            } else {
                notifyAboutProblems(getString(R.string.place_not_found));
            }
        } else {
            notifyAboutProblems(getString(R.string.server_not_reachable));
        }
    }

    @Override
    public void currentForecastReceived(List<Weather.FutureWeatherItem> futureWeatherItems) {
        // Cached for onConfigurationChanged before the grid is built.
        this.futureWeatherItems = futureWeatherItems;

        stopProgressing();
        // Always clears here, covering silent updates that skipped the clear in
        // currentWeatherReceived.
        removeAllExtraCells();
        addFragments(futureWeatherItems);
    }

    /**
     * Lays the forecast out as a grid of WeatherCellFragment cells, numberOfForecastsInLine cells
     * per row, appending only complete rows to tableLayout. Picking starts at index 1, so the
     * first item is never shown and fewer than 8 items give size - 1 cells to pick from.
     */
    private void addFragments(List<Weather.FutureWeatherItem> futureWeatherItems) {
        int step;
        int numberOfForecasts;
        // Example: 40 items give step 2 and (int)(20 − 0.5) = 19 forecasts. In portrait that is 19
        // / 4 = 4 rows (16 cells, items 1, 3, … 31); in landscape, 3 rows of 6. With 8 items the
        // result is 3 forecasts, which makes no full row in either orientation.
        if (futureWeatherItems.size() < 8) {
            step = 1;
            numberOfForecasts = futureWeatherItems.size() - 1;
        } else {
            step = 2;
            numberOfForecasts = (int) (futureWeatherItems.size() / 2 - 0.5);
        }
        int numberOfForecastsInLine = 4;
        // Any orientation other than landscape keeps 4 cells per row.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfForecastsInLine = 6;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            numberOfForecastsInLine = 4;
        }
        int i = 1;
        for (int k = 0; k < numberOfForecasts / numberOfForecastsInLine; k++) {
            TableRow fragContainer = new TableRow(this);
            fragContainer.setWeightSum(numberOfForecastsInLine);
            for (int j = 0; j < numberOfForecastsInLine; j++) {
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                Drawable cellBorder = ContextCompat.getDrawable(this, R.drawable.cell_border);
                ll.setBackground(cellBorder);
                // A generated id gives each cell fragment its own container to attach to.
                ll.setId(View.generateViewId());

                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        0,
                        TableRow.LayoutParams.MATCH_PARENT,
                        1.0f);
                ll.setLayoutParams(params);

                WeatherCellFragment cellFragment = WeatherCellFragment.newInstance(futureWeatherItems.get(i));
                // While finishing, neither the fragment nor its container is added, but the index
                // still advances.
                if (!isFinishing()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // The tag repeats in every row ("cell0" to "cell3" or "cell5").
                    transaction.add(ll.getId(), cellFragment, "cell" + j);
                    transaction.commitAllowingStateLoss();
                    fragContainer.addView(ll);
                }
                i+=step;
            }
            if (!isFinishing()) {
                tableLayout.addView(fragContainer);
            }
        }
        // Once a grid is shown, later automatic refreshes run silently until the user triggers
        // one.
        isSilentUpdate = true;
    }

    @Override
    public void notifyAboutProblems(String message) {
        // Stops both indicators so a failed update does not leave a spinner running.
        stopProgressing();
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder1.create();

        alert.show();
    }

    private void checkGeolocationEnabled() {
        boolean isGpsOn = false;
        try {
            // A LOCATION_MODE of 0 means location is off. When the setting is missing, the
            // exception is logged and no dialog appears.
            isGpsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
            if (!isGpsOn) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                final Activity activity = this;
                // Not cancelable, so the user must pick one of the buttons.
                alertDialogBuilder.setMessage(getString(R.string.geolocation_question))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.enable_geolocation),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent callGPSSettingIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        activity.startActivity(callGPSSettingIntent);
                                        // Flags onStart to refetch once when the user returns from
                                        // the settings screen.
                                        isNeedToUpdateGeolocationAfterResume = true;
                                    }
                                });
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void checkLocationPermission() {
        // Both permissions are requested if either one is missing; the answer arrives in
        // onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
           || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.INTERNET
                    },
                    MY_PERMISSIONS_REQUEST_ACCESS_POSITION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_POSITION: {
                // Only the first result (fine location) is checked. A grant triggers a refetch; a
                // denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateWeather();
                }
            }
        }
    }

    private void updateWidgets(Weather weather) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, WeatherWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // No placed widgets means an empty id array, and nothing is updated.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(),
                    R.layout.widget_layout);

            Intent launchActivity = new Intent(this, MainActivity.class);
            // Tapping the widget's more button opens this activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchActivity, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttom_more, pendingIntent);

            // The widget's spinner is hidden even when weather is null; the text fields then keep
            // their previous contents.
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.weather_temperature, View.VISIBLE);

            if (weather != null && weather.location != null) {
                String cityString = weather.location.getCity() + ", " + weather.location.getCountry();
                remoteViews.setTextViewText(R.id.city_name, cityString);

                if (weather.temperature != null) {
                    String temperatureString = "" + String.format("%s", "" + Math.round(weather.temperature.getTemp() - 273.15) + (char) 0x00B0 + "C");
                    remoteViews.setTextViewText(R.id.weather_temperature, temperatureString);
                }

                if (weather.icon != null) {
                    remoteViews.setImageViewBitmap(R.id.weather_image, weather.icon);
                }

                WeatherParser parser = new WeatherParser(getResources());
                if (weather.currentCondition != null) {
                    StringBuilder descriptionSb = new StringBuilder();
                    String localizedString = parser.getLocalizedWeather(weather.currentCondition.getDescr());
                    descriptionSb.append(localizedString);
                    descriptionSb.setCharAt(0, Character.toUpperCase(descriptionSb.charAt(0)));
                    String description = descriptionSb.toString();
                    remoteViews.setTextViewText(R.id.icon_description, description);
                }

                if (weather.wind != null) {
                    String windSpeedString = weather.wind.getSpeed() + " " + getString(R.string.speed_m_s);
                    remoteViews.setTextViewText(R.id.wind_speed, windSpeedString);
                    String windDirectionString = "" + parser.getDirectionMessage(weather.wind);
                    remoteViews.setTextViewText(R.id.wind_direction, windDirectionString);
                }
            }

            Intent intent = new Intent(this, WeatherWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Tapping the whole widget broadcasts an update for all widget ids to
            // WeatherWidgetProvider. FLAG_UPDATE_CURRENT replaces the extras of any existing
            // matching pending intent with the current id list.
            PendingIntent wholePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.widget, wholePendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
