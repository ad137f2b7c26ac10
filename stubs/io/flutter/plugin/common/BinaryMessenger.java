// Stand-in for the Flutter embedding (the host program), which this build does not have: only the
// members this project uses, with an in-memory transport instead of Flutter's binary messages.
package io.flutter.plugin.common;

/**
 * One end of a channel link. Calls sent on one end reach the handler registered under the same
 * channel name on the other end (see InMemoryBinaryMessenger).
 */
public interface BinaryMessenger {
    /** Delivers a method call to the other end's handler for the channel; reply may be null. */
    void send(String channel, String method, Object arguments, MethodChannel.Result reply);

    /** Registers (or with null removes) the handler that receives the other end's calls. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
