/*
 * Checks that DateParser works in the default time zone, set here to Berlin, across the turn of
 * the year.
 */
package com.obsalia.weather.maxvaleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.TimeZone;

public class DateParserTest {

    @Test
    public void datesAndHoursAreTakenInTheDevicesTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        long lateOnNewYearsEve = 1704060000L; // 2023-12-31 22:00 UTC, 23:00 in Berlin
        assertEquals("2023-12-31 23:00", DateParser.getFullDateAndTime(lateOnNewYearsEve, "yyyy-MM-dd HH:mm"));
        assertEquals(23, (int) DateParser.getOnlyHours(lateOnNewYearsEve));
        // Twenty-two hours earlier is 01:00 on the same Berlin day, so the day values match.
        assertEquals(DateParser.getOnlyDate(lateOnNewYearsEve), DateParser.getOnlyDate(lateOnNewYearsEve - 22 * 3600));
        // An hour later it is 2024-01-01 in Berlin, though still 2023-12-31 in UTC.
        assertNotEquals(DateParser.getOnlyDate(lateOnNewYearsEve), DateParser.getOnlyDate(lateOnNewYearsEve + 3600));
        // Midnight in Berlin is 23:00 UTC, so the hour follows the default zone as well.
        assertEquals("00:00", DateParser.getFullDateAndTime(lateOnNewYearsEve + 3600, "HH:mm"));
    }
}
