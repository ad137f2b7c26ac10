/*
 * Plays the Flutter host end to end under Robolectric and prints what happens. It registers the
 * reader and comScore plugins on an in-memory messenger, serves the sample edition from a
 * temporary folder, sends openReader and builds the activity the launcher started. It waits until
 * the footer shows a page number, prints the toolbar and footer, sends three comScore calls, then
 * destroys the activity. Every answer from the plugins is collected and must be true; the server
 * is stopped in every case.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.stubs.ContentServer;
import com.sollario.testing.SampleEdition;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.InMemoryBinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Flutter host's part, under Robolectric: registers the plug-ins, serves the sample edition,
 * opens the reader and prints what the host receives and what the screen shows (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** Keeps PDFBox's font warnings (while the sample pages are written) out of the output. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    /**
     * Holds the sample edition files; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Stands in for the Flutter engine; the plugins talk to its peer.
     */
    private final InMemoryBinaryMessenger mHost = new InMemoryBinaryMessenger();
    /**
     * One entry per answered call, in order, checked at the end.
     */
    private final List<Object> mAnswers = new ArrayList<>();

    @Test
    public void hostOpensTheReader() throws Exception {
        // Set before the sample pages are written so their font warnings are filtered.
        PDFBOX_LOG.setLevel(Level.SEVERE);
        Application app = RuntimeEnvironment.getApplication();
        PluginRegistry.Registrar registrar = new PluginRegistry.Registrar() {
            @Override public BinaryMessenger messenger() { return mHost.getPeer(); }
            @Override public Context context() { return app; }
        };
        ReaderPluginLauncher.registerWith(registrar);
        ComscoreAnalytics.registerWith(registrar);
        // Calls the reader makes to the host land here; each is printed and answered with null.
        mHost.setMethodCallHandler("ReaderPluginLauncher", (call, result) -> {
            System.out.println("host received " + call.method + " " + call.arguments);
            result.success(null);
        });
        // Files are written first and then served, so the server starts with the whole edition
        // present.
        ContentServer server = SampleEdition.serve(SampleEdition.write(mFolder.getRoot()));
        try {
            call("ReaderPluginLauncher", "openReader", Map.of("publicationGuid", SampleEdition.PUB_GUID,
                    "toolbarTheme", Map.of("toolbarIconColor", "#FFFFFF", "toolbarColor", "#003366", "bottombarIconColor", "#003366"),
                    "readerHeader", Map.of("actions", List.of(tab("PageBrowser"), tab("Bookmark"), tab("Share"), tab("Print"), tab("TextToSpeech"))),
                    "hasMetering", true, "meteringEnabled", false, "maxPageCount", 3));
            // The launcher only starts the activity; Robolectric records the intent instead of
            // launching it, so the test builds the activity itself.
            Intent intent = shadowOf(app).getNextStartedActivity();
            System.out.println("launcher started " + intent.getComponent().getShortClassName());
            ActivityController<FlutterReaderContainerActivity> controller =
                    Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
            FlutterReaderContainerActivity activity = controller.get();
            TextView pageNumber = activity.findViewById(R.id.footerPageNumber);
            // Loading runs off the main thread and posts back, so the loop drains the main looper
            // every 50 ms until the page number appears or 20 seconds pass.
            for (long end = SystemClock.uptimeMillis() + 20000; pageNumber.getText().length() == 0 && SystemClock.uptimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            List<String> items = new ArrayList<>();
            collectTexts(activity.findViewById(R.id.navigationBar), items);
            System.out.println("screen toolbar: " + items);
            System.out.println("screen footer: " + ((TextView) activity.findViewById(R.id.footerLabel)).getText() + " | page " + pageNumber.getText());

            call("ComscoreAnalyticsPlugin", "initialise", new HashMap<>(Map.of("publisherId", "1000001", "publisherSecret", "1000002")));
            call("ComscoreAnalyticsPlugin", "trackEvent", new HashMap<>(Map.of("ns_category", "reader", "edition", SampleEdition.EDITION_GUID)));
            call("ComscoreAnalyticsPlugin", "trackEvent", new HashMap<>(Map.of("ns_category", "reader", "page", "2")));
            // Tearing the activity down is what makes the reader send its closing call to the host
            // handler above.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Four trues: openReader plus the three comScore calls.
            assertEquals(List.of(true, true, true, true), mAnswers);
        } finally {
            server.stop();
        }
    }

    /**
     * Sends one host call and funnels each outcome into answer(): the result on success, the code
     * on error, null when not implemented.
     */
    private void call(String channel, String method, Object arguments) {
        mHost.send(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer(method + " answered " + result, result); }
            @Override public void error(String code, String message, Object details) { answer(method + " answered error " + code + ": " + message, code); }
            @Override public void notImplemented() { answer(method + " answered not implemented", null); }
        });
    }

    private void answer(String line, Object result) {
        System.out.println("host: " + line);
        mAnswers.add(result);
    }

    /**
     * Builds one toolbar action whose value and tab name are the same string.
     */
    private static Map<String, String> tab(String value) {
        return Map.of("value", value, "tabname", value, "type", "button");
    }

    /**
     * Depth-first, so labels come in view order; TextViews with no text are left out.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
