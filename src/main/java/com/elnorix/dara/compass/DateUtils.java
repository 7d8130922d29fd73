package com.elnorix.dara.compass;

import java.util.Calendar;

class DateUtils {

    /**
     * Whole calendar days from the first day to the second, negative when the second is earlier;
     * the time of day is ignored, so later today is 0 and any time tomorrow is 1.
     */
    public static long daysBetween(Calendar from, Calendar to) {
        return Math.round((startOfDay(to) - startOfDay(from)) / 86400000.0);
    }

    private static long startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
