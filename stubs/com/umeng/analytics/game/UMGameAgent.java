/*
 * Stand-in for the Umeng game analytics SDK, which no registry here serves: only the members that
 * the project calls, writing each call and its values to android.util.Log under the tag "Umeng".
 */
package com.umeng.analytics.game;

import android.util.Log;

/**
 * Calls only log here; Umeng's SDK records them.
 */
public class UMGameAgent {
    public static void onProfileSignIn(String userId) {
        Log.i("Umeng", "onProfileSignIn " + userId);
    }

    public static void pay(int money, int coin, int source) {
        Log.i("Umeng", "pay " + money + " " + coin + " " + source);
    }
}
