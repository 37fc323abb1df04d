/*
 * Serves CyanogenMod weather requests by running one WeatherManager per request and turning its
 * two callbacks into a single result. onRequestSubmitted fails any earlier request, reads the
 * geolocation flag and last city from shared preferences, and then starts an update.
 * currentWeatherReceived fills the shared weatherInfoBuilder and keeps the item in tempWeather.
 * currentForecastReceived then folds the hourly forecast into days, attaches them to that builder
 * and completes the request, so it depends on the current-weather callback having run first.
 */
package com.obsalia.weather.maxvaleweather.cyanweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obsalia.weather.maxvaleweather.DateParser;
import com.obsalia.weather.maxvaleweather.R;
import com.obsalia.weather.maxvaleweather.WeatherManager;
import com.obsalia.weather.maxvaleweather.model.Weather;

import cyanogenmod.providers.WeatherContract.WeatherColumns;
import cyanogenmod.weather.WeatherInfo;
import cyanogenmod.weatherservice.ServiceRequest;
import cyanogenmod.weatherservice.ServiceRequestResult;
import cyanogenmod.weatherservice.WeatherProviderService;

import java.util.ArrayList;
import java.util.List;

public class ObsaliaWeatherProviderService extends WeatherProviderService implements WeatherManager.WeatherUpdatedListener {
    private static final String TAG = ObsaliaWeatherProviderService.class.getSimpleName();
    /**
     * Latest current weather; convertWeatherHoursToDays uses it as the first day and as the date
     * that the first forecast items are compared with.
     */
    Weather tempWeather;
    /**
     * Created in currentWeatherReceived and finished in currentForecastReceived, so it carries
     * state between the two callbacks.
     */
    WeatherInfo.Builder weatherInfoBuilder;
    private ServiceWeatherManager weatherManager;
    /**
     * Defaults that hold until getSettings reads the stored values.
     */
    private Boolean isUseGeolocation = true;
    private String lastCity = "";


    @Override
    protected void onRequestSubmitted(final ServiceRequest serviceRequest) {
        Log.d(TAG, "Received service request: " + serviceRequest.toString());
        // This replaces any previous manager, so only the latest request is completed; a request
        // still running is failed, and its manager stops following the position.
        if (weatherManager != null) {
            weatherManager.serviceRequest.fail();
            weatherManager.stopUpdating();
        }
        weatherManager = new ServiceWeatherManager(serviceRequest);
        // Settings are read again on every request, so a changed city or geolocation choice
        // applies from the next request on.
        getSettings();
        setupWeatherManager();
        updateWeather();
    }

    @Override
    protected void onRequestCancelled(final ServiceRequest serviceRequest) {
        Log.d(TAG, "Received service request cancelled: " + serviceRequest.toString());
    }

    private void setupWeatherManager() {
        weatherManager.setContext(this);
        weatherManager.setListener(this);
        weatherManager.setupLocationListening();
    }

    private void updateWeather() {
        weatherManager.updateWeather(isUseGeolocation, lastCity, 720000L);
    }

    private void getSettings() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        isUseGeolocation = sharedPref.getBoolean(getString(R.string.use_geolocation_key), true);
        lastCity = sharedPref.getString(getString(R.string.last_city_name), "");
    }

    /**
     * Folds forecast items into one entry per calendar date, as given by DateParser.getOnlyDate.
     * Consecutive items with the same date widen that entry's max and min, and an item with a new
     * date starts a fresh entry. Temperatures stay as received; currentForecastReceived converts
     * them.
     */
    private List<CuttedWeatherForecast> convertWeatherHoursToDays(List<Weather.FutureWeatherItem> futureWeatherItems) {
        List<CuttedWeatherForecast> resultList = new ArrayList<>();
        if (tempWeather != null) {
            CuttedWeatherForecast weatherForecast = new CuttedWeatherForecast();
            weatherForecast.iconID = tempWeather.currentCondition.getIcon();
            weatherForecast.weatherID = tempWeather.currentCondition.getWeatherId();
            weatherForecast.maxTemperature = tempWeather.temperature.getMaxTemp();
            weatherForecast.minTemperature = tempWeather.temperature.getMinTemp();
            resultList.add(weatherForecast);
        }

        // With no current weather, the first item is compared with the date of timestamp 0, so it
        // normally starts a new entry and moves indexDatesList from -1 to 0.
        Integer previousDate = DateParser.getOnlyDate(tempWeather != null ? tempWeather.dt.intValue() : 0L);
        Integer currentDate;
        Integer currentHours;
        // Index of the entry being extended: 0 when today's entry exists, otherwise -1 until the
        // first new date is added.
        Integer indexDatesList = resultList.size() - 1;

        for (Integer i = 0; i < futureWeatherItems.size(); i++) {
            currentDate = DateParser.getOnlyDate(futureWeatherItems.get(i).dt.intValue());
            if (currentDate.intValue() == previousDate.intValue()) {
                //If current part of data has bigger max temp than previous or smaller min temp
                if (resultList.get(indexDatesList).maxTemperature < futureWeatherItems.get(i).temperature.getMaxTemp()) {
                    resultList.get(indexDatesList).maxTemperature = futureWeatherItems.get(i).temperature.getMaxTemp();
                }

                if (resultList.get(indexDatesList).minTemperature > futureWeatherItems.get(i).temperature.getMinTemp()) {
                    resultList.get(indexDatesList).minTemperature = futureWeatherItems.get(i).temperature.getMinTemp();
                }

                currentHours = DateParser.getOnlyHours(futureWeatherItems.get(i).dt.intValue());
                // Icon and condition come from the last item of the day whose hour is under 14 and
                // later than the previous item's hour. For items at 09, 12 and 15 on one day, the
                // 12h item sets them and the 15h item does not.
                if (i > 0 && currentHours > DateParser.getOnlyHours(futureWeatherItems.get(i - 1).dt.intValue()) && (currentHours < 14)) {
                    resultList.get(indexDatesList).iconID = futureWeatherItems.get(i).currentCondition.getIcon();
                    resultList.get(indexDatesList).weatherID = futureWeatherItems.get(i).currentCondition.getWeatherId();
                }

            } else {
                CuttedWeatherForecast weatherForecast = new CuttedWeatherForecast();
                weatherForecast.iconID = futureWeatherItems.get(i).currentCondition.getIcon();
                weatherForecast.weatherID = futureWeatherItems.get(i).currentCondition.getWeatherId();
                weatherForecast.maxTemperature = futureWeatherItems.get(i).temperature.getMaxTemp();
                weatherForecast.minTemperature = futureWeatherItems.get(i).temperature.getMinTemp();
                resultList.add(weatherForecast);
                indexDatesList++;
            }
            // Only adjacent items are compared, so a date that comes back after a different one
            // starts a second entry.
            previousDate = currentDate;
        }

        return resultList;
    }

    @Override
    public void currentWeatherReceived(final Weather weatherItem) {
        // A missing location or temperature fails the request instead of building a partial
        // result; wind and condition are optional.
        if (weatherItem != null && weatherItem.location != null && weatherItem.temperature != null) {
            // temperatures arrive in Kelvin and are passed on in Celsius
            weatherInfoBuilder = new WeatherInfo.Builder(
                    weatherItem.location.getCity(), weatherItem.temperature.getTemp() - 273.15, WeatherColumns.TempUnit.CELSIUS);
            weatherInfoBuilder.setTimestamp(System.currentTimeMillis());
            weatherInfoBuilder.setTodaysHigh(weatherItem.temperature.getMaxTemp() - 273.15);
            weatherInfoBuilder.setTodaysLow(weatherItem.temperature.getMinTemp() - 273.15);
            if (weatherItem.wind != null) {
                weatherInfoBuilder.setWind(weatherItem.wind.getSpeed(), weatherItem.wind.getDeg(), WeatherColumns.WindSpeedUnit.KPH);
            }
            if (weatherItem.currentCondition != null) {
                weatherInfoBuilder.setHumidity(weatherItem.currentCondition.getHumidity());
                weatherInfoBuilder.setWeatherCondition(CyanWeatherConvert.mapConditionIconToCode(weatherItem.currentCondition.getIcon(), weatherItem.currentCondition.getWeatherId()));
            }
            // Kept as received, in Kelvin, for the first day of the forecast.
            tempWeather = weatherItem;
        } else {
            weatherManager.serviceRequest.fail();
        }
    }

    @Override
    public void currentForecastReceived(final List<Weather.FutureWeatherItem> weatherForecasts) {
        ArrayList<WeatherInfo.DayForecast> dayForecasts = new ArrayList<>();
        final List<CuttedWeatherForecast> mRestructuredWeatherForecast = convertWeatherHoursToDays(weatherForecasts);
        for (CuttedWeatherForecast forecast : mRestructuredWeatherForecast) {
            // Each day's code uses the same id-then-icon mapping as the current condition, and the
            // stored Kelvin bounds become Celsius here, so 293.15 becomes 20.0.
            WeatherInfo.DayForecast dayForecast = new WeatherInfo.DayForecast.Builder(
                    CyanWeatherConvert.mapConditionIconToCode(forecast.iconID, forecast.weatherID)).setHigh(forecast.maxTemperature - 273.15).setLow(forecast.minTemperature - 273.15).build();
            dayForecasts.add(dayForecast);
        }
        // Relies on currentWeatherReceived having created weatherInfoBuilder for this request.
        weatherInfoBuilder.setForecast(dayForecasts);
        final ServiceRequestResult result = new ServiceRequestResult.Builder(weatherInfoBuilder.build()).build();
        // Completes the request held by the current manager, which onRequestSubmitted replaces for
        // each new request.
        weatherManager.serviceRequest.complete(result);
    }

    @Override
    public void notifyAboutProblems(String message) {
    }

    /**
     * Ties the service request to its manager so the callbacks, which receive only weather data,
     * can complete or fail it.
     */
    private class ServiceWeatherManager extends WeatherManager {
        private ServiceRequest serviceRequest;

        ServiceWeatherManager(ServiceRequest serviceRequest) {
            super(false);
            this.serviceRequest = serviceRequest;
        }
    }

    /**
     * One day of the folded forecast, with temperatures still in Kelvin.
     */
    private class CuttedWeatherForecast {
        String iconID;
        Integer weatherID;
        float maxTemperature;
        float minTemperature;
    }
}
