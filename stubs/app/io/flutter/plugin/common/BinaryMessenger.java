// Stand-in for the Flutter embedding (not on Maven Central): only what the app calls.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
