package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.obsalia.weather.maxvaleweather.cyanweather.ObsaliaWeatherProviderService;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import cyanogenmod.weather.IRequestInfoListener;
import cyanogenmod.weather.RequestInfo;
import cyanogenmod.weatherservice.IWeatherProviderService;
import cyanogenmod.weatherservice.IWeatherProviderServiceClient;
import cyanogenmod.weatherservice.ServiceRequestResult;
import weatherserver.WeatherServer;

/** Starts the stand-in weather server for a test class and points the app at it. */
public abstract class AppTestSupport {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        server = WeatherServer.start(0);
    }

    @Before
    public void pointAtTheServer() {
        System.setProperty(WeatherManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Points the app at a port where nothing listens. */
    static void serverUnreachable() {
        System.setProperty(WeatherManager.SERVER_PROPERTY, "http://127.0.0.1:1");
    }

    /** Turns geolocation off, with this place as the last one searched. */
    static void lastPlace(String place) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.use_geolocation_key), false)
                .putString(app.getString(R.string.last_city_name), place).commit();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the background fetch has delivered what the condition waits for. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Plays the CyanogenMod weather manager: binds the provider service, sends it this many weather
     * requests at once and waits until each is answered.
     *
     * @return for each request, in the order sent, its state (1 completed, -1 failed) and result
     */
    static Object[][] requestWeatherFromService(int requests) throws Exception {
        IWeatherProviderService service = IWeatherProviderService.Stub.asInterface(
                Robolectric.buildService(ObsaliaWeatherProviderService.class).create().get().onBind(new Intent()));
        final List<RequestInfo> sent = new ArrayList<>();
        final Object[][] answers = new Object[requests][];
        service.setServiceClient(new IWeatherProviderServiceClient.Stub() {
            @Override
            public void setServiceRequestState(RequestInfo info, ServiceRequestResult result, int state) {
                answers[sent.indexOf(info)] = new Object[] {state, result};
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // RequestInfo.Builder is package-private: the framework's manager builds it.
        Class<?> builderClass = Class.forName("cyanogenmod.weather.RequestInfo$Builder");
        Constructor<?> constructor = builderClass.getConstructor(IRequestInfoListener.class);
        constructor.setAccessible(true);
        Method setLocation = builderClass.getMethod("setLocation", Location.class);
        setLocation.setAccessible(true);
        Method build = builderClass.getMethod("build");
        build.setAccessible(true);
        for (int i = 0; i < requests; i++) {
            Object builder = constructor.newInstance((IRequestInfoListener) null);
            setLocation.invoke(builder, new Location("network"));
            sent.add((RequestInfo) build.invoke(builder));
            service.processWeatherUpdateRequest(sent.get(i));
        }
        waitFor(() -> !Arrays.asList(answers).contains(null));
        return answers;
    }
}
