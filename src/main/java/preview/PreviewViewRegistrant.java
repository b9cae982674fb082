package preview;

import android.view.TextureView;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the camera preview as a platform view. When the Flutter side creates it, a TextureView
 * is made and handed to the listener.
 */
public class PreviewViewRegistrant {
    public static final String VIEW_TYPE = "cameraPreview";

    public interface TextureViewListener {
        void onTextureViewReady(TextureView textureView);
    }

    public static void register(FlutterEngine flutterEngine, TextureViewListener listener) {
        flutterEngine.registerViewFactory(VIEW_TYPE, context -> {
            TextureView textureView = new TextureView(context);
            listener.onTextureViewReady(textureView);
            return textureView;
        });
    }
}
