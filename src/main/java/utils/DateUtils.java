/*
 * Maps a weekday number to its localized name from the app's string resources.
 */
package utils;

import android.content.Context;

import ioannina.mobile.transport.R;

public class DateUtils {

/** returns Day Name */
    public static String getDayName(int day, Context ctx) {
        // Days run from 1 for Sunday to 7 for Saturday; any other value, such as 0 or 8, returns
        // an empty string.
        return day == 1 ? ctx.getResources().getString(R.string.sunday) :
               day == 2 ? ctx.getResources().getString(R.string.monday) :
               day == 3 ? ctx.getResources().getString(R.string.tuesday) :
               day == 4 ? ctx.getResources().getString(R.string.wednsday) :
               day == 5 ? ctx.getResources().getString(R.string.thursday) :
               day == 6 ? ctx.getResources().getString(R.string.friday) :
               day == 7 ? ctx.getResources().getString(R.string.saturday) : "" ;
    }
}
