/*
 * Shows one forecast step as a grid cell. The step reaches the fragment through its arguments
 * bundle, set by newInstance, and onCreateView reads it back to fill in the time, the rounded
 * Celsius temperature and the description.
 */
package com.obsalia.weather.maxvaleweather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalia.weather.maxvaleweather.model.Weather;

/**
 * One cell of the forecast grid: the step's day and hour, its temperature and its description.
 */
public class WeatherCellFragment extends Fragment {
    private static final String ARG_ITEM = "future_weather_item";

    /**
     * The arguments carry the item rather than a field, so it is still there when the system
     * recreates the fragment; this needs FutureWeatherItem and its parts to be Serializable.
     */
    public static WeatherCellFragment newInstance(Weather.FutureWeatherItem item) {
        WeatherCellFragment fragment = new WeatherCellFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_cell, container, false);
        // The item's dt gives a text such as "Mon 15:00" in the device's time zone. A temperature
        // of 280 K becomes 280 - 273.15 = 6.85, rounded to "7°C". The empty string keeps the long
        // and the char from being added together as numbers.
        Weather.FutureWeatherItem item = (Weather.FutureWeatherItem) getArguments().getSerializable(ARG_ITEM);
        ((TextView) view.findViewById(R.id.cell_time)).setText(DateParser.getFullDateAndTime(item.dt, "EEE HH:mm"));
        // Kelvin to °C, rounded as on the main screen.
        String temperatureString = Math.round(item.temperature.getTemp() - 273.15) + "" + (char) 0x00B0 + "C";
        ((TextView) view.findViewById(R.id.cell_temperature)).setText(temperatureString);
        // The server's description goes through WeatherParser with this fragment's resources to
        // get the shown text.
        WeatherParser parser = new WeatherParser(getResources());
        ((TextView) view.findViewById(R.id.cell_description)).setText(parser.getLocalizedWeather(item.currentCondition.getDescr()));
        return view;
    }
}
