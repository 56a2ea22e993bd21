/*
 * Formats dates and clock times as lower-case strings and counts whole days between two dates,
 * using shared SimpleDateFormat instances built with the default locale.
 */
package marko.android.flightmap.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    static SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");

    static SimpleDateFormat sdf_24 = new SimpleDateFormat("H:mm");

    /**
     * Kept apart from sdf so the time zone set in getTimeToDisplayWithTimeZone does not carry over
     * into getTimeToDisplay.
     */
    static SimpleDateFormat t_sdf = new SimpleDateFormat("h:mm a");

    static SimpleDateFormat t_sdf_24 = new SimpleDateFormat("H:mm");

    static SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Works in milliseconds, truncates the difference to whole days and then drops the sign, so 36
     * hours in either order gives 1.
     */
    public static long getDateDiffString(Date dateOne,
            Date dateTwo) {
        long timeOne = dateOne.getTime();
        long timeTwo = dateTwo.getTime();
        long oneDay = 1000 * 60 * 60 * 24;
        long delta = (timeTwo - timeOne) / oneDay;

        if (delta < 0) {
            delta *= -1;

        }

        return delta;
    }

    public static String getDateToDisplay(Date dt) {

        return date_sdf.format(dt).toLowerCase();
    }

   
    public static String getTimeToDisplay(Calendar cal, boolean is24) {
        if (is24)
        {
        	return sdf_24.format(cal.getTime()).toLowerCase();
        }
        else
        {
        	// Lower-casing turns the AM/PM marker into am or pm.
        	return sdf.format(cal.getTime()).toLowerCase();
        }
    }
    


    public static String getTimeToDisplayWithTimeZone(Calendar _cal, boolean is24, TimeZone _tz) {
        if (is24)
        {
        	// The zone is set on every call because the formatter is shared and keeps whatever
        	// zone was set last.
        	t_sdf_24.setTimeZone(_tz);
        	return t_sdf_24.format(_cal.getTime()).toLowerCase();
        }
        else
        {
        	t_sdf.setTimeZone(_tz);
        	return t_sdf.format(_cal.getTime()).toLowerCase();
        }
    }
    
    public static String getTimeToDisplay(Date dt, boolean is24) {
        if (is24)
        {
        	return sdf_24.format(dt).toLowerCase();
        }
        else
        {
        	return sdf.format(dt).toLowerCase();
        }
    }

  


}
