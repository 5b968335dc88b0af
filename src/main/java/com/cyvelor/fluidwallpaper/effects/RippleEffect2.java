/*
 * Renders a two-buffer ripple simulation over a background image. resetTime builds four half-float
 * framebuffers at a width taken from preferences, pairs them into two ping-pong pairs, and creates
 * one simulation program and one final image program. onInit reads those pairs and passes without
 * null checks, so resetTime must run first. Each onInit call runs the simulation program once per
 * pair, with each draw reading both pairs' front textures, then composes pair A's result with
 * fluidBuffer. Control changes only write preferences and set the force-resize flag; baseValue is
 * recomputed from the ripple-size preference when resetTime runs.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glViewport;

import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.RipplePrefs;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ImageToggleItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.IntSliderItem;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RippleEffect2 extends FluidEngine {
    /**
     * Primary simulation state: its front feeds the final image, and its back is the target of the
     * first simulation draw each frame.
     */
    PingPongPair bufferPairA = null;	// double buffers
    /**
     * Secondary state: written by the second draw and read as iChannel1 by the first draw.
     */
    PingPongPair bufferPairB = null;	// double buffers

    /**
     * Passed to the RenderPass objects in resetTime and refilled by name in onInit before every
     * draw.
     */
    protected Map<String, ShaderProgram.UniformValue> imageUniforms = new ConcurrentHashMap<>();
    protected Map<String, ShaderProgram.UniformValue> bufferUniforms = new ConcurrentHashMap<>();

    /**
     * The only simulation pass; it serves both pairs by changing its target with setHook before
     * each draw.
     */
    RenderPass bufferPassA = null;
    RenderPass imagePass = null;

    static final String CHANNEL0_NAME = "iChannel0";
    static final String CHANNEL1_NAME = "iChannel1";

    /**
     * Single-element array so it can be sent as the float uniform "baseVal"; it holds 5.0 until
     * updateBaseValue runs.
     */
    float[] baseValue = {5.0f};
    public RippleEffect2() {
        backgroundTexture = GlUtil.loadDefaultAsset("sample_image.webp");
    }

    /**
     * Each field is null-checked and then nulled, so this can run before the first resetTime or
     * twice in a row without deleting anything twice.
     */
    private void releaseSurfaceResources(){
        if(backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        if(bufferPairA != null){
            bufferPairA.release();
            bufferPairA = null;
        }
        if(bufferPairB != null){
            bufferPairB.release();
            bufferPairB = null;
        }
        if(fluidBuffer != null){
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        if(bufferPassA != null) {
            bufferPassA.destroy();
            bufferPassA = null;
        }
        if(imagePass != null) {
            imagePass.destroy();
            imagePass = null;
        }
    }

    private void updateBaseValue()
    {
        int rippleSize = RipplePrefs.getRippleSize(FluidWallpaperApplication.getAppContext());
        // Inverts the slider so a larger ripple size gives a smaller value, e.g. size 50 gives
        // (100 - 50) * 20 = 1000, and the slider range 1..95 maps to 1980..100.
        baseValue[0] = (100 - rippleSize) * 20.0f;
    }

    @Override
    public void onControlChanged(ControlItem control) {
        // Dispatches on the control title and casts to the item type that getControls created for
        // that title; a mismatched title and type would throw ClassCastException.
        super.onControlChanged(control);

        if(control.getTitle().equals("ripple_size"))
        {
            int size = ((IntSliderItem)control).getValue();
            RipplePrefs.setRippleSize(FluidWallpaperApplication.getAppContext(), size);
        }
        else if(control.getTitle().equals("buffer_size"))
        {
            int bufferSize = ((IntSliderItem)control).getValue();
            // The slider shows 1..4 but the preference stores a zero-based index 0..3; getControls
            // adds the 1 back.
            RipplePrefs.setBufferSizeIndex(FluidWallpaperApplication.getAppContext(), bufferSize - 1);
        }
        else if(control.getTitle().equals("custom_background_image"))
        {
            boolean checked = ((ImageToggleItem)control).isChecked();
            WallpaperSettings.setCustomBackgroundImage(RipplePrefs.getPrefs(FluidWallpaperApplication.getAppContext()), checked);
        }

        // Runs for every control, including titles not matched above.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    public void onInit() {
        if(width <= 0 || height <= 0)
            return;
        if(backgroundTexture == null)
            return;

        updateTimeUniform();
        timeOffset[0] = computeDeltaTime();
        // mouseValues is reused as a scratch resolution array, first for pair A's size, then pair
        // B's, then the screen's.
        mouseValues[0] = (float) bufferPairA.back.getWidth();
        mouseValues[1] = (float) bufferPairA.back.getHeight();

        glDisable(GL_BLEND);

        // update mouse
        float x = 0.0f;
        float y = 0.0f;
        float deltaX = 0.0f;
        float deltaY = 0.0f;
        // Zeroed first so that, with no touch, iMouse is all zeros rather than the last touch.
        pointerValues[0] = x;
        pointerValues[1] = y;
        pointerValues[2] = deltaX;
        pointerValues[3] = deltaY;

        // A null result for key 0 leaves the zeros set above.
        FluidEngine.TouchPoint touch = touches.get(0);
        if(touch != null)
        {
            pointerValues[0] = touch.posX;
            pointerValues[1] = touch.posY;
            pointerValues[2] = touch.deltaX;
            pointerValues[3] = touch.deltaY;
        }

        // setup buffer pass uniforms
        setFloatArrayUniform(bufferUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(bufferUniforms, "iMouse", pointerValues);
        // Update buffer pass textures
        setTextureUniform(bufferUniforms, CHANNEL0_NAME, bufferPairA.front);
        // The first draw reads pair A's previous result and pair B's previous result, and writes
        // into pair A's back.
        setTextureUniform(bufferUniforms, CHANNEL1_NAME, bufferPairB.front);
        // set frame number
        setIntArrayUniform(bufferUniforms, "iFrame", frameCounter);
        // set time
        setFloatArrayUniform(bufferUniforms, "iTime", timeValues);
        setFloatArrayUniform(bufferUniforms, "baseVal", baseValue);
        // Render the buffer
        bufferPassA.setHook(bufferPairA.back);
        bufferPassA.draw();
        // Swap fluid ping-pong
        bufferPairA.swap();

        // render the second buffer
        mouseValues[0] = (float) bufferPairB.back.getWidth();
        mouseValues[1] = (float) bufferPairB.back.getHeight();
        setFloatArrayUniform(bufferUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(bufferUniforms, "iMouse", pointerValues);
        setFloatArrayUniform(bufferUniforms, "iTime", timeValues);
        setTextureUniform(bufferUniforms, CHANNEL0_NAME, bufferPairB.front);
        // Pair A's front now holds this frame's output, so pair B advances from the updated A;
        // running this block before the first draw would make B read A from the previous frame.
        setTextureUniform(bufferUniforms, CHANNEL1_NAME, bufferPairA.front);
        setIntArrayUniform(bufferUniforms, "iFrame", frameCounter);
        bufferPassA.setHook(bufferPairB.back);
        bufferPassA.draw();
        bufferPairB.swap();

        // Render final image
        mouseValues[0] = width;
        mouseValues[1] = height;
        setFloatArrayUniform(imageUniforms, "iResolution", mouseValues);
        setTextureUniform(imageUniforms, "iChannel0", bufferPairA.front);
        setTextureUniform(imageUniforms, "iChannel1", fluidBuffer);
        setFloatArrayUniform(imageUniforms, "baseVal", baseValue);
        // fluidBuffer is read here, so it must exist whenever a frame is drawn.
        setFloatArrayUniform(imageUniforms, "iChannelResolution1", new float[]{ fluidBuffer.getWidth()  ,fluidBuffer.getHeight() });
        glViewport(0, 0, width, height);
        // A null hook, set again on every frame, undoes any target change.
        imagePass.setHook(null);
        imagePass.draw();
        glDisable(GL_BLEND);

        // Incremented after both draws, so both simulation draws in a frame see the same iFrame.
        frameCounter[0]++;
    }

    @Override
    public void resetTime() {
        releaseSurfaceResources();

        glViewport(0, 0, width, height);

        updateBaseValue();
        int bufferWidth = RipplePrefs.getBufferSize(FluidWallpaperApplication.getAppContext());
        // Keeps the screen aspect ratio with integer division, e.g. 1080x2400 with a buffer width
        // of 256 gives 2400 * 256 / 1080 = 568.
        int bufferHeight = height * bufferWidth / width;
        // Render blurred background before creating FBOs
        renderBlurredBackground(bufferWidth, bufferHeight);
        Quad quad = new Quad();  // Fullscreen quad

        FrameBufferTexture fluidA = new FrameBufferTexture(bufferWidth, bufferHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR);
        FrameBufferTexture fluidB = new FrameBufferTexture(bufferWidth, bufferHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR);
        // bufferPassA is created targeting pair A's back; onInit retargets it before each draw.
        bufferPairA = new PingPongPair(fluidA, fluidB);
        // shader pass A
        ShaderProgram spa = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_ripple_1);
        bufferPassA = new RenderPass(spa, quad, bufferUniforms, bufferPairA.back);

        FrameBufferTexture fluidC = new FrameBufferTexture(bufferWidth, bufferHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR);
        FrameBufferTexture fluidD = new FrameBufferTexture(bufferWidth, bufferHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR);
        // No pass is built for pair B; the same program is reused.
        bufferPairB = new PingPongPair(fluidC, fluidD);

        // final image pass
        ShaderProgram spb = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_ripple);
        imagePass = new RenderPass(spb, quad, imageUniforms, null);
    }


    @Override
    public List<ControlItem> getControls() {
        List<ControlItem> items = new ArrayList<>();
        items.add(new IntSliderItem("buffer_size", R.string.fluid_quality, RipplePrefs.getBufferSizeIndex(FluidWallpaperApplication.getAppContext()) + 1,
                1, 4, true));
        items.add(new IntSliderItem("ripple_size", R.string.ripple_size, RipplePrefs.getRippleSize(FluidWallpaperApplication.getAppContext()),
                1, 95, true));
        addBackgroundControls(items);

        return items;
    }

    @Override
    public void releaseResources() {
        if(backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        releaseSurfaceResources();
    }

    @Override
    public SharedPreferences getPreferences() {
        return RipplePrefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void onTouchDown(float touchX, float touchY, int pointerId) {
        super.onTouchDown(touchX, touchY, pointerId);
    }

    @Override
    public void onTouchMove(float touchX, float touchY, int pointerId) {
        super.onTouchMove(touchX, touchY, pointerId);
    }

    @Override
    protected boolean hasDefaultImage() {
        return true;
    }
}
