package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {

    /** A copy of the drawable resId, tinted with color; the shared drawable stays as it is. */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = context.getDrawable(resId).mutate();
        drawable.setTint(color);
        return drawable;
    }
}
