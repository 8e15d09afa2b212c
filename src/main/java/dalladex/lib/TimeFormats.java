/*
 * Static timestamp helpers that share one switch between GMT and the device zone. Every method is
 * synchronized on the class, which also serialises use of the one shared SimpleDateFormat, a class
 * not safe for concurrent use. setUtcMode sets that shared formatter's zone, while the other
 * methods make a formatter per call and give it GMT when the mode is 1. Only the formatter's zone
 * decides the printed fields, since Calendar.getTime returns the same instant in any zone.
 */
package dalladex.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class TimeFormats{
    /**
     * Used only by formatNow, which prints in the device's default zone until setUtcMode selects
     * GMT.
     */
    static private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
    static private int utcMode = 0;

    /**
     * Any value other than 1 selects the device's default zone.
     */
    static synchronized void setUtcMode(int mode) {
    	if(mode == 1) {
    		utcMode = 1;
            timeFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    	} else {
            utcMode = 0;
            timeFormat.setTimeZone(java.util.TimeZone.getDefault());
    	}
    }
    static synchronized int isUtcMode() {
    	return utcMode;
    }
    /**
     * Gives 17 digits, year through milliseconds, with no separators.
     */
    static synchronized String compactTimestamp() {
        SimpleDateFormat compactTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        Calendar tempCal;
        if(utcMode == 1)  {
        	tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            compactTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        else tempCal = Calendar.getInstance();
        return compactTimeFormat.format(((Calendar) tempCal).getTime());   
    }
    static synchronized String  formatNow() { return timeFormat.format(new Date(System.currentTimeMillis()));}
    
    /**
     * Gives date and time to the second, split by one underscore.
     */
    static synchronized String  fileStamp() { 
    	SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    	Calendar tempCal;
        if(utcMode == 1)  {
        	tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            fileTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        else tempCal = Calendar.getInstance();
        return fileTimeFormat.format(((Calendar) tempCal).getTime());  
    }
    static synchronized String  dateStamp() { 
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar tempCal;
        if(utcMode == 1)  {
        	tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        else tempCal = Calendar.getInstance();
        return dateFormat.format(((Calendar) tempCal).getTime());  
    }
    static synchronized String  timeStamp() {
        SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HH-mm-ss-SSS", Locale.US);
        Calendar tempCal;
        if(utcMode == 1)  {
        	tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            timeOfDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        else tempCal = Calendar.getInstance();
        return timeOfDayFormat.format(((Calendar) tempCal).getTime());   
    }
    
    /**
     * Reads fixed positions of "HH-mm-ss-SSS": "13-45-30-250" gives ((13·3600 + 45·60 + 30)·1000)
     * + 250 = 49,530,250. The largest value, 86,399,999, fits in an int.
     */
    static synchronized long    millisOfDay() {
    	
        SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HH-mm-ss-SSS", Locale.US);
        Calendar tempCal;
        if(utcMode == 1)  {
        	tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            timeOfDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        else tempCal = Calendar.getInstance();
        String currTime = timeOfDayFormat.format(tempCal.getTime());
        String hr = currTime.substring(0, 2);
        String min = currTime.substring(3, 5);
        String sec = currTime.substring(6, 8);
        String msec = currTime.substring(9, 12);
        int totalMillis = ((Integer.valueOf(hr) * 3600) +  (Integer.valueOf(min) * 60) + Integer.valueOf(sec)) * 1000 + Integer.valueOf(msec);
        return totalMillis;
    }
    /**
     * The local formatter hides the static one, so the zone comes only from utcMode, not from the
     * shared formatter.
     */
    static synchronized String  formatTimestamp(long ms) { 
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        Date date = new Date(ms);
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(date);
        if(utcMode == 1) timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return timeFormat.format(tempCal.getTime());          
    }

}
