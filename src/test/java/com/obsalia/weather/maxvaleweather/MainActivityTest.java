/*
 * Drives MainActivity under Robolectric against the local server that AppTestSupport starts:
 * typing into the drawer, clicking history rows, changing the orientation and simulating
 * positions. The helpers read the screen back: a view's text, the forecast cells below the
 * current-weather rows, the history names and a shown dialog found by its message. After each
 * action a test waits with waitFor, which runs the main looper until the background fetch's result
 * is on screen. It then checks the texts, the stored settings and the widget.
 */
package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsalia.weather.maxvaleweather.model.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inherits from AppTestSupport the server start and stop and the server property set before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the place into the drawer's field and presses the keyboard's Send. */
    private static void search(Activity activity, String place) {
        EditText field = activity.findViewById(R.id.search_edit_text);
        field.setText(place);
        // Only starts the fetch; callers wait for its result themselves.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** Searches the place and waits for its weather and forecast. */
    private static void show(Activity activity, String place, String shown) throws Exception {
        search(activity, place);
        // Waits for both the name and some forecast cells, since the cells may be placed after the
        // name appears.
        waitFor(() -> text(activity, R.id.city_name).equals(shown) && forecastCells(activity) > 0);
    }

    /** The forecast cells: the children of the table's rows after the 7 current-weather rows. */
    private static int forecastCells(Activity activity) {
        ViewGroup table = activity.findViewById(R.id.tableLayout);
        int cells = 0;
        // Rows 0 to 6 hold the current weather, so counting starts at 7, and each child of a later
        // row is one cell.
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
            // Rows with fewer than two children hold no place. Child 1 is the place's name; child
            // 0, as the history test shows, removes the row.
            if (row.getChildCount() > 1) {
                places.add(((TextView) row.getChildAt(1)).getText().toString());
            }
        }
        return places;
    }

    /** The shown dialog with this message, or null. */
    private static AlertDialog dialogSaying(int message) {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // isShowing skips dialogs already dismissed, and dialogs without a message view are
            // passed over.
            if (dialog.isShowing() && text != null && expected.equals(text.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * The same private file, named after the package, that AppTestSupport.lastPlace writes.
     */
    private static SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * On a first start with location off, nothing is shown yet, fine location is asked for, and a
     * dialog offers the location settings. Once permission and location are given and the activity
     * comes back, it shows Oslo.
     */
    @Test
    public void startsWithGeolocation() throws Exception {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location being off is what makes the app show the geolocation question below.
        shadowOf(locationManager).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nothing_to_show), text(activity, R.id.city_name));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Location is off: the first dialog offers its settings.
        AlertDialog dialog = dialogSaying(R.string.geolocation_question);
        // The positive button leads to the settings, checked by the action of the next started
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granted only now, so the first start ran without permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        Location oslo = new Location(LocationManager.GPS_PROVIDER);
        oslo.setLatitude(59.9);
        oslo.setLongitude(10.7);
        shadowOf(locationManager).simulateLocation(oslo);
        // Back from the settings screen.
        controller.pause().stop().restart().resume();
        // The name comes from the server's answer for the simulated position, not from the
        // position itself.
        waitFor(() -> text(activity, R.id.city_name).equals("Oslo, NO"));
        assertEquals("-2°C", text(activity, R.id.weather_temperature));
        assertEquals("Snow", text(activity, R.id.icon_description));
        assertEquals("Humidity 88%", text(activity, R.id.humidity));
        assertEquals("Pressure 1005 hPa", text(activity, R.id.pressure));
        assertEquals("5.7 m/s", text(activity, R.id.wind_speed));
        assertEquals("North", text(activity, R.id.wind_direction));
        // These are the server's coordinates, 10.75 and 59.91, not the simulated 10.7 and 59.9.
        assertEquals("Lon 10.75, lat 59.91", text(activity, R.id.position));
        // Sunrise depends on the device's zone, so only its HH:mm form is checked.
        assertTrue(text(activity, R.id.sunrise).matches("Sunrise \\d\\d:\\d\\d"));
    }

    /**
     * Cells come in whole rows of four in portrait and six in landscape, and a new forecast
     * replaces the cells rather than adding to them.
     */
    @Test
    public void forecastGridHasFourCellsARowInPortraitAndSixInLandscape() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(controller.get(), "Paris", "Paris, FR");
        // 40 steps, every second one from the second: 19 cells, whole rows only.
        assertEquals(16, forecastCells(controller.get()));
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same 19 cells make 3 whole rows of six, 18 cells, in landscape, against 4 rows of
        // four, 16 cells, in portrait.
        controller.configurationChange(landscape);
        assertEquals(18, forecastCells(controller.get()));

        List<Weather.FutureWeatherItem> seven = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Weather.FutureWeatherItem item = new Weather.FutureWeatherItem();
            // Steps 10800 seconds, three hours, apart.
            item.dt = 1700000000L + i * 10800L;
            item.temperature = new Weather.Temperature(280, 279, 281);
            item.currentCondition = new Weather.CurrentCondition(800, "clear sky", "01d", 50, 1000);
            seven.add(item);
        }
        // A second forecast that arrives before the first one's cells are placed replaces them.
        controller.get().currentForecastReceived(seven);
        // The looper does not run between the two calls, so the second arrives before the first's
        // cells are placed.
        controller.get().currentForecastReceived(seven);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Six is one landscape row: the seven items less the first, which is never shown. Had the
        // two forecasts added up, there would be more cells.
        assertEquals(6, forecastCells(controller.get()));
        // The first item is never shown, so six items leave no whole row of six.
        controller.get().currentForecastReceived(seven.subList(0, 6));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, forecastCells(controller.get()));
    }

    /**
     * An empty search is ignored. A real one shows the place, adds it to the history and turns
     * geolocation off in the settings, and a fresh activity then fetches that place on its own.
     */
    @Test
    public void searchShowsThePlaceWhichTheNextStartUsesAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(activity, "");
        assertTrue(history(activity).isEmpty());
        // The key is not even written, so the empty search changed nothing in the settings.
        assertFalse(settings().contains(activity.getString(R.string.use_geolocation_key)));

        show(activity, "Madrid", "Madrid, ES");
        assertEquals("24°C", text(activity, R.id.weather_temperature));
        assertEquals(Arrays.asList("Madrid"), history(activity));
        // The default is true, so false here means the search wrote false.
        assertFalse(settings().getBoolean(activity.getString(R.string.use_geolocation_key), true));

        // A second activity in the same test shares the settings, so its own start-up fetch must
        // pick Madrid.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(next, R.id.city_name).equals("Madrid, ES") && forecastCells(next) > 0);
    }

    /**
     * Searching again moves a place to the top without a second entry. Child 1 of a row searches
     * its place, child 0 removes the row, and the list is read back from storage on the next
     * start.
     */
    @Test
    public void historyShowsNewestFirstOnceEachAndSurvivesARestart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "Paris", "Paris, FR");
        show(activity, "Madrid", "Madrid, ES");
        assertEquals(Arrays.asList("Madrid", "Paris"), history(activity));

        ViewGroup table = activity.findViewById(R.id.city_history_table);
        // The last row holds the oldest place, Paris.
        ViewGroup parisRow = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
        // Clicking the name searches Paris again.
        parisRow.getChildAt(1).performClick();
        waitFor(() -> text(activity, R.id.city_name).equals("Paris, FR"));
        assertEquals(Arrays.asList("Paris", "Madrid"), history(activity));

        ViewGroup madridRow = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
        // The removal is checked at once, with no wait.
        madridRow.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Paris"), history(activity));

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity shows only Paris, so the removal was stored too.
        assertEquals(Arrays.asList("Paris"), history(next));
    }

    /**
     * After a place search, the drawer's geolocation button fetches for the current position again
     * and stores geolocation as on.
     */
    @Test
    public void useGeolocationButtonGoesBackToThePosition() throws Exception {
        // Granted before the start, so the position can be read when the button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "Paris", "Paris, FR");
        Location cairo = new Location(LocationManager.GPS_PROVIDER);
        cairo.setLatitude(30.0);
        cairo.setLongitude(31.2);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(cairo);

        // The button is reached by its place, index 2 among the search button's siblings.
        ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.search_button).getParent();
        drawer.getChildAt(2).performClick();
        waitFor(() -> text(activity, R.id.city_name).equals("Cairo, EG"));
        assertEquals("Calm", text(activity, R.id.wind_direction));
        // The default is false, so true here means the button wrote it.
        assertTrue(settings().getBoolean(activity.getString(R.string.use_geolocation_key), false));
    }

    /**
     * A refresh repeats the last fetch and ends both the refreshing state and the progress bar.
     */
    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "Oslo", "Oslo, NO");
        ((TextView) activity.findViewById(R.id.city_name)).setText("");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The pull gesture ends in an animation that Robolectric does not draw: call what the
        // activity registered for it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the library's private field holding the refresh listener that the activity
        // registered.
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The name was cleared beforehand, so seeing Oslo again proves a new fetch, and the
        // spinner must have stopped too.
        waitFor(() -> text(activity, R.id.city_name).equals("Oslo, NO") && !swipe.isRefreshing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * An unknown place, answered with 404, shows place_not_found; a server that cannot be reached
     * shows server_not_reachable; both hide the progress bar.
     */
    @Test
    public void problemsShowTheirDialogAndStopTheProgress() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(activity, "Atlantis");
        waitFor(() -> dialogSaying(R.string.place_not_found) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Nothing listens on port 1, so the connection fails with an IOException and a null
        // weather is delivered.
        serverUnreachable();
        search(activity, "Paris");
        waitFor(() -> dialogSaying(R.string.server_not_reachable) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * A placed widget is updated by the main screen's result. The result is saved as Gson JSON
     * under weather_widget, and the icon as a Base64 PNG under image_data.
     */
    @Test
    public void eachResultUpdatesThePlacedWidgetsAndIsSavedForThem() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget exists before the activity starts, so its shown place comes from the
        // activity's search.
        int widgetId = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.widget_layout);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "Tokyo", "Tokyo, JP");
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Tokyo, JP", ((TextView) widget.findViewById(R.id.city_name)).getText().toString());
        assertEquals("20°C", ((TextView) widget.findViewById(R.id.weather_temperature)).getText().toString());

        // The location survives the Gson round trip; the transient icon is left out of the JSON.
        Weather saved = new Gson().fromJson(settings().getString("weather_widget", ""), Weather.class);
        assertEquals("Tokyo", saved.location.getCity());
        // The icon is checked by decoding it back into a bitmap.
        byte[] png = Base64.decode(settings().getString("image_data", ""), Base64.DEFAULT);
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length) != null);
    }
}
