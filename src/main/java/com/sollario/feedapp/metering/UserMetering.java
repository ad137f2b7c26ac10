package com.sollario.feedapp.metering;

import android.app.Activity;
import android.util.Log;

import com.sollario.feedapp.ReaderPluginLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/**
 * Paywall metering. Two checks, chosen by the reader activities: a local page limit
 * (maxPageCount) and the access check for the pages viewed, which the host decides: the reader asks
 * it over the launcher's channel ("checkAccess") and only an explicit true lets the reader stay
 * open. A refusal, an error, no answer handler or no channel marks hasExceded and closes the
 * reader; the activity reports it to the host as "isMetering" on close.
 */
public class UserMetering {
    private static final String TAG = "UserMetering";

    public static boolean hasExceded;
    public static boolean hasMetering;
    public static boolean meteringEnabled;
    public static int maxPageCount;

    public static boolean exceedsMaxPageCount(int maxPageCount, int pageNumber) {
        return pageNumber > maxPageCount;
    }

    /**
     * @param request {"editionguid": String, "pagesViewed": [int]}
     */
    public static void checkAccess(JSONObject request, Activity activity) {
        HashMap<String, Object> arguments = new HashMap<>();
        List<Integer> pagesViewed = new ArrayList<>();
        String editionGuid = request != null ? request.optString("editionguid", "") : "";
        JSONArray pages = request != null ? request.optJSONArray("pagesViewed") : null;
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                int page = pages.optInt(i);
                pagesViewed.add(page);
                MeteringSingleton.getInstance().addViewedPage(editionGuid, page);
            }
        }
        arguments.put("editionguid", editionGuid);
        arguments.put("pagesViewed", pagesViewed);
        arguments.put("viewedCount", MeteringSingleton.getInstance().getMapLength());

        try {
            ReaderPluginLauncher.channel.invokeMethod("checkAccess", arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    if (!Boolean.TRUE.equals(result)) {
                        refuse(activity);
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    Log.w(TAG, "checkAccess failed: " + errorCode + " " + errorMessage);
                    refuse(activity);
                }

                @Override
                public void notImplemented() {
                    refuse(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            refuse(activity);
        }
    }

    private static void refuse(Activity activity) {
        hasExceded = true;
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
