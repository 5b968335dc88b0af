/*
 * Shows the fluid effect inside an app screen. init requests an OpenGL ES 2 context and installs a
 * PreviewRenderer, and the public methods forward settings, particle and background choices, and
 * touches to that renderer. After release the renderer is null, so each method then does nothing
 * or returns a default. Colour changes are queued to the GL thread with queueEvent, while the
 * other setters call the renderer directly.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.util.ArrayList;
import java.util.List;

public class GLWallpaperPreview extends GLSurfaceView {
    private PreviewRenderer renderer;
    private final Context context;

    public GLWallpaperPreview(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void setParticle(int resId) {
        if (renderer == null)
            return;
        renderer.postParticleResource(resId);
    }

    public void init() {
        // The client version has to be set before setRenderer, which starts the view's GL thread.
        setEGLContextClientVersion(2);
        renderer = new PreviewRenderer(this);
        setRenderer(renderer);
    }

    /**
     * Frees the renderer's engine and drops the reference, so later calls become no-ops.
     */
    public void release() {
        if (renderer != null) {
            renderer.releaseEngine();
            renderer = null;
        }
    }


    public List<ShaderControlsAdapter.ControlItem> getAllSettingsData() {
        if (renderer == null)
            return new ArrayList<>();
        return renderer.getControls();
    }

    /**
     * Falls back to the particle_7 drawable once the renderer has been released.
     */
    public int getParticleId() {
        if (renderer == null)
            return R.drawable.particle_7;
        return renderer.getTextureResId();
    }

    public void queueBackgroundColor(int color) {
        if (renderer == null)
            return;
        // Runs setBackgroundColor on the GL thread through queueEvent.
        queueEvent(() -> applyBackgroundColor(color));
    }

    public void setBackgroundImage(boolean isPath, String uri) {
        if (renderer == null)
            return;
        // The image is set first, then the renderer is asked to refresh so that it appears.
        renderer.setBackgroundImage(isPath, uri);
        renderer.postRefresh();
    }

    public void reloadEffect() {
        if (renderer == null)
            return;
        renderer.postReload();
    }

    //Need to be called in GL thread.
    private void applyBackgroundColor(int color) {
        // The queued lambda may run after release has cleared the field, so the field is read once
        // into a local and then checked.
        PreviewRenderer current = renderer;
        if (current == null)
            return;
        current.setBackgroundColor(color);
    }

    public void queueFluidColor(int color) {
        if (renderer == null)
            return;
        queueEvent(() -> applyFluidColor(color));
    }

    //Need to be called in GL thread.
    private void applyFluidColor(int color) {
        PreviewRenderer current = renderer;
        if (current == null)
            return;
        current.setFluidColor(color);
    }

    public void updateControl(ShaderControlsAdapter.ControlItem item) {
        if (renderer == null)
            return;
        renderer.applyControl(item);
    }

    // Detect a touch event on the surface view
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (renderer == null)
            return false;

        final int action = ev.getAction();
        // Masking strips the pointer index bits, so presses and lifts of extra fingers compare
        // equal to ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        final int actionCode = action & MotionEvent.ACTION_MASK;
        final int pointerId;
        if (actionCode == MotionEvent.ACTION_DOWN) {
            // A new gesture's first finger is always reported as id 0.
            pointerId = 0;
            renderer.onTouchDown(ev.getX(), ev.getY(), pointerId);
        } else if (actionCode == MotionEvent.ACTION_MOVE) {
            int pointerCount = ev.getPointerCount();
            // Each pointer in the move is passed with its own pointer id.
            for (int i = 0; i < pointerCount; ++i) {
                renderer.onTouchMove(ev.getX(i), ev.getY(i), ev.getPointerId(i));
            }
        } else if (actionCode == MotionEvent.ACTION_UP) {
            // getX and getY without an index read pointer index 0, which matches the id taken
            // here.
            pointerId = ev.getPointerId(0);
            renderer.onTouchUp(ev.getX(), ev.getY(), pointerId);
        } else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
            // The id and the coordinates are those of the pointer that changed.
            pointerId = ev.getPointerId(ev.getActionIndex());
            renderer.onTouchDown(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()), pointerId);
        } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            pointerId = ev.getPointerId(ev.getActionIndex());
            renderer.onTouchUp(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()), pointerId);
        }
        // Returning true keeps this view receiving the rest of the gesture, while the false
        // returned after release stops it.
        return true;
    }

    /**
     * Used when the view is inflated from a layout; both constructors run init.
     */
    public GLWallpaperPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
}
