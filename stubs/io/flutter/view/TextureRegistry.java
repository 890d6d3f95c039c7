// Stand-in for the UI host's texture registry (Flutter engine, not served): a SurfaceProducer makes the surface a texture is drawn on, at the size last set.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    class SurfaceProducer {
        public Callback callback;
        public int width = 1;
        public int height = 1;
        private Surface surface;
        private int surfaceWidth;
        private int surfaceHeight;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        // A new surface is made when there is none yet or the size changed since the last one.
        public Surface getSurface() {
            if (surface == null || surfaceWidth != width || surfaceHeight != height) {
                SurfaceTexture texture = new SurfaceTexture(0);
                texture.setDefaultBufferSize(width, height);
                surface = new Surface(texture);
                surfaceWidth = width;
                surfaceHeight = height;
            }
            return surface;
        }

        public interface Callback {
        }
    }
}
