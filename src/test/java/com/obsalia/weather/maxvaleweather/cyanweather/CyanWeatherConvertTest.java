/*
 * Checks that the condition code comes from the condition id first; for example, 211 gives 4 even
 * with a clear-sky icon. The icon decides only when the id has no mapping, and 3200 results when
 * neither matches, including a null icon.
 */
package com.obsalia.weather.maxvaleweather.cyanweather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CyanWeatherConvertTest {

    @Test
    public void theConditionIdComesBeforeTheIconAnd3200WhenNothingMatches() {
        assertEquals(4, CyanWeatherConvert.mapConditionIconToCode("01d", 211));
        assertEquals(2, CyanWeatherConvert.mapConditionIconToCode("01d", 902));
        assertEquals(30, CyanWeatherConvert.mapConditionIconToCode("01n", 800));
        assertEquals(3200, CyanWeatherConvert.mapConditionIconToCode("xyz", 800));
        assertEquals(3200, CyanWeatherConvert.mapConditionIconToCode(null, 0));
    }
}
