/*
 * Names the two kinds of weather request: current conditions and forecast.
 */
package com.obsalia.weather.maxvaleweather.model;

public enum RequestType {
    CURRENTWEATHER,
    FORECAST
}
