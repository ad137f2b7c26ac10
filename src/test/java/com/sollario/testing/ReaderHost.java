package com.sollario.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.model.toolbar.TabAction;
import com.sollario.feedapp.model.toolbar.ToolbarHeader;
import com.sollario.feedapp.model.toolbar.ToolbarTheme;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.InMemoryBinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The host side of the reader for tests: the sample edition served, the launcher's statics set as
 * its openReader call sets them (metering on), the SDK started, and the host's end of the launcher channel,
 * which records every call and answers "checkAccess" with grantAccess (refusing by default).
 */
public final class ReaderHost {
    public final List<MethodCall> calls = new CopyOnWriteArrayList<>();
    public volatile boolean grantAccess;
    public final ContentServer server;
    /** The names of the actions the SDK notified. */
    public final List<Action.ActionName> actions = new CopyOnWriteArrayList<>();

    public ReaderHost(File dir, String... headerActions) {
        server = SampleEdition.serve(SampleEdition.write(dir));
        Application app = RuntimeEnvironment.getApplication();
        ToolbarTheme theme = new ToolbarTheme();
        theme.toolbarColor = "#FF202020";
        theme.toolbarIconColor = theme.bottombarIconColor = "#FFFFFFFF";
        ReaderPluginLauncher.toolbarTheme = theme;
        ToolbarHeader header = new ToolbarHeader();
        for (String value : headerActions) {
            TabAction action = new TabAction();
            action.value = action.tabname = value;
            action.type = "button";
            header.actions.add(action);
        }
        ReaderPluginLauncher.readerHeader = header;
        // metering on, as the host's openReader sets it: a local page limit the sample's pages keep to
        UserMetering.hasExceded = UserMetering.meteringEnabled = false;
        UserMetering.hasMetering = true;
        UserMetering.maxPageCount = 5;

        InMemoryBinaryMessenger hostEnd = new InMemoryBinaryMessenger();
        hostEnd.setMethodCallHandler("ReaderPluginLauncher", (call, result) -> {
            calls.add(call);
            result.success("checkAccess".equals(call.method) ? grantAccess : null);
        });
        ReaderPluginLauncher.registerWith(new PluginRegistry.Registrar() {
            @Override public BinaryMessenger messenger() { return hostEnd.getPeer(); }
            @Override public Context context() { return app; }
        });
        ReaderManager.init(app, new PSEndpointManager());
        ReaderManager.getInstance().getConfigManager().setUniqueId(SampleEdition.PUB_GUID);
        ReaderManager.getInstance().getActionManager().addObserver(action -> actions.add(action.getName()));
    }

    /** The sample edition with its pages, as the content manager gives it. */
    public static PageCollection edition() {
        ContentResult<PageCollection> edition = new ContentResult<>();
        ReaderManager.getInstance().getContentManager().getEdition(SampleEdition.EDITION_GUID, edition);
        return edition.await();
    }

    /** The stored page pageNum of the sample edition. */
    public static BaseReaderPage page(int pageNum) {
        ContentOptions options = new ContentOptions();
        options.pageId = SampleEdition.EDITION_GUID + "p" + pageNum;
        ContentResult<BaseReaderPage> page = new ContentResult<>();
        ReaderManager.getInstance().getContentManager().getPageFromDb(SampleEdition.EDITION_GUID, options, page);
        return page.await();
    }

    /** The reader as the launcher opens it, resumed and visible, its first page shown. */
    public ActivityController<FlutterReaderContainerActivity> open(ContentOptions options) {
        return open(ReaderManager.getInstance().createReaderIntent(RuntimeEnvironment.getApplication(), null, options));
    }

    /** The reader built from the intent, once it has told the host its edition loaded. */
    public ActivityController<FlutterReaderContainerActivity> open(Intent intent) {
        calls.clear();
        ActivityController<FlutterReaderContainerActivity> reader = Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
        waitFor(() -> event("editionLoaded") != null);
        return reader;
    }

    /** The data of the host's last call of that name (null when none). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> event(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals(name)) {
                return (Map<String, Object>) calls.get(i).arguments;
            }
        }
        return null;
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (MethodCall call : calls) names.add(call.method);
        return names;
    }

    /** The reader's toolbar item with that label, once there is one. */
    public static View toolbarItem(Activity reader, String label) {
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            reader.findViewById(R.id.navigationBar).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(view -> !label.contentEquals(((TextView) view).getText()));
            return found.size() == 1;
        });
        return found.get(0);
    }

    /** Runs the main looper until the condition holds (background work may post to it). */
    public static void waitFor(BooleanSupplier condition) {
        ContentResult.idleUntil(condition);
    }
}
