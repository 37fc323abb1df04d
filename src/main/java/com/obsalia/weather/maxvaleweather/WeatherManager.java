/*
 * Fetches weather in the background and hands it to one listener on the main thread. A caller sets
 * the context and the listener and calls setupLocationListening before updateWeather, since both
 * updateWeather and stopUpdating use the location manager made there. updateWeather either fetches
 * a place name at once or follows the device's position, where every fix becomes a lat/lon query.
 * Each fetch runs on a new thread for the current weather, its icon and, unless only current
 * weather is wanted, the forecast, then posts the results together through deliver.
 */
package com.obsalia.weather.maxvaleweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsalia.weather.maxvaleweather.model.RequestType;
import com.obsalia.weather.maxvaleweather.model.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the current weather, its icon and the 5-day, 3-hour forecast from the weather server
 * for a place name or the device's position, in the background, and hands the results to the
 * listener on the main thread. While geolocation is on, every new position fix fetches again.
 */
public class WeatherManager {
    private static final String TAG = WeatherManager.class.getSimpleName();
    /** The system property that points the app at another weather server. */
    public static final String SERVER_PROPERTY = "weather.server";
    private static final String DEFAULT_SERVER = "https://api.openweathermap.org";

    /**
     * Callbacks arrive on the main thread through deliver, whatever thread started the fetch.
     */
    public interface WeatherUpdatedListener {
        /** null when the server cannot be reached; a weather without location for an unknown place. */
        void currentWeatherReceived(Weather weather);

        /** Follows a currentWeatherReceived whose weather has a location. */
        void currentForecastReceived(List<Weather.FutureWeatherItem> futureWeatherItems);

        /**
         * Called directly from updateWeather, on the caller's thread, when no position can be had.
         */
        void notifyAboutProblems(String message);
    }

    /** True for the widget, which shows no forecast. */
    private final boolean isOnlyCurrentWeather;
    /**
     * Bound to the main looper at construction, so the manager may be built on any thread and
     * still deliver on the main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * There is only one listener: setListener replaces it, and it must be set before a fetch
     * delivers.
     */
    private WeatherUpdatedListener listener;
    private LocationManager locationManager;
    /**
     * Created once by setupLocationListening. The same object is registered and removed, so
     * stopUpdating undoes every registration made by continueUpdatingLocation.
     */
    private LocationListener locationListener;

    public WeatherManager(boolean isOnlyCurrentWeather) {
        this.isOnlyCurrentWeather = isOnlyCurrentWeather;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(WeatherUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Needs setContext first. Each fix, from whichever provider, starts its own fetch.
     */
    public void setupLocationListening() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix at latitude 59.9 and longitude 10.7 gives the query "lat=59.9&lon=10.7".
                fetch("lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * Fetches for the city, or for the device's position: the last known fix at once, else the
     * next fix that arrives. With geolocation, position updates are asked for every interval ms.
     */
    public void updateWeather(boolean useGeolocation, String city, long interval) {
        // A place search stops position updates first, so a later fix cannot replace the searched
        // place.
        if (!useGeolocation) {
            stopUpdating();
            try {
                // Encoding keeps names with spaces or special letters valid in the URL: "New York"
                // becomes "New+York". UTF-8 is a required charset in Java, so the catch only
                // answers the checked exception.
                fetch("q=" + URLEncoder.encode(city, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        try {
            // Only enabled providers are listed. None enabled means location is off, which is
            // reported as a problem rather than waited for.
            List<String> providers = locationManager.getProviders(true);
            if (providers.isEmpty()) {
                listener.notifyAboutProblems(context.getString(R.string.position_unavailable));
                return;
            }
            Location lastLocation = null;
            // The newest of the providers' last known fixes wins, by fix time; providers without
            // one are skipped.
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
            // Updates are registered whether or not a last fix exists; with none, the first update
            // that arrives does the fetch.
            continueUpdatingLocation(interval);
            if (lastLocation != null) {
                // Calls the listener directly, on this thread, so stored and live fixes take the
                // same fetch path.
                locationListener.onLocationChanged(lastLocation);
            }
        } catch (SecurityException e) {
            // Thrown when the location permission is missing, and reported as the position being
            // unavailable.
            listener.notifyAboutProblems(context.getString(R.string.position_unavailable));
        }
    }

    /**
     * Registers every enabled provider with interval as the minimum time between updates and no
     * minimum distance, so each update that arrives starts a fetch.
     */
    public void continueUpdatingLocation(long interval) {
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, interval, 0, locationListener);
            }
        } catch (SecurityException e) {
            // No updates until the permission is granted.
            Log.w(TAG, e);
        }
    }

    /**
     * Needs setupLocationListening first.
     */
    public void stopUpdating() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Each call gets its own thread and nothing cancels it, so overlapping fetches each deliver,
     * in whatever order they finish.
     */
    private void fetch(final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as an empty Weather. When the server answers 404, it is delivered without
                // a location and no forecast is asked for.
                Weather weather = new Weather();
                List<Weather.FutureWeatherItem> forecast = null;
                try {
                    JSONObject json = request(RequestType.CURRENTWEATHER, query);
                    if (json != null) {
                        weather = parseCurrentWeather(json);
                        // The icon code comes from the parsed condition, so the icon can only load
                        // after parsing.
                        weather.icon = loadIcon(weather.currentCondition.getIcon());
                        if (!isOnlyCurrentWeather) {
                            // The same query serves both requests, so the forecast is for the same
                            // place as the current weather.
                            forecast = parseForecast(request(RequestType.FORECAST, query));
                        }
                    }
                } catch (IOException | JSONException e) {
                    // A failed forecast, too, is reported as a server that cannot be reached.
                    Log.w(TAG, "Weather request failed", e);
                    // Both are set to null, so the listener sees a null weather and no forecast
                    // even when the current weather had already parsed.
                    weather = null;
                    forecast = null;
                }
                // Reached alike on success, on an unknown place and on a caught failure.
                deliver(weather, forecast);
            }
        }).start();
    }

    /**
     * Posting moves the callbacks onto the main thread. Here the current weather is reported
     * before the forecast, and a null forecast is skipped.
     */
    private void deliver(final Weather weather, final List<Weather.FutureWeatherItem> forecast) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.currentWeatherReceived(weather);
                if (forecast != null) {
                    listener.currentForecastReceived(forecast);
                }
            }
        });
    }

    /**
     * Read on every request, so a changed property takes effect from the next fetch on; when it is
     * unset, the default server is used.
     */
    private static String server() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /**
     * @return the server's JSON answer, or null when it does not know the place (HTTP 404)
     */
    private JSONObject request(RequestType type, String query) throws IOException, JSONException {
        // With query "q=Paris" the URL becomes the server plus "/data/2.5/weather?q=Paris&appid="
        // and the key from the resources. Any other type takes the forecast path.
        String path = type == RequestType.CURRENTWEATHER ? "/data/2.5/weather?" : "/data/2.5/forecast?";
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path + query
                + "&appid=" + context.getString(R.string.weather_api_key)).openConnection();
        try {
            int code = connection.getResponseCode();
            // A 404 is how the server says it does not know the place, so it is not treated as an
            // error here.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            // Any other non-200 code becomes an IOException, which fetch reports as an unreachable
            // server.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + type);
            }
            // The whole body is read and decoded as UTF-8 before parsing; a body that is not JSON
            // throws JSONException.
            return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
        } finally {
            // Runs after the body is read or after an error is thrown.
            connection.disconnect();
        }
    }

    /**
     * The icon code names the PNG under /img/w/ on the same server. BitmapFactory returns null for
     * bytes it cannot decode.
     */
    private static Bitmap loadIcon(String icon) throws IOException {
        byte[] bytes = readAll(new URL(server() + "/img/w/" + icon + ".png").openStream());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and closes the stream either way; an empty
     * stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Every key read with a get call is required and throws JSONException when missing, which
     * turns the fetch into a failure. Only the wind direction here, and humidity and pressure in
     * parseCondition, have defaults.
     */
    private static Weather parseCurrentWeather(JSONObject json) throws JSONException {
        Weather weather = new Weather();
        JSONObject coord = json.getJSONObject("coord");
        JSONObject sys = json.getJSONObject("sys");
        // The server gives the coordinates as lon and lat, and the Location constructor also takes
        // longitude before latitude.
        weather.location = new Weather.Location(json.getString("name"), sys.getString("country"),
                (float) coord.getDouble("lon"), (float) coord.getDouble("lat"),
                sys.getLong("sunrise"), sys.getLong("sunset"));
        JSONObject wind = json.getJSONObject("wind");
        // The server leaves out the direction when the air is calm.
        weather.wind = new Weather.Wind((float) wind.getDouble("speed"), (float) wind.optDouble("deg", 0));
        weather.dt = json.getLong("dt");
        weather.temperature = parseTemperature(json);
        weather.currentCondition = parseCondition(json);
        return weather;
    }

    /**
     * Each element of list becomes one step, in the server's order, parsed with the same helpers
     * as the current weather.
     */
    private static List<Weather.FutureWeatherItem> parseForecast(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("list");
        List<Weather.FutureWeatherItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Weather.FutureWeatherItem item = new Weather.FutureWeatherItem();
            item.dt = list.getJSONObject(i).getLong("dt");
            item.temperature = parseTemperature(list.getJSONObject(i));
            item.currentCondition = parseCondition(list.getJSONObject(i));
            items.add(item);
        }
        return items;
    }

    private static Weather.Temperature parseTemperature(JSONObject json) throws JSONException {
        JSONObject main = json.getJSONObject("main");
        return new Weather.Temperature((float) main.getDouble("temp"),
                (float) main.getDouble("temp_min"), (float) main.getDouble("temp_max"));
    }

    /**
     * Only the first entry of the weather array is used; optInt gives 0 for a missing humidity or
     * pressure.
     */
    private static Weather.CurrentCondition parseCondition(JSONObject json) throws JSONException {
        JSONObject condition = json.getJSONArray("weather").getJSONObject(0);
        JSONObject main = json.getJSONObject("main");
        return new Weather.CurrentCondition(condition.getInt("id"), condition.getString("description"),
                condition.getString("icon"), main.optInt("humidity"), main.optInt("pressure"));
    }
}
