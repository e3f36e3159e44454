package com.sysanor.base;

import android.content.Context;

/**
 * Keeps the serialized AuthState as one string in the app's private SharedPreferences, so it
 * outlives the activity and the process. getAuthState gives null when nothing is stored.
 */
final class DataStore {

    private static final String PREFERENCES_NAME = "com.sysanor.sysanor.oauth2";
    private static final String AUTH_STATE_KEY = "authState";

    static String getAuthState(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(AUTH_STATE_KEY, null);
    }

    static void persistAuthState(Context context, String authStateJson) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(AUTH_STATE_KEY, authStateJson).apply();
    }

    static void clearAuthState(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(AUTH_STATE_KEY).apply();
    }
}
