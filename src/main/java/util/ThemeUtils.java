package util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.braladex.polyglotgerman.lite.R;

public final class ThemeUtils {

    /** Sets the theme chosen in the settings (pref_key_theme); call before super.onCreate. */
    public static void applyTheme(Activity activity) {
        String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_key_theme", "light");
        activity.setTheme("dark".equals(theme) ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /** The colour that the current theme gives the attribute attr. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
