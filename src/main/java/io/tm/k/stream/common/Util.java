/*
 * Static helpers for toasts, screen size, JSON reads, HTML entities, date and duration text,
 * network type, dp conversion and the soft keyboard. None of them keeps state.
 */
package io.tm.k.stream.common;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static void showToast(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean isTablet(Context context) {
        // screenLayout packs several fields, so the size bits are masked out first. Large and
        // extra-large screens both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The key's text, or null when it is missing or JSON null. */
    public static String optString(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null, so each gives null rather than the
        // text optString would return.
        return o.isNull(key) ? null : o.optString(key);
    }

    /** Turns HTML entities such as &amp;amp; or &amp;#39; in a scraped title into their characters. */
    public static String parseSpacial(String text) {
        return Html.fromHtml(text).toString();
    }

    public static String getFullDateString(long millis) {
        return format("yyyy.MM.dd HH:mm", millis);
    }

    /** The calendar day, for comparing two times by day. */
    public static String getCompareDateString(long millis) {
        return format("yyyyMMdd", millis);
    }

    public static String getDay2(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    /** A playback time: m:ss, or h:mm:ss from an hour on. */
    public static String getTimeString(long millis) {
        // E.g. 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05"; 65,000 ms
        // gives "1:05". Any remainder under a second is dropped.
        long seconds = millis / 1000;
        long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** "WIFI", "MOBILE", or "NONE" without a connection. */
    public static String getNetworkConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network or a network not yet connected all give
        // "NONE". Any connected type other than Wi-Fi counts as "MOBILE".
        if (info == null || !info.isConnected()) return "NONE";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static float convertDpToPixel(float dp, Context context) {
        // E.g. 16 dp on a screen of density 2 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void showKeyBoard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides whatever keyboard is open for the view's window, found through its window token.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static String format(String pattern, long millis) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. It formats in the device's default time zone with US digits.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
