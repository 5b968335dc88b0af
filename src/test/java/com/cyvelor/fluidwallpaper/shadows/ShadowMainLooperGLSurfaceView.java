// Robolectric host part (test scope, registered in robolectric.properties): a GLSurfaceView whose renderer is
// driven on the main looper instead of a GL thread, which under Robolectric never calls the renderer.
// Attaching to a window, onResume(), requestRender() and each queueEvent() post one frame: the first one
// creates the surface (onSurfaceCreated with null GL10/EGLConfig), a size change calls onSurfaceChanged with
// the view's size (the display's while the view has none), then onDrawFrame. onPause() and detaching stop
// the frames. GL calls go to Robolectric's own GLES20 shadows.
package com.cyvelor.fluidwallpaper.shadows;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowMainLooperGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused;
    private boolean detached;
    private boolean surfaceCreated;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        handler.post(this::drawFrame);
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        handler.post(() -> {
            event.run();
            drawFrame();
        });
    }

    @Implementation
    protected void onResume() {
        paused = false;
        handler.post(this::drawFrame);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onAttachedToWindow() {
        // Not GLSurfaceView's own code: ShadowSurfaceView's (a no-op), which that code would call.
        super.onAttachedToWindow();
        detached = false;
        handler.post(this::drawFrame);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        detached = true;
        surfaceCreated = false;
        surfaceWidth = -1;
        surfaceHeight = -1;
    }

    private void drawFrame() {
        if (renderer == null || paused || detached) {
            return;
        }
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
    }
}
