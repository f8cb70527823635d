/*
 * Stand-in for the page-analytics service com.analytics.agent, which can't be had here:
 * it logs each page and how long it was shown, and reports nowhere.
 */
package com.analytics.agent;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PageAgent {

    private static final String TAG = "PageAgent";
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static void onPageStart(String page) {
        startTimes.put(page, SystemClock.elapsedRealtime());
        Log.i(TAG, "start " + page);
    }

    public static void onPageEnd(String page) {
        Long start = startTimes.remove(page);
        Log.i(TAG, "end " + page + " after " + (start == null ? 0 : SystemClock.elapsedRealtime() - start) + " ms");
    }
}
