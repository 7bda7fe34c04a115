// Stand-in for Flutter's Android embedding, which no registry here serves: an Activity that
// creates the engine and hands it to configureFlutterEngine, as the real host does. No Dart runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    // The real host registers the generated plugins here; the stand-in has none.
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
