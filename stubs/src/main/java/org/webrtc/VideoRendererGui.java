/*
 * Stand-in for the WebRTC renderer (it draws only on a device): it keeps a record of each
 * renderer's place on the view and reports the drawing surface ready, as the GL thread would.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public static final class Renderer implements VideoRenderer.Callbacks {
        public int x, y, width, height;
        public ScalingType scalingType;
        public boolean mirror;

        private void place(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    private static final List<Renderer> renderers = new ArrayList<>();
    private static final Object eglContext = new Object();

    /**
     * Runs the callback on its own thread once the surface is ready.
     */
    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        renderers.clear();
        // The callback starts at once on a new thread; WebRTC waits for the GL surface to be
        // created.
        new Thread(eglContextReadyCallback, "GLThread").start();
    }

    public static Object getEGLContext() {
        return eglContext;
    }

    public static synchronized Renderer create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        Renderer renderer = new Renderer();
        renderer.place(x, y, width, height, scalingType, mirror);
        renderers.add(renderer);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        if (renderers.contains(renderer)) {
            ((Renderer) renderer).place(x, y, width, height, scalingType, mirror);
        }
    }

    public static synchronized void remove(VideoRenderer.Callbacks renderer) {
        renderers.remove(renderer);
    }
}
