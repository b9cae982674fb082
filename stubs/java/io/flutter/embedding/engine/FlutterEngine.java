// Stand-in for Flutter's engine (no registry serves Flutter's embedding). Its Dart executor gives
// the binary messenger, where method channels register by name and the Flutter side sends its
// calls. The engine also keeps the platform views registered by type name, so that the Flutter side
// can create one.
package io.flutter.embedding.engine;

import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<String, Function<Context, View>> viewFactories = new HashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void registerViewFactory(String viewType, Function<Context, View> factory) {
        viewFactories.put(viewType, factory);
    }

    /** The Flutter side shows a platform view of this type. */
    public View createPlatformView(String viewType) {
        return viewFactories.get(viewType).apply(context);
    }
}
