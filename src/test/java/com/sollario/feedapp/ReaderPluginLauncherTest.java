/*
 * Tests the reader launcher plugin from the Flutter host's side. Each test serves the sample
 * edition, registers the plugin on an in-memory messenger and records every call the reader sends
 * back. open() sends openReader, checks the launcher started FlutterReaderContainerActivity and
 * builds that activity; the tests then read the toolbar and footer views, and one checks the
 * closing call after the activity is destroyed.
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
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReaderPluginLauncherTest {
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    private final InMemoryBinaryMessenger mHost = new InMemoryBinaryMessenger();
    /**
     * Calls from the reader to the host, in arrival order; the last one after destroy is expected
     * to be closeReader.
     */
    private final List<MethodCall> mReceived = new ArrayList<>();
    private final List<Object> mAnswers = new ArrayList<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ContentServer mServer;

    /**
     * Serves the sample edition from a fresh temporary folder and registers the plugin before each
     * test; tearDown stops the server.
     */
    @Before
    public void setUp() {
        mServer = SampleEdition.serve(SampleEdition.write(mFolder.getRoot()));
        ReaderPluginLauncher.registerWith(new PluginRegistry.Registrar() {
            @Override public BinaryMessenger messenger() { return mHost.getPeer(); }
            @Override public Context context() { return mApp; }
        });
        // Records the call but never answers its result.
        mHost.setMethodCallHandler("ReaderPluginLauncher", (call, result) -> mReceived.add(call));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void openReaderStartsTheReaderAndClosingTellsTheHost() throws Exception {
        // The header lists an unknown action, NoSuchAction, alongside Share and Print.
        ActivityController<FlutterReaderContainerActivity> controller = open(Map.of("publicationGuid", SampleEdition.PUB_GUID,
                "readerHeader", header("Share", "Print", "NoSuchAction"), "hasMetering", true, "maxPageCount", 3));
        FlutterReaderContainerActivity activity = controller.get();
        TextView pageNumber = activity.findViewById(R.id.footerPageNumber);
        // Waits, draining the main looper every 20 ms for up to 20 seconds, until the footer shows
        // a page number.
        for (long end = SystemClock.uptimeMillis() + 20000; pageNumber.getText().length() == 0 && SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of(true), mAnswers);
        // Back is listed though it is not in the header, and NoSuchAction does not appear.
        assertEquals(List.of("Back", "Share", "Print"), toolbarLabels(activity));
        assertEquals(mApp.getString(R.string.view_all_pages), ((TextView) activity.findViewById(R.id.footerLabel)).getText().toString());
        // With maxPageCount 3 the footer still counts 5 pages for the sample edition.
        assertEquals("1 / 5", pageNumber.getText().toString());

        controller.pause().stop().destroy();
        MethodCall close = mReceived.get(mReceived.size() - 1);
        assertEquals("closeReader", close.method);
        // isMetering is false here even though the open call passed hasMetering true.
        assertEquals(Map.of("editionguid", SampleEdition.EDITION_GUID, "isMetering", false), close.arguments);
    }

    @Test
    public void popupPageTypeSelectsTheArticleHeader() {
        // With page type popup, articlePopOverHeader is used instead of readerHeader.
        ActivityController<FlutterReaderContainerActivity> controller = open(Map.of("publicationGuid", SampleEdition.PUB_GUID,
                "pageType", "popup", "readerHeader", header("Share"), "articlePopOverHeader", header("Bookmark"),
                "hasMetering", true, "maxPageCount", 3));

        // Only Bookmark comes from articlePopOverHeader, shown with the label Save; Share from
        // readerHeader is absent.
        assertEquals(List.of("Back", "Save"), toolbarLabels(controller.get()));
        controller.pause().stop().destroy();
    }

    /** The host's open call; builds and shows the activity the launcher started. */
    private ActivityController<FlutterReaderContainerActivity> open(Map<String, Object> args) {
        mHost.send("ReaderPluginLauncher", "openReader", args, new MethodChannel.Result() {
            @Override public void success(Object result) { mAnswers.add(result); }
            @Override public void error(String code, String message, Object details) { mAnswers.add(code); }
            @Override public void notImplemented() { mAnswers.add(null); }
        });
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FlutterReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FlutterReaderContainerActivity> controller =
                Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
        // Runs what setup() posted to the main looper before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Each value becomes a button action whose value and tab name are that string.
     */
    private static Map<String, Object> header(String... values) {
        List<Map<String, String>> actions = new ArrayList<>();
        for (String value : values) {
            actions.add(Map.of("value", value, "tabname", value, "type", "button"));
        }
        return Map.of("actions", actions);
    }

    private static List<String> toolbarLabels(FlutterReaderContainerActivity activity) {
        List<String> labels = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.navigationBar), labels);
        return labels;
    }

    /**
     * Unlike the HostExample helper, TextViews with empty text are kept, so an empty label would
     * appear in the compared list.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
