package com.obsalia.weather.maxvaleweather.cyanweather;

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
        ICON_MAPPING.put("01d", 31);
        ICON_MAPPING.put("01n", 30);
        ICON_MAPPING.put("02d", 29);
        ICON_MAPPING.put("02n", 28);
        ICON_MAPPING.put("03d", 25);
        ICON_MAPPING.put("03n", 25);
        ICON_MAPPING.put("04d", 27);
        ICON_MAPPING.put("04n", 26);
        ICON_MAPPING.put("09d", 11);
        ICON_MAPPING.put("09n", 11);
        ICON_MAPPING.put("10d", 38);
        ICON_MAPPING.put("10n", 42);
        ICON_MAPPING.put("11d", 4);
        ICON_MAPPING.put("11n", 4);
        ICON_MAPPING.put("13d", 15);
        ICON_MAPPING.put("13n", 15);
        ICON_MAPPING.put("50d", 20);
        ICON_MAPPING.put("50n", 19);
    }

    /**
     * Converts an OpenWeather condition id (or, failing that, its icon id) to a CyanogenMod weather code.
     *
     * @return the CyanogenMod weather code, 3200 if nothing matches
     */
    public static int mapConditionIconToCode(String icon, int conditionId) {
        int cnWeatherCode;
        // The condition id takes precedence, and the icon is consulted only when the id has no
        // case here. For example, id 211 gives 4 whatever the icon is.
        switch (conditionId) {
            // Group 2xx: Thunderstorm
            case 210:
            case 200:
            case 230:
                cnWeatherCode = 36;
                break;
            case 221:
            case 201:
            case 231:
                cnWeatherCode = 37;
                break;
            case 212:
            // Id 902 is grouped with 212 and shares code 2, unlike the rest of the 90x ids further
            // down.
            case 902:
                cnWeatherCode = 2;
                break;
            case 211:
            case 202:
            case 232:
                cnWeatherCode = 4;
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
                cnWeatherCode = 9;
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
                cnWeatherCode = 11;
                break;
            case 511:
                cnWeatherCode = 10;
                break;

            // Group 6xx: Snow
            case 600:
            case 620:
                cnWeatherCode = 13;
                break;
            case 601:
            case 621:
                cnWeatherCode = 15;
                break;
            case 602:
            case 622:
                cnWeatherCode = 39;
                break;
            case 611:
            case 612:
                cnWeatherCode = 17;
                break;
            case 615:
            case 616:
                cnWeatherCode = 5;
                break;

            // Group 7xx: Atmosphere
            case 701:
            case 721:
                cnWeatherCode = 20;
                break;
            case 711:
            case 762:
                cnWeatherCode = 21;
                break;
            case 731:
            case 751:
            case 761:
                cnWeatherCode = 18;
                break;
            case 741:
                cnWeatherCode = 19;
                break;
            case 771:
                cnWeatherCode = 22;
                break;
            case 781:
                // This gives the same code as 900.
                cnWeatherCode = 0;
                break;

            // Group 90x: Extreme
            case 900:
                cnWeatherCode = 0;
                break;
            case 901:
                cnWeatherCode = 1;
                break;
            case 903:
                cnWeatherCode = 24;
                break;
            case 904:
                cnWeatherCode = 35;
                break;
            case 905:
                cnWeatherCode = 23;
                break;
            case 906:
                cnWeatherCode = 16;
                break;

            // Any other id is resolved through the icon
            default:
                // An unknown or null icon finds no entry, so id 800 with icon "01d" gives 31, but
                // with icon "xyz" it gives 3200.
                Integer weatherCodeIcon = ICON_MAPPING.get(icon);
                cnWeatherCode = weatherCodeIcon != null ? weatherCodeIcon : 3200;
                break;
        }
        return cnWeatherCode;
    }
}
