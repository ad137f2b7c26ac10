/*
 * Receives the host's calls on a Flutter method channel and opens the reader from them. Only
 * "openReader" is served: its argument map is copied into the static fields here and in
 * UserMetering, the reader SDK is set up with the publication guid, and
 * FlutterReaderContainerActivity is started with content options. The reader screens read these
 * statics after the activity starts, so each open call overwrites the settings of the one before.
 * The static channel is also the way back to the host: sendEvent and UserMetering's access check
 * both call invokeMethod on it, and until registerWith has run the first skips the event and the
 * second refuses access.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.model.toolbar.ToolbarHeader;
import com.sollario.feedapp.model.toolbar.ToolbarTheme;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Collections;
import java.util.Map;

/**
 * Bridges the "ReaderPluginLauncher" Flutter channel to the reader. The host's "openReader" call
 * carries the reader settings (kept here and in UserMetering for the screens to read) and the
 * publication guid; it starts FlutterReaderContainerActivity. Events go back through sendEvent.
 */
public class ReaderPluginLauncher implements MethodChannel.MethodCallHandler {
    private static final String TAG = "ReaderPluginLauncher";
    private static final String CHANNEL_NAME = "ReaderPluginLauncher";
    /**
     * One shared Gson instance, used by fromMap to turn the host's nested maps into model objects.
     */
    private static final Gson GSON = new Gson();

    /**
     * Set by registerWith and read by sendEvent and UserMetering.checkAccess; it is null until
     * registration.
     */
    public static MethodChannel channel;
    /**
     * Settings from the most recent openReader call; they are static so that activities started
     * afterwards can read them.
     */
    public static ToolbarTheme toolbarTheme;
    public static ToolbarHeader readerHeader, articlePopOverHeader;
    public static PSRadiusStyle headerRadius;
    public static boolean shouldShowDownloadOnReadDialogue, hideNavbarOnPinchToZoom, hasFixNavBars;

    private final Context context;

    /** Replaces the static channel on every call, as ComscoreAnalytics.registerWith does. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(new ReaderPluginLauncher(registrar.context()));
    }

    private ReaderPluginLauncher(Context context) {
        this.context = context;
    }

    /** Sends an event (name and data map) to the host. */
    public static void sendEvent(String name, Map<String, ?> data) {
        // Events sent before registerWith are dropped instead of throwing.
        if (channel != null) {
            channel.invokeMethod(name, data);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name is answered with notImplemented, so the host can tell it is
        // unsupported.
        if (!"openReader".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            // A missing or non-map argument becomes an empty map, so every setting takes its
            // default (false, 0, null headers, a default theme, the "normal" page type).
            openReader(call.arguments instanceof Map ? (Map<?, ?>) call.arguments : Collections.emptyMap());
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "openReader failed", e);
            result.error("openReader", e.getMessage(), null);
        }
    }

    /**
     * The nested maps are filled into the model classes by field name (toolbarTheme:
     * toolbarIconColor, toolbarColor, bottombarIconColor; headers: actions [value, tabname, type];
     * headerRadius: topLeft, topRight, bottomLeft, bottomRight).
     */
    private void openReader(Map<?, ?> args) {
        ToolbarTheme theme = fromMap(args.get("toolbarTheme"), ToolbarTheme.class);
        // A missing theme still gives a ToolbarTheme object, so readers can call its getters
        // without a null check and get null colours.
        toolbarTheme = theme != null ? theme : new ToolbarTheme();
        readerHeader = fromMap(args.get("readerHeader"), ToolbarHeader.class);
        articlePopOverHeader = fromMap(args.get("articlePopOverHeader"), ToolbarHeader.class);
        headerRadius = fromMap(args.get("headerRadius"), PSRadiusStyle.class);
        // Boolean.TRUE.equals counts an absent key, null or a non-Boolean value as false.
        shouldShowDownloadOnReadDialogue = Boolean.TRUE.equals(args.get("shouldShowDownloadOnReadDialogue"));
        hideNavbarOnPinchToZoom = Boolean.TRUE.equals(args.get("hideNavbarOnPinchToZoom"));
        hasFixNavBars = Boolean.TRUE.equals(args.get("hasFixNavBars"));
        UserMetering.hasMetering = Boolean.TRUE.equals(args.get("hasMetering"));
        UserMetering.meteringEnabled = Boolean.TRUE.equals(args.get("meteringEnabled"));
        Object maxPageCount = args.get("maxPageCount");
        // Any Number type is accepted and truncated by intValue, so 12.7 becomes 12; a missing or
        // non-numeric value gives 0.
        UserMetering.maxPageCount = maxPageCount instanceof Number ? ((Number) maxPageCount).intValue() : 0;

        // init runs on every open call, with the application context, before getInstance is used
        // on the next line.
        ReaderManager.init((Application) context.getApplicationContext(), new FlutterEndpointManager());
        ReaderManager.getInstance().getConfigManager().setUniqueId((String) args.get("publicationGuid"));

        ContentOptions options = new ContentOptions();
        Object pageType = args.get("pageType");
        options.pageType = pageType instanceof String ? (String) pageType : "normal";
        // FLAG_ACTIVITY_NEW_TASK is needed because the registrar's context may not be an Activity.
        context.startActivity(new Intent(context, FlutterReaderContainerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("arg_content_options", (Parcelable) options));
    }

    private static <T> T fromMap(Object map, Class<T> type) {
        // Round-trips the map through a Gson JSON tree so its keys land on fields of the same
        // name; input that is not a map gives null, so a missing header key leaves that header
        // null.
        return map instanceof Map ? GSON.fromJson(GSON.toJsonTree(map), type) : null;
    }
}
