/*
 * Drives a home-screen weather widget: each update shows a progress bar on every widget instance,
 * reads the geolocation flag and last city from preferences, registers itself as the
 * WeatherManager listener and requests weather. Results come back through currentWeatherReceived,
 * which fills each widget's views and stores the weather as JSON, with its icon kept separately as
 * a Base64 PNG, in the package-named shared preferences. When data is missing or WeatherManager
 * reports a problem, the stored copy is shown instead. isTriedToRestore limits this fallback to
 * one attempt per update cycle. onUpdate must set currentContext first, because every other method
 * reads it.
 */
package com.obsalia.weather.maxvaleweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.obsalia.weather.maxvaleweather.model.Weather;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class WeatherWidgetProvider extends AppWidgetProvider implements WeatherManager.WeatherUpdatedListener {

    private final static String TAG = WeatherWidgetProvider.class.getSimpleName();

    /**
     * Set only in onUpdate and used by every later callback.
     */
    private Context currentContext;
    private Boolean isUseGeolocation = true;
    private String lastCity = "";
    private WeatherManager weatherManager = new WeatherManager(true);
    /**
     * Turns true once the saved weather has been loaded, which stops further fallback recursion
     * and stops restored data from being saved again.
     */
    private Boolean isTriedToRestore = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        currentContext = context;
        // Reset so each update cycle gets one chance to fall back to saved weather.
        isTriedToRestore = false;
        getSettings();
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(currentContext.getPackageName(), R.layout.widget_layout);
            views.setViewVisibility(R.id.progressBar, View.VISIBLE);
            views.setViewVisibility(R.id.weather_temperature, View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // The listener is registered before the request so that results from updateWeather reach
        // this provider.
        setupWeatherManager();
        updateWeather();
    }

    private void setupWeatherManager() {
        weatherManager.setContext(currentContext);
        weatherManager.setListener(this);
        weatherManager.setupLocationListening();
    }

    private void updateWeather() {
        weatherManager.updateWeather(isUseGeolocation, lastCity, 720000L);
    }

    /**
     * Defaults are geolocation on and an empty city when nothing has been stored yet.
     */
    private void getSettings() {
        SharedPreferences sharedPref = currentContext.getSharedPreferences(currentContext.getPackageName(), Context.MODE_PRIVATE);
        isUseGeolocation = sharedPref.getBoolean(currentContext.getString(R.string.use_geolocation_key), true);
        lastCity = sharedPref.getString(currentContext.getString(R.string.last_city_name), "");
    }

    /**
     * Get Weather from local saved JSON; null when no icon was saved.
     */
    private Weather getLastSavedWeather() {
        // Set before loading so that the recursive call to currentWeatherReceived takes its
        // display branch even if the result is null.
        isTriedToRestore = true;
        SharedPreferences sharedPref = currentContext.getSharedPreferences(currentContext.getPackageName(), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("weather_widget", "");
        Weather obj = gson.fromJson(json, Weather.class);
        Log.v(TAG, "WEATHER RECOVER: " + obj);
        Bitmap bitmap = getBitmapFromFile();
        if (bitmap != null) {
            obj.icon = bitmap;
        } else {
            obj = null;
        }
        return obj;
    }

    /**
     * Save Weather to JSON
     */
    private void saveWeather(Weather weather) {
        SharedPreferences sharedPref = currentContext.getSharedPreferences(currentContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Log.v(TAG, "SAVE WEATHER");
        if (weather.icon != null) {
            saveBitmapForFutureUse(weather.icon);
        }
        // Clears the icon on the caller's object so Gson does not serialize the bitmap; the image
        // is stored under its own key instead.
        weather.icon = null;
        Gson gson = new Gson();
        String json = gson.toJson(weather);
        editor.putString("weather_widget", json);
        editor.apply();
    }

    /**
     * Stores the icon as a Base64-encoded PNG in shared preferences, separately from the Weather JSON.
     */
    private void saveBitmapForFutureUse(Bitmap bitmap) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        SharedPreferences shre = currentContext.getSharedPreferences(currentContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shre.edit();
        editor.putString("image_data", encodedImage);
        editor.apply();
    }

    /**
     * An empty stored string means no icon was ever saved and yields null; BitmapFactory also
     * returns null for bytes it cannot decode.
     */
    private Bitmap getBitmapFromFile() {
        String previouslyEncodedImage = currentContext.getSharedPreferences(currentContext.getPackageName(), Context.MODE_PRIVATE).getString("image_data", "");
        Bitmap bitmap = null;
        if (!previouslyEncodedImage.equalsIgnoreCase("")) {
            byte[] b = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return bitmap;
    }

    /**
     * Fresh weather with a location is drawn directly. Otherwise, if no restore has been
     * attempted, the saved weather is loaded and this method runs once more. After a restore has
     * been attempted, the widgets are drawn even when the restored value is null, which only hides
     * the progress bar and sets the click handlers.
     */
    @Override
    public void currentWeatherReceived(Weather weather) {
        if (weather != null && weather.location != null || isTriedToRestore) {
            // Get all ids
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(currentContext);
            ComponentName thisWidget = new ComponentName(currentContext, WeatherWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(currentContext.getPackageName(),
                        R.layout.widget_layout);

                Intent intentActivity = new Intent(currentContext, MainActivity.class);

                // This pending intent opens MainActivity from the "more" button.
                PendingIntent pending = PendingIntent.getActivity(currentContext, 0,
                        intentActivity, 0);
                remoteViews.setOnClickPendingIntent(R.id.buttom_more, pending);
                remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.weather_temperature, View.VISIBLE);
                if (weather != null && weather.location != null) {
                    String cityString = weather.location.getCity() + ", " + weather.location.getCountry();
                    remoteViews.setTextViewText(R.id.city_name, cityString);
                    String temperatureString = "";
                    if (weather.temperature != null) {
                        // Converts kelvin to whole degrees Celsius, e.g. 293.4 K minus 273.15
                        // gives 20.25, which rounds to 20 and displays "20°C".
                        temperatureString += String.format("%s", (Math.round(weather.temperature.getTemp() - 273.15) + "°C"));
                        remoteViews.setTextViewText(R.id.weather_temperature, temperatureString);
                    }
                    if (weather.icon != null) {
                        remoteViews.setImageViewBitmap(R.id.weather_image, weather.icon);
                    }
                    WeatherParser weatherParser = new WeatherParser(currentContext.getResources());

                    if (weather.currentCondition != null) {
                        StringBuilder descriptionSb = new StringBuilder();
                        String localizedString = weatherParser.getLocalizedWeather(weather.currentCondition.getDescr());
                        descriptionSb.append(localizedString);
                        // Capitalizes only the first character of the localized description, e.g.
                        // "light rain" becomes "Light rain".
                        descriptionSb.setCharAt(0, Character.toUpperCase(descriptionSb.charAt(0)));
                        String description = descriptionSb.toString();
                        remoteViews.setTextViewText(R.id.icon_description, description);
                    }

                    if (weather.wind != null) {
                        String windSpeedString = weather.wind.getSpeed() + " " + currentContext.getString(R.string.speed_m_s);
                        remoteViews.setTextViewText(R.id.wind_speed, windSpeedString);
                        String windDirectionString = weatherParser.getDirectionMessage(weather.wind);
                        remoteViews.setTextViewText(R.id.wind_direction, windDirectionString);
                    }
                    // Restored data is not saved again, so a fallback never overwrites the stored
                    // copy.
                    if (!isTriedToRestore) {
                        saveWeather(weather);
                    }
                }

                // Tapping the widget broadcasts an update for all widget ids, which runs onUpdate
                // again; FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent
                // that has the same request code.
                Intent intent = new Intent(currentContext, WeatherWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } else {
            // getLastSavedWeather sets isTriedToRestore, so this recursion goes at most one level
            // deep.
            currentWeatherReceived(getLastSavedWeather());
        }
    }

    @Override
    public void currentForecastReceived(List<Weather.FutureWeatherItem> futureWeatherItem) {
        Log.v(TAG, "Forecast for future has come");
    }

    /**
     * The first problem in a cycle falls back to saved weather. A later one resets each widget to
     * the bare layout with working click handlers and no progress bar, so the widget does not show
     * a spinner indefinitely.
     */
    @Override
    public void notifyAboutProblems(String message) {
        Log.v(TAG, message);
        if (!isTriedToRestore) {
            currentWeatherReceived(getLastSavedWeather());
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(currentContext);
            ComponentName thisWidget = new ComponentName(currentContext, WeatherWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int widgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(currentContext.getPackageName(),
                        R.layout.widget_layout);
                Intent intentActivity = new Intent(currentContext, MainActivity.class);
                PendingIntent pending = PendingIntent.getActivity(currentContext, 0,
                        intentActivity, 0);
                remoteViews.setOnClickPendingIntent(R.id.buttom_more, pending);

                Intent intent = new Intent(currentContext, WeatherWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
                remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.weather_temperature, View.VISIBLE);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }
}
