// Stand-in for the Flutter embedding (the host program), which this build does not have: only the
// members this project uses (the v1 embedding's Registrar).
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    /** What a plug-in gets when it registers: the app's end of the messenger and a context. */
    interface Registrar {
        BinaryMessenger messenger();

        Context context();
    }
}
