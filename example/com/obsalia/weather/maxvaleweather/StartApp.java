/*
 * Runs the whole app once under Robolectric against a local weather server and prints what each
 * surface shows. The server starts first, and its port goes into the system property that
 * WeatherManager reads on every request, so every later fetch goes to it. The main screen is
 * driven either by a typed place or by a simulated position. It is waited on with
 * AppTestSupport.waitFor, printed and drawn to a PNG. The widget and the provider service follow,
 * each fetching on its own against the same server, which is stopped at the end.
 */
package com.obsalia.weather.maxvaleweather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cyanogenmod.weather.WeatherInfo;
import cyanogenmod.weatherservice.ServiceRequestResult;
import weatherserver.WeatherServer;

/**
 * Starts the app under Robolectric, which stands for the Android system, against the stand-in
 * weather server: the main screen for a place typed into the drawer (-Dplace=NAME) or for the
 * device's position (-Dposition=LAT,LON), the widget on a home screen, and the provider service,
 * for which it plays the CyanogenMod weather manager: it binds the service and sends a request.
 * Run: mvn test -Dtest=StartApp -Dplace=Paris
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from the server's
        // address on the next line.
        HttpServer server = WeatherServer.start(0);
        // Must be set before the activity is built, since its first fetch may start during setup.
        System.setProperty(WeatherManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();
        // Given as LAT,LON: "48.85,2.35" splits into latitude 48.85 and longitude 2.35. Without it
        // the app searches a place instead.
        String position = System.getProperty("position");
        if (position != null) {
            // Without these grants the app's location calls are refused and it reports the
            // position as unavailable.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(position.split(",")[0]));
            location.setLongitude(Double.parseDouble(position.split(",")[1]));
            // A current time keeps this fix the newest when WeatherManager compares the providers'
            // last known fixes by time.
            location.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        }

        // setup() runs create, start and resume, so the activity's own start-up work begins here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (position == null) {
            EditText search = activity.findViewById(R.id.search_edit_text);
            // Defaults to London when -Dplace is not given.
            search.setText(System.getProperty("place", "London"));
            search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        ViewGroup table = activity.findViewById(R.id.tableLayout);
        // Fragments are the forecast cells, so they appear only once the forecast has been
        // delivered and the main looper has run.
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
        System.out.println("== Main screen");
        // Rows 0 to 6 are the current-weather rows; a row that does not exist comes back null and
        // prints as an empty line.
        for (int i = 0; i < 7; i++) {
            System.out.println(String.join("  ", texts(table.getChildAt(i), new ArrayList<>())));
        }
        System.out.println("forecast cells: " + activity.getSupportFragmentManager().getFragments().size());
        System.out.println("history: " + texts(activity.findViewById(R.id.city_history_table), new ArrayList<>()));
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw produce real pixels.
        window.draw(new android.graphics.Canvas(screenshot));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target directory.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");

        System.out.println("== Widget");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget runs its provider's update, which fetches on its own, apart from the
        // main screen.
        int widgetId = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.widget_layout);
        // The widget's progress bar is hidden once its fetch has delivered, which is the signal to
        // read it.
        AppTestSupport.waitFor(() -> shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        System.out.println(texts(shadowOf(widgets).getViewFor(widgetId), new ArrayList<>()));

        System.out.println("== Provider service");
        // One request: the single answer holds the final state at index 0 and the result at index
        // 1, which is null when the request failed.
        Object[] answer = AppTestSupport.requestWeatherFromService(1)[0];
        if (answer[1] == null) {
            System.out.println("request failed, state " + answer[0]);
        } else {
            WeatherInfo info = ((ServiceRequestResult) answer[1]).getWeatherInfo();
            System.out.printf("%s: %.1f°C, today %.1f to %.1f°C, condition %d%n", info.getCity(), info.getTemperature(),
                    info.getTodaysLow(), info.getTodaysHigh(), info.getConditionCode());
            for (WeatherInfo.DayForecast day : info.getForecasts()) {
                System.out.printf("  day: %.1f to %.1f°C, condition %d%n", day.getLow(), day.getHigh(), day.getConditionCode());
            }
        }
        server.stop(0);
    }

    /**
     * Collects the text of every visible TextView below view, depth first, into into and returns
     * into. Visibility is checked only on TextViews, so the children of a hidden group are still
     * visited. A null view adds nothing. EditTexts and Buttons count, being TextViews.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
