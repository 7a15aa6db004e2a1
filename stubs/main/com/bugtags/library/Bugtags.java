package com.bugtags.library;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Bugtags feedback SDK, an outside service that no package registry serves.
 * It keeps the user data that the app sets and writes each feedback, with that data, to the
 * Android log instead of sending it to a server.
 */
public class Bugtags {
    private static final String TAG = "Bugtags";
    private static final Map<String, String> userData = new LinkedHashMap<>();

    public static synchronized void setUserData(String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void sendFeedback(String message) {
        Log.i(TAG, "feedback: " + message + " " + userData);
    }
}
