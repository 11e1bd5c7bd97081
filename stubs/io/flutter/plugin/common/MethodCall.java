// Stands in for Flutter's MethodCall: a method name and its arguments, as the Dart side sent them.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    /**
     * Private here; Flutter's MethodCall makes arguments public.
     */
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
