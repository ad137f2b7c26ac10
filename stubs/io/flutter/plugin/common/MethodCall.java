// Stand-in for the Flutter embedding (the host program), which this build does not have: only the
// members this project uses.
package io.flutter.plugin.common;

/** A method name with its arguments, as Flutter's MethodCall. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
