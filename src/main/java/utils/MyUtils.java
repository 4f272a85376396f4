/*
 * Holds small helpers: network state from the ConnectivityManager's active network, a language
 * check, tinting of menu icons, and substring search that ignores case and accents. It also checks
 * numeric strings, formats an address on one line and gives the current time in the device's time
 * format. getInstance hands out one shared instance, created lazily, and the instance methods keep
 * no fields, so every instance behaves alike.
 */
package utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.view.Menu;

import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

public class MyUtils {

    private static MyUtils mInstance;

    public MyUtils() {
    }

    /**
     * synchronized, so two threads calling at once cannot each create their own instance.
     */
    public static synchronized MyUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyUtils();
        }
        return mInstance;
    }

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network, or one that exists but is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    public boolean isMobileInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the type of the active network is compared, so a mobile network that is still
        // connecting also returns true.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNotGreek() {
        // Only the ISO 639 language code is compared ("el" is Greek), so a Greek language in any
        // region counts as Greek.
        return !Locale.getDefault().getLanguage().equals("el");
    }

    public static void fillColorMenu(Menu menu, int color) {
        if (menu == null)
            return;
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the tint does not carry over
                // to other uses of the same resource; SRC_ATOP paints the color only where the
                // icon is opaque.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    // case and accent insensitive
    public boolean contains(String text, String search) {
        return containsIndex(text, search) != -1;
    }

    // index of search in text, ignoring case and accents; -1 when absent
    public int containsIndex(String text, String search) {
        if (text == null || search == null)
            return -1;
        // Both sides are folded the same way before indexOf, so containsIndex("Καλημέρα", "ΜΕΡ")
        // folds to "καλημερα" and "μερ" and returns 4.
        return fold(text).indexOf(fold(search));
    }

    // folds char by char, so indexes in the result are indexes in the original text
    private static String fold(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            // NFD splits an accented letter into its base letter followed by combining marks, so
            // keeping the first char drops the accent: 'έ' becomes 'ε'.
            char base = d.length() > 0 ? d.charAt(0) : c;
            base = Character.toLowerCase(base);
            // Mapping ς to σ lets a word typed with a plain sigma at its end still match text that
            // has the final form.
            sb.append(base == '\u03c2' ? '\u03c3' : base);   // final sigma
        }
        return sb.toString();
    }

    public static boolean isNumeric(String str) {
        // An optional minus, then digits, then optionally a dot with at least one more digit;
        // spaces around are trimmed. " -3.5 " and "12" pass, while "1.", ".5", "+2" and "" fail.
        return str != null && str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public String createFormattedAddressFromAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is the last valid index, hence <=; it is -1 for an address with
        // no lines, so the loop does not run.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(line);
        }
        // With no non-empty line, the feature name and locality are joined instead, e.g. "A, B";
        // if both are null, the result is an empty string.
        if (sb.length() == 0) {
            if (address.getFeatureName() != null)
                sb.append(address.getFeatureName());
            if (address.getLocality() != null)
                sb.append(sb.length() > 0 ? ", " : "").append(address.getLocality());
        }
        return sb.toString();
    }

    public String getCurDateAsSystem(Context context) {
        // Gives only the time of day, in the device's 12- or 24-hour setting.
        return DateFormat.getTimeFormat(context).format(new Date());
    }
}
