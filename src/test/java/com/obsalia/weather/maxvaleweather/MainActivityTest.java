package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void searchedPlaceShowsItsWeather() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView city = activity.findViewById(R.id.city_name);
        ((TextView) activity.findViewById(R.id.search_edit_text)).setText("London");
        activity.findViewById(R.id.search_button).performClick();
        waitFor(() -> city.getText().toString().equals("London, GB"));
        System.out.println(((TextView) activity.findViewById(R.id.weather_temperature)).getText());
    }
}
