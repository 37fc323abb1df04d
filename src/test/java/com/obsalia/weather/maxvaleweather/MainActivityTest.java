package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the place into the drawer's field and presses the keyboard's Send. */
    private static void search(Activity activity, String place) {
        EditText field = activity.findViewById(R.id.search_edit_text);
        field.setText(place);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static MainActivity showPlace(String place, String shown) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(activity, place);
        waitFor(() -> text(activity, R.id.city_name).equals(shown) && forecastCells(activity) > 0);
        return activity;
    }

    /** The forecast cells: the children of the table's rows after the 7 current-weather rows. */
    private static int forecastCells(Activity activity) {
        ViewGroup table = activity.findViewById(R.id.tableLayout);
        int cells = 0;
        for (int i = 7; i < table.getChildCount(); i++) {
            cells += ((TableRow) table.getChildAt(i)).getChildCount();
        }
        return cells;
    }

    /** The places in the drawer's history, top first. */
    private static List<String> history(Activity activity) {
        ViewGroup table = activity.findViewById(R.id.city_history_table);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            if (row.getChildCount() > 1) {
                places.add(((TextView) row.getChildAt(1)).getText().toString());
            }
        }
        return places;
    }

    /** The shown dialog with this message. */
    private static AlertDialog dialogSaying(int message) {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && expected.equals(text.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog saying " + expected);
    }

    private static SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithGeolocation() throws Exception {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nothing_to_show), text(activity, R.id.city_name));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Location is off: the first dialog offers its settings.
        AlertDialog dialog = dialogSaying(R.string.geolocation_question);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        Location oslo = new Location(LocationManager.GPS_PROVIDER);
        oslo.setLatitude(59.9);
        oslo.setLongitude(10.7);
        shadowOf(locationManager).simulateLocation(oslo);
        // Back from the settings screen.
        controller.pause().stop().restart().resume();
        waitFor(() -> text(activity, R.id.city_name).equals("Oslo, NO"));
        assertEquals("-2°C", text(activity, R.id.weather_temperature));
        assertEquals("Snow", text(activity, R.id.icon_description));
        assertEquals("Humidity 88%", text(activity, R.id.humidity));
        assertEquals("Pressure 1005 hPa", text(activity, R.id.pressure));
        assertEquals("5.7 m/s", text(activity, R.id.wind_speed));
        assertEquals("North", text(activity, R.id.wind_direction));
        assertEquals("Lon 10.75, lat 59.91", text(activity, R.id.position));
        assertTrue(text(activity, R.id.sunrise).matches("Sunrise \\d\\d:\\d\\d"));
    }
}
