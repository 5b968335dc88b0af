/*
 * Runs a GLSurfaceView inside a live wallpaper engine, with the view's getHolder redirected to the
 * engine's surface so that the GL thread renders into the wallpaper. onCreate builds the view. A
 * subclass then sets the EGL version and context preservation and calls attachRenderer, in that
 * order, because the version must be set before setRenderer. Visibility changes pause and resume
 * the view, and its WallpaperRenderer, only once a renderer is attached.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

@SuppressLint("Registered")
public class GLWallpaperService extends WallpaperService {

    class GLEngine extends Engine {

        class FluidSurfaceView extends GLSurfaceView {

            /**
             * Set only by setRenderer when the renderer is a WallpaperRenderer; otherwise it stays
             * null and the pause and resume calls skip it.
             */
            WallpaperRenderer renderer;

            FluidSurfaceView(Context context) {
                super(context);
            }

            public void pauseRenderer() {
                if (renderer != null)
                    renderer.setPaused(true);
            }

            public void resumeRenderer() {
                if (renderer != null) {
                    renderer.setPaused(false);
                    renderer.resumeEffect();
                }
            }

            /**
             * The renderer is paused before the GL thread pauses. onResume unpauses it and calls
             * resumeEffect before the thread resumes.
             */
            @Override
            public void onPause() {
                if (renderer != null) {
                    renderer.setPaused(true);
                }
                super.onPause();
            }

            @Override
            public void onResume() {
                if (renderer != null) {
                    renderer.setPaused(false);
                    renderer.resumeEffect();
                }
                super.onResume();
            }

            @Override
            public void setRenderer(Renderer renderer) {
                super.setRenderer(renderer);

                if (renderer instanceof WallpaperRenderer)
                    this.renderer  = (WallpaperRenderer)renderer;
            }

            public void detach() {
                // The view is never added to a window, so this is called directly to run
                // GLSurfaceView's detach handling, which ends its GL thread.
                super.onDetachedFromWindow();
            }

            /**
             * getHolder() must return the engine's SurfaceHolder so that the GL view
             * renders into the wallpaper surface.
             */
            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }
        }

        FluidSurfaceView glView;

        private boolean rendererSet;

        void setEglVersion(int eglVersion) {
            glView.setEGLContextClientVersion(eglVersion);
        }

        void setPreserveContext(boolean preserve) {
            glView.setPreserveEGLContextOnPause(preserve);
        }

        void attachRenderer(GLSurfaceView.Renderer renderer) {
            glView.setRenderer(renderer);
            rendererSet = true;
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            glView = new FluidSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glView.detach();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // GLSurfaceView has no GL thread until setRenderer runs, so pause and resume are
            // skipped before attachRenderer.
            if(rendererSet) {
                if (visible) {
                    glView.onResume();
                } else {
                    glView.onPause();
                }
            }
            super.onVisibilityChanged(visible);
        }

    }

    /**
     * MyWallpaperService overrides this to return its own engine.
     */
    @Override
    public Engine onCreateEngine() {
        return null;
    }
}
