// Stands in for Flutter's activity, which no registry reached here serves: a plain Activity that
// owns its FlutterEngine; nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public class d_2 extends Activity {
    private final FlutterEngine flutterEngine = new FlutterEngine();

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
