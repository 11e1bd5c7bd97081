// Stands in for the registrant that Flutter's tool writes from the app's plugin list. That list is
// not in these sources, so registerWith registers nothing.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
