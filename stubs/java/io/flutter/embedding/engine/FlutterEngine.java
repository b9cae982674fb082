// Stand-in for Flutter's engine (no registry serves Flutter's embedding). k() gives the Dart
// executor, whose k() gives the binary messenger: method channels register there by name, and the
// Flutter side sends its calls through it. The engine also keeps the platform views registered by
// type name, so that the Flutter side can create one.
package io.flutter.embedding.engine;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import n2.i_2;
import n2.j_2;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<String, Function<Context, View>> viewFactories = new HashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor k() {
        return dartExecutor;
    }

    public void registerViewFactory(String viewType, Function<Context, View> factory) {
        viewFactories.put(viewType, factory);
    }

    /** The Flutter side shows a platform view of this type. */
    public View createPlatformView(String viewType) {
        return viewFactories.get(viewType).apply(context);
    }

    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger k() {
            return messenger;
        }
    }

    public static class BinaryMessenger {
        private final Map<String, j_2.Handler> handlers = new HashMap<>();

        public void setMethodCallHandler(String channel, j_2.Handler handler) {
            handlers.put(channel, handler);
        }

        /** The Flutter side's call on a channel; false when no handler is registered there. */
        public boolean send(String channel, i_2 call, j_2.d_2 result) {
            j_2.Handler handler = handlers.get(channel);
            if (handler == null) {
                return false;
            }
            handler.onMethodCall(call, result);
            return true;
        }
    }
}
