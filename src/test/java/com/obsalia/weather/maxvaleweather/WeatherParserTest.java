/*
 * Checks the parser's two lookups against the app's resources under Robolectric. A weather
 * description with a known localized text is replaced by it, and any other text comes back
 * unchanged. A wind bearing maps to one of eight 45-degree compass sectors, or to Calm.
 */
package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;

import com.obsalia.weather.maxvaleweather.model.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherParserTest {
    private final WeatherParser parser = new WeatherParser(RuntimeEnvironment.getApplication().getResources());

    /**
     * Wraps the bearing in a wind of speed 1, so each assertion varies only the degrees.
     */
    private String direction(float degrees) {
        return parser.getDirectionMessage(new Weather.Wind(1, degrees));
    }

    @Test
    public void knownDescriptionsAreLocalizedAndOthersKept() {
        assertEquals("Overcast clouds", parser.getLocalizedWeather("overcast clouds"));
        assertEquals("Overcast Clouds", parser.getLocalizedWeather("Overcast Clouds"));
    }

    @Test
    public void degreesGiveTheCompassSectorAndZeroIsCalm() {
        // Sector edges lie at 22.5 plus multiples of 45: 22.4 is still North, 22.5 is North-east,
        // and 337.5 wraps back to North. Both 0 and NaN give Calm, so a bearing of exactly 0 reads
        // as no wind, while 359 is North.
        assertEquals("Calm", direction(0f));
        assertEquals("North", direction(359f));
        assertEquals("North", direction(22.4f));
        assertEquals("North-east", direction(22.5f));
        assertEquals("East", direction(90f));
        assertEquals("South-west", direction(247.4f));
        assertEquals("West", direction(247.5f));
        assertEquals("North-west", direction(337.4f));
        assertEquals("North", direction(337.5f));
        assertEquals("Calm", direction(Float.NaN));
    }
}
