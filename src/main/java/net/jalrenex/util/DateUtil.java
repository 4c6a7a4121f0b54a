/*
 * Each call creates a new SimpleDateFormat, which uses the default time zone and locale.
 */
package net.jalrenex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** The date only, without the time of day, e.g. 24.12.2013. */
    public static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
