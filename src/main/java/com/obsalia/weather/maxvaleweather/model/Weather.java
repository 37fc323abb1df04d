/*
 * Holds one fetch's data as plain fields filled by WeatherManager: the place, the temperatures,
 * the condition, the wind, the time and an icon bitmap. Temperature and CurrentCondition are
 * Serializable because FutureWeatherItem, which uses them, travels in a fragment's arguments
 * bundle. Weather, Location and Wind are not Serializable; Weather reaches storage through Gson
 * instead.
 */
package com.obsalia.weather.maxvaleweather.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * The result of one current-weather fetch, saved and read back with Gson for the widget.
 * Temperatures are in Kelvin and times in Unix seconds, as the server sends them. A weather
 * without location stands for a place the server does not know.
 */
public class Weather {
    public Location location;
    public Temperature temperature;
    public CurrentCondition currentCondition;
    public Wind wind;
    /**
     * Boxed, so it stays null in a Weather built for an unknown place.
     */
    public Long dt;
    /** Kept out of the JSON: the callers save it separately as a PNG. */
    public transient Bitmap icon;

    public static class Location {
        private String city;
        private String country;
        private float longitude;
        private float latitude;
        private long sunrise;
        private long sunset;

        /**
         * Longitude comes before latitude, matching the order in which WeatherManager passes the
         * lon and lat of coord.
         */
        public Location(String city, String country, float longitude, float latitude, long sunrise, long sunset) {
            this.city = city;
            this.country = country;
            this.longitude = longitude;
            this.latitude = latitude;
            this.sunrise = sunrise;
            this.sunset = sunset;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public float getLongitude() {
            return longitude;
        }

        public float getLatitude() {
            return latitude;
        }

        public long getSunrise() {
            return sunrise;
        }

        public long getSunset() {
            return sunset;
        }
    }

    /**
     * Must be Serializable for the forecast cells' bundles; its three floats hold Kelvin.
     */
    public static class Temperature implements Serializable {
        private float temp;
        private float minTemp;
        private float maxTemp;

        public Temperature(float temp, float minTemp, float maxTemp) {
            this.temp = temp;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
        }

        public float getTemp() {
            return temp;
        }

        public float getMinTemp() {
            return minTemp;
        }

        public float getMaxTemp() {
            return maxTemp;
        }
    }

    /**
     * humidity and pressure are 0 when the server left them out, since WeatherManager reads them
     * with optInt.
     */
    public static class CurrentCondition implements Serializable {
        private Integer weatherId;
        private String descr;
        private String icon;
        private int humidity;
        private int pressure;

        public CurrentCondition(Integer weatherId, String descr, String icon, int humidity, int pressure) {
            this.weatherId = weatherId;
            this.descr = descr;
            this.icon = icon;
            this.humidity = humidity;
            this.pressure = pressure;
        }

        public Integer getWeatherId() {
            return weatherId;
        }

        public String getDescr() {
            return descr;
        }

        public String getIcon() {
            return icon;
        }

        public int getHumidity() {
            return humidity;
        }

        public int getPressure() {
            return pressure;
        }
    }

    public static class Wind {
        private float speed;
        /**
         * Boxed, though WeatherManager always passes a value, using 0 when the server sends no
         * direction.
         */
        private Float deg;

        public Wind(float speed, Float deg) {
            this.speed = speed;
            this.deg = deg;
        }

        public float getSpeed() {
            return speed;
        }

        public Float getDeg() {
            return deg;
        }
    }

    /** One 3-hour step of the forecast. */
    public static class FutureWeatherItem implements Serializable {
        /**
         * Every field must stay Serializable, or the item cannot be serialized when a fragment's
         * arguments are saved.
         */
        public Long dt;
        public Temperature temperature;
        public CurrentCondition currentCondition;
    }
}
