/*
 * Translates raw weather data into display strings: English condition descriptions into localized
 * text, and wind bearings in degrees into one of eight compass-point names. The constructor builds
 * the description lookup table from app resources once per instance. getLocalizedWeather reads
 * only that table, while getDirectionMessage reads the resources directly for each call.
 */
package com.obsalia.weather.maxvaleweather;

import android.content.res.Resources;

import com.obsalia.weather.maxvaleweather.model.Weather;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherParser {

    /**
     * Keys are the exact lower-case condition descriptions expected from the weather data; values
     * are localized strings resolved when the object is built.
     */
    private Map<String, String> weatherStatuses = new HashMap<String, String>();
    private Resources resources;

    /**
     * Every lookup string is resolved here, so each new parser reflects the resources' current
     * locale.
     */
    WeatherParser(Resources res) {
        this.resources = res;
        weatherStatuses.put("clear sky", resources.getString(R.string.weather_status_clear_sky));
        weatherStatuses.put("few clouds", resources.getString(R.string.weather_status_few_clouds));
        weatherStatuses.put("scattered clouds", resources.getString(R.string.weather_status_scattered_clouds));
        weatherStatuses.put("broken clouds", resources.getString(R.string.weather_status_broken_clouds));
        weatherStatuses.put("shower rain", resources.getString(R.string.weather_status_shower_rain));
        weatherStatuses.put("rain", resources.getString(R.string.weather_status_rain));
        weatherStatuses.put("thunderstorm", resources.getString(R.string.weather_status_thunderstorm));
        weatherStatuses.put("mist",resources.getString(R.string.weather_status_mist));
        weatherStatuses.put("snow", resources.getString(R.string.weather_status_snow));
        weatherStatuses.put("overcast clouds", resources.getString(R.string.weather_status_overcast_clouds));
        weatherStatuses.put("heavy intensity rain", resources.getString(R.string.weather_status_heavy_intensity_rain));
        weatherStatuses.put("moderate rain", resources.getString(R.string.weather_status_moderate_rain));
        weatherStatuses.put("thunderstorm with light rain", resources.getString(R.string.weather_status_thunderstorm_with_light_rain));
        weatherStatuses.put("light rain", resources.getString(R.string.weather_status_light_rain));
    }

    /**
     * Lookup is an exact, case-sensitive key match, so "Light rain" would miss the "light rain"
     * entry.
     */
    public String getLocalizedWeather(String originName) {
        String localizedWeather = "";
        if (weatherStatuses.containsKey(originName)) {
            localizedWeather += weatherStatuses.get(originName);
        } else {
            localizedWeather = originName;
        }
        return localizedWeather;
    }

    /**
     * Each compass point covers a 45° sector centred on its bearing. For example, 350° is at least
     * 337.5 and maps to north, 45° maps to north-east and 200° maps to south.
     */
    public String getDirectionMessage(Weather.Wind mWind) {
        String directionMessage;
        // Stays as the "undefined" text when the bearing counts as calm or falls outside every
        // range below.
        directionMessage = resources.getString(R.string.undefined);

        Float windDirectionFloat = mWind.getDeg();
        // Both values are formatted the same way to two decimals, so any bearing that rounds to
        // 0.00 (such as 0.004) counts as calm and keeps the "undefined" text.
        if (String.format(Locale.ROOT, "%.2f", 0.0).equals(String.format(Locale.ROOT, "%.2f", windDirectionFloat))) {
            // Windless, calm
        } else if (windDirectionFloat < 22.5 || windDirectionFloat >= 337.5) {
            directionMessage = resources.getString(R.string.north);
        } else if (windDirectionFloat >= 22.5 && windDirectionFloat < 67.5) {
            directionMessage = resources.getString(R.string.north_east);
        } else if (windDirectionFloat >= 67.5 && windDirectionFloat < 112.5) {
            directionMessage = resources.getString(R.string.east);
        } else if (windDirectionFloat >= 112.5 && windDirectionFloat < 157.5) {
            directionMessage = resources.getString(R.string.south_east);
        } else if (windDirectionFloat >= 157.5 && windDirectionFloat < 202.5) {
            directionMessage = resources.getString(R.string.south);
        } else if (windDirectionFloat >= 202.5 && windDirectionFloat < 247.5) {
            directionMessage = resources.getString(R.string.south_west);
        } else if (windDirectionFloat >= 247.5 && windDirectionFloat < 292.5) {
            directionMessage = resources.getString(R.string.west);
        } else if (windDirectionFloat >= 292.5 && windDirectionFloat < 337.5) {
            directionMessage = resources.getString(R.string.north_west);
        }
        return directionMessage;
    }
}
