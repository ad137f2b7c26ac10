package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;

public class PSUtils {
    /** Joins the left and right values of a two-page spread. */
    public static final String SEPARATOR = "{|}";

    /** True when the app is built debuggable. */
    public static boolean isDebug() {
        ReaderManager readerManager = ReaderManager.getInstance();
        return readerManager != null
                && (readerManager.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && URLUtil.isValidUrl(url);
    }

    /** True when the context is (or wraps) an activity that is finishing or destroyed. */
    public static boolean isDestroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    /** Shows a short toast; callable from any thread. */
    public static void displayToast(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = () -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** "a" and "b" give "a{|}b". */
    public static String insertSeparator(String left, String right) {
        return left + SEPARATOR + right;
    }

    /** Options for loading the given publication's reader content. */
    public static ContentOptions createDefaultPublicationContentOptions(String pubGuid) {
        ContentOptions options = new ContentOptions();
        options.uniqueId = pubGuid;
        return options;
    }

    /** Asks which page of a spread to act on: the left button picks the left page, the right the right. */
    public static void showSelectPageDialog(Activity activity, String message, String left, String right,
                                            PageSelectedListener listener, ViewGroup root) {
        if (activity == null || listener == null || isDestroyed(activity)) return;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(left, (dialog, which) -> listener.leftPageSelected())
                .setPositiveButton(right, (dialog, which) -> listener.rightPageSelected())
                .show());
    }
}
