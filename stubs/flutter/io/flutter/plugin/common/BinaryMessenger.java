// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler by name, and offers the
// calls the Dart side makes (invoke a method, listen to and cancel an event stream) in-process,
// with no codec between the two sides.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    // Dart side: a channel without a handler answers notImplemented, a handler's exception an error.
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    // Dart side: starts receiving what the channel's sink sends.
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    // Dart side: stops the stream.
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
