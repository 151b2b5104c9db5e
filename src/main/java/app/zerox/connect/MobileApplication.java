/*
 * Applies the stored UI language at process start, falling back to a boolean english preference
 * that picks en, or zh-Hant otherwise.
 */
package app.zerox.connect;

import android.app.Application;
import android.content.SharedPreferences;

public final class MobileApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = AppPreferences.prefs(this);
        String language = preferences.getString("language",
                preferences.getBoolean("english", false) ? "en" : "zh-Hant");
        UiText.select(this, language);
    }
}
