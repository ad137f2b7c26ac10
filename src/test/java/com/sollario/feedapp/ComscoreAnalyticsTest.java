/*
 * Drives the comScore plugin through an in-memory Flutter channel and checks only what the plugin
 * answers, since its native library is not loaded under Robolectric.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.InMemoryBinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ComscoreAnalyticsTest {

    /** comScore's effect is in its native library, which does not load here: only the answers are checked. */
    @Test
    public void initialiseAndTrackEventAnswerTrue() {
        // The plugin gets the host's peer, so calls sent by the host reach the plugin's handler.
        InMemoryBinaryMessenger host = new InMemoryBinaryMessenger();
        ComscoreAnalytics.registerWith(new PluginRegistry.Registrar() {
            @Override public BinaryMessenger messenger() { return host.getPeer(); }
            @Override public Context context() { return RuntimeEnvironment.getApplication(); }
        });
        List<Object> answers = new ArrayList<>();
        // Each outcome adds something different to the list: the answer on success, the error code
        // on error and null when not implemented, so the assertion tells the three cases apart.
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object answer) { answers.add(answer); }
            @Override public void error(String code, String message, Object details) { answers.add(code); }
            @Override public void notImplemented() { answers.add(null); }
        };

        host.send("ComscoreAnalyticsPlugin", "initialise", new HashMap<>(Map.of("publisherId", "1000001", "publisherSecret", "1000002")), result);
        host.send("ComscoreAnalyticsPlugin", "trackEvent", new HashMap<>(Map.of("ns_category", "reader")), result);

        // Both calls, initialise and then trackEvent, must have answered true, in that order.
        assertEquals(List.of(true, true), answers);
    }
}
