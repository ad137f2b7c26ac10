/*
 * Connects a Flutter method channel to the comScore Analytics library. registerWith creates the
 * channel and a handler instance bound to the registrar's context. onMethodCall serves two
 * methods: "initialise" adds a partner and a publisher client to the global Analytics
 * configuration and only then calls Analytics.start, while "trackEvent" passes the call's
 * arguments through as a view event.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PartnerConfiguration;
import com.comscore.PublisherConfiguration;
import com.comscore.util.log.LogLevel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class ComscoreAnalytics implements MethodChannel.MethodCallHandler  {
    private static final String CHANNEL_NAME = "ComscoreAnalyticsPlugin";
    /**
     * Reassigned on every registerWith call, so it holds the channel from the latest registration.
     */
    public static MethodChannel channel;
    private static PluginRegistry.Registrar registrar;
    private  Context context;
    private Activity activity;


    public static void registerWith(PluginRegistry.Registrar registrar) {
        ComscoreAnalytics.registrar = registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        final ComscoreAnalytics instance = new ComscoreAnalytics(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    private ComscoreAnalytics(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "initialise" : {
                // The arguments must be a map; a key that is absent reads as null and is passed on
                // to the builders as null.
                HashMap args = (HashMap) call.arguments;
                String publisherId = (String) args.get("publisherId");
                String publisherSecret = (String) args.get("publisherSecret");

                PartnerConfiguration partnerConfiguration = new PartnerConfiguration.Builder()
                        .partnerId(publisherSecret)
                        .build();

                // Both clients are added to the configuration before Analytics.start runs further
                // down, so they are in place when tracking starts.
                Analytics.getConfiguration().addClient(partnerConfiguration);

                PublisherConfiguration.Builder builder = new PublisherConfiguration.Builder();
                builder.publisherId(publisherId);
                builder.secureTransmission(true);
                builder.vce(true);
                PublisherConfiguration publisherConfig = builder.build();
                Analytics.getConfiguration().addClient(publisherConfig);

                Analytics.setLogLevel(LogLevel.VERBOSE);

                Analytics.start(context);
                result.success(true);
                break;
            }
            case "trackEvent" : {
                // The Flutter side sends a map of event labels, which is cast and handed over
                // unchanged.
                Analytics.notifyViewEvent((HashMap) call.arguments);
                result.success(true);
                break;
            }
        }
    }
}
