// Stand-in for React Native's I18nUtil: the RTL settings, kept in the app's SharedPreferences.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {
    private static final String PREFS = "com.facebook.react.modules.i18nmanager.I18nUtil";
    private static final I18nUtil INSTANCE = new I18nUtil();

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    public void forceRTL(Context context, boolean forceRTL) {
        put(context, "RCTI18nUtil_forceRTL", forceRTL);
    }

    public void allowRTL(Context context, boolean allowRTL) {
        put(context, "RCTI18nUtil_allowRTL", allowRTL);
    }

    private void put(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
