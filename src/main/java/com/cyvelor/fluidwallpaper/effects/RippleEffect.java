/*
 * Renders a two-buffer ripple simulation over a background image. resetTime releases and rebuilds
 * all surface resources: the background, two ping-pong pairs sized from Ripple2Prefs' buffer size,
 * and a simulation pass and a display pass sharing one Quad. onInit draws a frame each call. It
 * steps buffer A with fsh_ripple_2_1 reading A and B, then steps B reading B and the just-updated
 * A, then draws fsh_ripple_2 to screen from A and fluidBuffer. resetTime must have run with a
 * nonzero surface before onInit, which dereferences the buffers and passes.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.Ripple2Prefs;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RippleEffect extends FluidEngine {
    /**
     * Each pair holds the previous step in front and receives the next step in back.
     */
    com.cyvelor.fluidwallpaper.engine.PingPongPair rippleBufferA = null;
    com.cyvelor.fluidwallpaper.engine.PingPongPair rippleBufferB = null;
    /**
     * simUniforms is shared by both simulation draws and is rewritten before each one;
     * finalUniforms feeds only displayPass.
     */
    protected Map<String, ShaderProgram.UniformValue> finalUniforms = new ConcurrentHashMap<>();
    protected Map<String, ShaderProgram.UniformValue> simUniforms = new ConcurrentHashMap<>();

    com.cyvelor.fluidwallpaper.engine.RenderPass simPass = null;
    com.cyvelor.fluidwallpaper.engine.RenderPass displayPass = null;
    /**
     * A one-element array so it can be handed to the uniform setters as a float uniform;
     * updateRippleScale replaces the initial 5.
     */
    float[] baseValue = new float[] {5.f};

    public RippleEffect() {
        super();
        backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
    }

    /**
     * Releases everything resetTime creates, plus the background, and nulls each field so a second
     * call does nothing.
     */
    private void releaseSurfaceResources() {

        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        if (rippleBufferA != null) {
            rippleBufferA.release();
            rippleBufferA = null;
        }
        if (rippleBufferB != null) {
            rippleBufferB.release();
            rippleBufferB = null;
        }
        if (fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        if (simPass != null) {
            simPass.destroy();
            simPass = null;
        }
        if (displayPass != null) {
            displayPass.destroy();
            displayPass = null;
        }
    }

    private void updateRippleScale() {
        int size = Ripple2Prefs.getRippleSize(FluidWallpaperApplication.getAppContext());
        // Larger ripple size gives a smaller baseVal: a size of 1 gives 1980 and a size of 95
        // gives 100.
        baseValue[0] = (100 - size) * 20.0f;
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem controlItem) {
        // The parent handles shared controls first; the keys below are this effect's own.
        super.onControlChanged(controlItem);
        if(controlItem.getTitle().equals("ripple_size") ) {
            int value = ((ShaderControlsAdapter.IntSliderItem)controlItem).getValue();
            Ripple2Prefs.setRippleSize(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("buffer_size") ) {
            int value = ((ShaderControlsAdapter.IntSliderItem)controlItem).getValue();
            // The slider runs 1..4 and the stored index is 0-based, so a slider value of 3 saves
            // index 2.
            Ripple2Prefs.setBufferSizeIndex(FluidWallpaperApplication.getAppContext(), value - 1);
        } else if(controlItem.getTitle().equals("custom_background_image") ) {
            boolean value = ((ShaderControlsAdapter.ImageToggleItem)controlItem).isChecked();
            WallpaperSettings.setCustomBackgroundImage(Ripple2Prefs.getPrefs(FluidWallpaperApplication.getAppContext()), value);
        }
        // Raised for every control so surface resources are rebuilt with the new values.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    static final String CHANNEL_0 = "iChannel0";
    static final String CHANNEL_1 = "iChannel1";

    @Override
    public void onInit() {
        super.onInit();
        // No frame is drawn, and frameCounter does not advance, until the surface has a size and a
        // background exists.
        if (width <= 0 || height <= 0)
            return;
        if (backgroundTexture == null)
            return;

        // Handle time
        updateTimeUniform();
        timeOffset[0] = computeDeltaTime();

        // mouseValues is used as the resolution array here and is reset before each pass.
        mouseValues[0] = rippleBufferA.back.getWidth();
        mouseValues[1] = rippleBufferA.back.getHeight();
        GLES20.glDisable(GLES20.GL_BLEND);

        // Cleared first so that with no active touch the shader sees zero position and movement.
        pointerValues[0] = pointerValues[1] = pointerValues[2] = pointerValues[3] = 0.0f;
        // Only the touch stored under key 0 drives the ripple.
        TouchPoint p = touches.get(0);
        if (p != null) {
            pointerValues[0] = p.posX;
            pointerValues[1] = p.posY;
            pointerValues[2] = p.deltaX;
            pointerValues[3] = p.deltaY;
        }
        setFloatArrayUniform(simUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(simUniforms, "iMouse", pointerValues);
        // Step A reads A's previous state and B's, writes A.back, and the swap makes the result
        // A.front.
        setTextureUniform(simUniforms, CHANNEL_0, rippleBufferA.front);
        setTextureUniform(simUniforms, CHANNEL_1, rippleBufferB.front);
        setIntArrayUniform(simUniforms, "iFrame", frameCounter);
        setFloatArrayUniform(simUniforms, "iTime", timeValues);
        setFloatArrayUniform(simUniforms, "baseVal", baseValue);
        simPass.setHook(rippleBufferA.back);
        simPass.draw();
        rippleBufferA.swap();

        mouseValues[0] = rippleBufferB.back.getWidth();
        mouseValues[1] = rippleBufferB.back.getHeight();
        setFloatArrayUniform(simUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(simUniforms, "iMouse", pointerValues);
        setFloatArrayUniform(simUniforms, "iTime", timeValues);
        // Runs after A's swap, so B's step sees A's new state; reversing the two passes would pair
        // B with A's older frame.
        setTextureUniform(simUniforms, CHANNEL_0, rippleBufferB.front);
        setTextureUniform(simUniforms, CHANNEL_1, rippleBufferA.front);
        setIntArrayUniform(simUniforms, "iFrame", frameCounter);
        simPass.setHook( rippleBufferB.back );
        simPass.draw();
        rippleBufferB.swap();

        // The display pass covers the whole surface, not the buffer size.
        mouseValues[0] = width;
        mouseValues[1] = height;
        setFloatArrayUniform(finalUniforms, "iResolution", mouseValues);
        setTextureUniform(finalUniforms, CHANNEL_0, rippleBufferA.front);
        setTextureUniform(finalUniforms, CHANNEL_1, fluidBuffer);
        setFloatArrayUniform(finalUniforms, "baseVal", baseValue);
        // fluidBuffer must be non-null here; its size is passed so the shader can sample it at its
        // own resolution.
        setFloatArrayUniform(finalUniforms, "iChannelResolution1", new float[]{fluidBuffer.getWidth(), fluidBuffer.getHeight()});

        // The viewport is set to the full surface before the screen draw, since the simulation
        // passes target the smaller buffers.
        GLES20.glViewport(0, 0, width, height);

        displayPass.setHook(null);
        displayPass.draw();
        GLES20.glDisable(GLES20.GL_BLEND);

        // Counts only frames that were actually drawn; it feeds the iFrame uniform.
        frameCounter[0]++;
    }

    @Override
    public void resetTime() {
        // Everything is torn down first so repeated calls do not leak buffers or programs.
        releaseSurfaceResources();
        GLES20.glViewport(0, 0, width, height);
        updateRippleScale();

        int bufferWidth = Ripple2Prefs.getBufferSize(FluidWallpaperApplication.getAppContext());
        // Keeps the surface aspect ratio with integer math: a buffer width of 512 on a 1080×2340
        // surface gives 2340*512/1080 = 1109.
        int bufferHeight = height * bufferWidth / width;

        renderBlurredBackground(bufferWidth, bufferHeight);

        // One Quad is shared by the simulation pass and the display pass.
        Quad quad = new Quad();

        GlUtil.Size s = formats.rgba16f;
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture front = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(bufferWidth, bufferHeight, s.internalFormat, s.format, formats.type, GLES20.GL_LINEAR);
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture back = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(bufferWidth, bufferHeight, s.internalFormat, s.format, formats.type, GLES20.GL_LINEAR);
        rippleBufferA = new PingPongPair(front, back);
        ShaderProgram simProgram = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_ripple_2_1);
        // The initial target is only a default; onInit re-hooks the pass to each buffer's back
        // before drawing.
        simPass = new RenderPass(simProgram, quad, simUniforms, rippleBufferA.back);

        GlUtil.Size s1 = formats.rgba16f;
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture front1 = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(bufferWidth, bufferHeight, s1.internalFormat, s1.format, formats.type, GLES20.GL_LINEAR);
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture back1 = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(bufferWidth, bufferHeight, s1.internalFormat, s1.format, formats.type, GLES20.GL_LINEAR);
        rippleBufferB = new PingPongPair(front1, back1);

        ShaderProgram passProgram = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_ripple_2);
        // A null target makes the display pass draw to the screen.
        displayPass = new RenderPass(passProgram, quad, finalUniforms, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();
        // The stored index is 0-based and the slider is 1-based.
        int buffer = Ripple2Prefs.getBufferSizeIndex(FluidWallpaperApplication.getAppContext())+1;
        controls.add(new ShaderControlsAdapter.IntSliderItem
                ("buffer_size", R.string.fluid_quality,  buffer, 1, 4, true));

        int rippleSize = Ripple2Prefs.getRippleSize(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.IntSliderItem
                ("ripple_size", R.string.ripple_size,  rippleSize, 1, 95, true));

        addBackgroundControls(controls);

        return controls;
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected void loadBackgroundTexture() {
        // The old texture is deleted before any reload, so every path below leaves at most one
        // live texture.
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        SharedPreferences prefs = getPreferences();
        // With no preferences the background stays null, and onInit then skips drawing.
        if (prefs == null)
            return;
        if (!WallpaperSettings.isCustomBackgroundImage(prefs)) {
            // hasDefaultImage always returns true in this class, so the default asset is loaded
            // whenever no custom image is chosen.
            if (hasDefaultImage())
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
        } else {
            boolean filePath = WallpaperSettings.isPath(prefs);
            String uri = WallpaperSettings.getBackgroundUri(prefs);
            // A custom image with no stored URI falls back to the default asset.
            if (TextUtils.isEmpty(uri)) {
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
            } else {
                Bitmap bitmap = GlUtil.loadBitmap(uri, filePath);
                // A failed or already-recycled bitmap also falls back to the default asset.
                if (bitmap == null || bitmap.isRecycled()) {
                    backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
                } else {
                    GLES20.glDisable(GLES20.GL_BLEND);
                    backgroundTexture = new GlTexture(bitmap, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
                    // The bitmap is recycled right after the GlTexture is built from it.
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    protected boolean hasDefaultImage() {
        return true;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Ripple settings and the custom-background choice share this one preference store.
        return Ripple2Prefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void releaseResources() {
        // The background is deleted here so that releaseSurfaceResources can free the remaining
        // resources.
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        // backgroundTexture is already null at this point, so releaseSurfaceResources skips it.
        releaseSurfaceResources();
    }

    @Override
    public void onTouchDown(float x, float y, int pointerId) {
        super.onTouchDown(x, y, pointerId);
    }

    @Override
    public void onTouchMove(float x, float y, int pointerId) {
        super.onTouchMove(x, y, pointerId);
    }
}
