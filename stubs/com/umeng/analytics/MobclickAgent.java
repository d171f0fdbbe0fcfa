/*
 * Stand-in for the Umeng analytics SDK, which no registry here serves: only the member that the
 * project calls, writing the call and its values to android.util.Log under the tag "Umeng".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        // Only logs here; Umeng's SDK records the event.
        Log.i("Umeng", "onEvent " + eventId + " " + new TreeMap<>(values));
    }
}
