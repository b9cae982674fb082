// Stand-in for Flutter's method channel (no registry serves Flutter's embedding).
package n2;

import io.flutter.embedding.engine.FlutterEngine;

public class j_2 {
    /** The answer to one call. */
    public interface d_2 {
        void a(Object result);
    }

    public interface Handler {
        void onMethodCall(i_2 call, d_2 result);
    }

    private final FlutterEngine.BinaryMessenger messenger;
    private final String name;

    public j_2(FlutterEngine.BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(Handler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
