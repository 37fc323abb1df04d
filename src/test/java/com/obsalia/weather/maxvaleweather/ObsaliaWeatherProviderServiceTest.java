package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cyanogenmod.weather.WeatherInfo;
import cyanogenmod.weatherservice.ServiceRequestResult;

@RunWith(RobolectricTestRunner.class)
public class ObsaliaWeatherProviderServiceTest extends AppTestSupport {

    @Test
    public void completesTheRequestWithTheWeatherAndOneForecastADay() throws Exception {
        lastPlace("Paris");
        // A request still running when the next one arrives is failed; the next one completes.
        Object[][] answers = requestWeatherFromService(2);
        assertEquals(-1, answers[0][0]);
        Object[] answer = answers[1];
        assertEquals(1, answer[0]);
        WeatherInfo info = ((ServiceRequestResult) answer[1]).getWeatherInfo();
        assertEquals("Paris", info.getCity());
        assertEquals(16.0, info.getTemperature(), 0.01);
        assertEquals(18.0, info.getTodaysHigh(), 0.01);
        assertEquals(14.0, info.getTodaysLow(), 0.01);
        assertEquals(62.0, info.getHumidity(), 0.01);
        assertEquals(27, info.getConditionCode());

        // Today, then the 5 days of 3-hour steps merged by date: a whole day spans the stand-in's
        // night low and afternoon high, 3 degrees below temp_min and above temp_max.
        List<WeatherInfo.DayForecast> days = info.getForecasts();
        assertTrue(days.size() == 5 || days.size() == 6);
        assertTrue(days.get(0).getHigh() > 17.99 && days.get(0).getLow() < 14.01);
        for (WeatherInfo.DayForecast day : days.subList(1, days.size() - 1)) {
            assertEquals(11.0, day.getLow(), 0.05);
            assertEquals(21.0, day.getHigh(), 0.05);
            assertEquals(27, day.getConditionCode());
        }
    }

    @Test
    public void failsTheRequestForAnUnknownPlaceOrAnUnreachableServer() throws Exception {
        lastPlace("Atlantis");
        assertEquals(-1, requestWeatherFromService(1)[0][0]);

        lastPlace("Paris");
        serverUnreachable();
        assertEquals(-1, requestWeatherFromService(1)[0][0]);
    }
}
