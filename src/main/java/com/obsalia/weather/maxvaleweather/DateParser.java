package com.obsalia.weather.maxvaleweather;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns Unix seconds into texts and calendar fields in the device's time zone.
 */
public class DateParser {

    public static String getFullDateAndTime(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * The calendar day, equal for two times of one day.
     */
    public static Integer getOnlyDate(long seconds) {
        Calendar calendar = toCalendar(seconds);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static Integer getOnlyHours(long seconds) {
        return toCalendar(seconds).get(Calendar.HOUR_OF_DAY);
    }

    private static Calendar toCalendar(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }
}
