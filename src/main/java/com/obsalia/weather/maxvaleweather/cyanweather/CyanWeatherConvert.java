package com.obsalia.weather.maxvaleweather.cyanweather;

import cyanogenmod.providers.WeatherContract.WeatherColumns.WeatherCode;

import java.util.HashMap;

/**
 * Class for conversion weather property's.
 */
public class CyanWeatherConvert {
    /**
     * Keys are OpenWeather icon ids ending in "d" or "n". Some day and night pairs map to the same
     * code.
     */
    private static final HashMap<String, Integer> ICON_MAPPING = new HashMap<>();

    /**
     * All members are static, so the class is never instantiated.
     */
    private CyanWeatherConvert() {
        //empty constructor
    }

    static {
        // The map is written only here, during class initialization, and is never changed
        // afterwards.
        ICON_MAPPING.put("01d", WeatherCode.SUNNY);
        ICON_MAPPING.put("01n", WeatherCode.CLEAR_NIGHT);
        ICON_MAPPING.put("02d", WeatherCode.PARTLY_CLOUDY_DAY);
        ICON_MAPPING.put("02n", WeatherCode.PARTLY_CLOUDY_NIGHT);
        ICON_MAPPING.put("03d", WeatherCode.CLOUDY);
        ICON_MAPPING.put("03n", WeatherCode.CLOUDY);
        ICON_MAPPING.put("04d", WeatherCode.MOSTLY_CLOUDY_DAY);
        ICON_MAPPING.put("04n", WeatherCode.MOSTLY_CLOUDY_NIGHT);
        ICON_MAPPING.put("09d", WeatherCode.SHOWERS);
        ICON_MAPPING.put("09n", WeatherCode.SHOWERS);
        ICON_MAPPING.put("10d", WeatherCode.SCATTERED_SHOWERS);
        ICON_MAPPING.put("10n", WeatherCode.THUNDERSHOWER);
        ICON_MAPPING.put("11d", WeatherCode.THUNDERSTORMS);
        ICON_MAPPING.put("11n", WeatherCode.THUNDERSTORMS);
        ICON_MAPPING.put("13d", WeatherCode.SNOW);
        ICON_MAPPING.put("13n", WeatherCode.SNOW);
        ICON_MAPPING.put("50d", WeatherCode.HAZE);
        ICON_MAPPING.put("50n", WeatherCode.FOGGY);
    }

    /**
     * Converts an OpenWeather condition id (or, failing that, its icon id) to a CyanogenMod weather code.
     *
     * @return the CyanogenMod weather code, NOT_AVAILABLE if nothing matches
     */
    public static int mapConditionIconToCode(String icon, int conditionId) {
        int cnWeatherCode;
        // The condition id takes precedence, and the icon is consulted only when the id has no
        // case here. For example, id 211 gives THUNDERSTORMS whatever the icon is.
        switch (conditionId) {
            // Group 2xx: Thunderstorm
            case 210:
            case 200:
            case 230:
                cnWeatherCode = WeatherCode.ISOLATED_THUNDERSTORMS;
                break;
            case 221:
            case 201:
            case 231:
                cnWeatherCode = WeatherCode.SCATTERED_THUNDERSTORMS;
                break;
            case 212:
            // Id 902 is grouped with 212 and shares HURRICANE, unlike the rest of the 90x ids further
            // down.
            case 902:
                cnWeatherCode = WeatherCode.HURRICANE;
                break;
            case 211:
            case 202:
            case 232:
                cnWeatherCode = WeatherCode.THUNDERSTORMS;
                break;

            // Group 3xx: Drizzle
            case 300:
            case 301:
            case 302:
            case 321:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
                cnWeatherCode = WeatherCode.DRIZZLE;
                break;

            // Group 5xx: Rain
            case 500:
            case 520:
            case 501:
            case 521:
            case 502:
            case 522:
            case 503:
            case 531:
            case 504:
                cnWeatherCode = WeatherCode.SHOWERS;
                break;
            case 511:
                cnWeatherCode = WeatherCode.FREEZING_RAIN;
                break;

            // Group 6xx: Snow
            case 600:
            case 620:
                cnWeatherCode = WeatherCode.LIGHT_SNOW_SHOWERS;
                break;
            case 601:
            case 621:
                cnWeatherCode = WeatherCode.SNOW;
                break;
            case 602:
            case 622:
                cnWeatherCode = WeatherCode.HEAVY_SNOW;
                break;
            case 611:
            case 612:
                cnWeatherCode = WeatherCode.SLEET;
                break;
            case 615:
            case 616:
                cnWeatherCode = WeatherCode.MIXED_RAIN_AND_SNOW;
                break;

            // Group 7xx: Atmosphere
            case 701:
            case 721:
                cnWeatherCode = WeatherCode.HAZE;
                break;
            case 711:
            case 762:
                cnWeatherCode = WeatherCode.SMOKY;
                break;
            case 731:
            case 751:
            case 761:
                cnWeatherCode = WeatherCode.DUST;
                break;
            case 741:
                cnWeatherCode = WeatherCode.FOGGY;
                break;
            case 771:
                cnWeatherCode = WeatherCode.BLUSTERY;
                break;
            case 781:
                // This gives the same code as 900.
                cnWeatherCode = WeatherCode.TORNADO;
                break;

            // Group 90x: Extreme
            case 900:
                cnWeatherCode = WeatherCode.TORNADO;
                break;
            case 901:
                cnWeatherCode = WeatherCode.TROPICAL_STORM;
                break;
            case 903:
                cnWeatherCode = WeatherCode.COLD;
                break;
            case 904:
                cnWeatherCode = WeatherCode.HOT;
                break;
            case 905:
                cnWeatherCode = WeatherCode.WINDY;
                break;
            case 906:
                cnWeatherCode = WeatherCode.HAIL;
                break;

            // Any other id is resolved through the icon
            default:
                // An unknown or null icon finds no entry, so id 800 with icon "01d" gives SUNNY, but
                // with icon "xyz" it gives NOT_AVAILABLE.
                Integer weatherCodeIcon = ICON_MAPPING.get(icon);
                cnWeatherCode = weatherCodeIcon != null ? weatherCodeIcon : WeatherCode.NOT_AVAILABLE;
                break;
        }
        return cnWeatherCode;
    }
}
