// Stand-in for the Flutter embedding (the host program), which this build does not have: only the
// members this project uses, with an in-memory transport instead of Flutter's binary messages.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A pair of linked messengers: `new InMemoryBinaryMessenger()` is the host's end, getPeer() the
 * app's end (given to plug-ins through their Registrar). Calls run synchronously on the caller's
 * thread; a call on a channel with no handler on the other end gets notImplemented().
 */
public class InMemoryBinaryMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> mHandlers = new HashMap<>();
    private final InMemoryBinaryMessenger mPeer;

    public InMemoryBinaryMessenger() {
        mPeer = new InMemoryBinaryMessenger(this);
    }

    private InMemoryBinaryMessenger(InMemoryBinaryMessenger peer) {
        mPeer = peer;
    }

    public InMemoryBinaryMessenger getPeer() {
        return mPeer;
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (mPeer.mHandlers) {
            handler = mPeer.mHandlers.get(channel);
        }
        MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
            @Override public void success(Object r) { }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        };
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        synchronized (mHandlers) {
            if (handler == null) {
                mHandlers.remove(channel);
            } else {
                mHandlers.put(channel, handler);
            }
        }
    }
}
