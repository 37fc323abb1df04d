/*
 * Drives the home-screen widget through Robolectric's widget manager, with Tokyo as the last place
 * before each test. Fetching finishes asynchronously. Each check therefore polls with waitFor
 * until the progress bar is gone or a text appears, and only then reads the views drawn for the
 * widget id.
 */
package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetProviderTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Before
    public void lastPlaceIsTokyo() {
        lastPlace("Tokyo");
    }

    /**
     * Reads the widget's current view tree each time, because every update replaces the views. The
     * cast assumes the id belongs to a TextView.
     */
    private String text(int widgetId, int id) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /**
     * A hidden progress bar marks the end of an update, whether the fetch worked or failed.
     */
    private boolean progressStopped(int widgetId) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.progressBar).getVisibility() == View.GONE;
    }

    @Test
    public void showsTheWeatherAndItsTapsOpenTheAppOrRefresh() throws Exception {
        int widgetId = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.widget_layout);
        // Checked before any waiting: the loading state is drawn as soon as the widget is created.
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> progressStopped(widgetId));
        // The Tokyo row traced through: 293.15 K shows as 20°C, and bearing 135 falls in the
        // South-east sector from 112.5 to 157.5.
        assertEquals("Tokyo, JP", text(widgetId, R.id.city_name));
        assertEquals("20°C", text(widgetId, R.id.weather_temperature));
        assertEquals("Thunderstorm", text(widgetId, R.id.icon_description));
        assertEquals("6.2 m/s", text(widgetId, R.id.wind_speed));
        assertEquals("South-east", text(widgetId, R.id.wind_direction));

        // Tapping the button with this id opens MainActivity.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.buttom_more).performClick();
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());

        // Tapping the widget body sends an update broadcast addressed to this provider, so a
        // refresh goes through onUpdate again.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget).performClick();
        // get(0) relies on this tap being the first broadcast recorded in the test.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(new ComponentName(app, WeatherWidgetProvider.class), refresh.getComponent());
    }

    @Test
    public void aFailingServerShowsTheSavedWeatherOrElseTheLayoutsOwnTexts() throws Exception {
        serverUnreachable();
        int widgetId = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.widget_layout);
        waitFor(() -> progressStopped(widgetId));
        // With the server down and no earlier success, the city view keeps the layout's
        // placeholder text.
        assertEquals(app.getString(R.string.nothing_to_show), text(widgetId, R.id.city_name));

        pointAtTheServer();
        update(widgetId);
        waitFor(() -> text(widgetId, R.id.city_name).equals("Tokyo, JP"));

        // The home screen keeps the views it has: clear them to see what the fallback draws.
        ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.city_name)).setText("");
        serverUnreachable();
        update(widgetId);
        // Read right after update and before waiting: while a request runs, the temperature view
        // is hidden.
        assertEquals(View.GONE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.weather_temperature).getVisibility());
        waitFor(() -> progressStopped(widgetId));
        // The fetch failed, yet Tokyo shows again after the view was cleared, so the weather from
        // the earlier success is redrawn.
        assertEquals("Tokyo, JP", text(widgetId, R.id.city_name));
        assertEquals("20°C", text(widgetId, R.id.weather_temperature));
    }

    /** What the home screen does when the widget is due for an update. */
    private void update(int widgetId) {
        // Calls onUpdate on a fresh provider with only this widget id, as the home screen does.
        new WeatherWidgetProvider().onUpdate(app, widgets, new int[]{widgetId});
    }
}
