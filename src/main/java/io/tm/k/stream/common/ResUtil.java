/*
 * s reads through the context kept at construction, while c uses the context passed in, so the
 * stored one plays no part there.
 */
package io.tm.k.stream.common;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Short forms for reading string and colour resources.
 */
public class ResUtil {
    private final Context context;

    public ResUtil(Context context) {
        this.context = context;
    }

    public String s(int stringRes) {
        return context.getString(stringRes);
    }

    public int c(Context ctx, int colorRes) {
        return ContextCompat.getColor(ctx, colorRes);
    }
}
