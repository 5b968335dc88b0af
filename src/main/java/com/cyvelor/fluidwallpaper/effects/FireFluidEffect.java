/*
 * Renders a fire-like simulation as a chain of three offscreen shader passes followed by a draw to
 * the screen. resetTime frees the previous targets and programs, reloads the line width and power
 * settings, and builds three ping-pong pairs of half-float targets sized from the buffer-size
 * setting. onInit then runs one frame: each pass reads its own previous result from front, draws
 * into back and swaps. Pass two also reads pass one's newest output, and pass three reads pass
 * two's output plus fluidBuffer. The slider controls write to FireShaderSettings, which resetTime
 * reads again.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FireShaderSettings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FireFluidEffect extends FluidEngine {
    /**
     * Sampler uniform names shared by the three passes; the meaning of each channel differs per
     * pass and is set in onInit.
     */
    static final String CHANNEL0_NAME = "iChannel0";
    static final String CHANNEL1_NAME = "iChannel1";
    static final String CHANNEL2_NAME = "iChannel2";

    /**
     * Loaded once in the constructor with repeat wrapping and mipmap filtering. releaseBuffers
     * leaves it alone, so it survives every resetTime.
     */
    GlTexture noiseTexture = null;

    PingPongPair bufferOne = null;
    PingPongPair bufferTwo = null;
    PingPongPair bufferThree = null;

    // uniforms for rendering
    protected Map<String, ShaderProgram.UniformValue> outputUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> passOneUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> passTwoUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> passThreeUniforms = new HashMap<>();

    RenderPass programOne = null;
    RenderPass programTwo = null;
    RenderPass programThree = null;
    RenderPass programOutput = null;

    /**
     * Single-element arrays so they can go through setFloatArrayUniform. They keep these defaults
     * until loadPreferenceValues overwrites them in resetTime.
     */
    float lineWidth[] = new float[]{ 10.0f };
    float power[] = new float[] { 0.2f };

    public FireFluidEffect() {
        noiseTexture = GlUtil.loadAssetTexture("noise_fluid2.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_REPEAT);
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    /**
     * Each resource is null-checked and nulled after release, so this works on the first resetTime
     * when nothing exists yet and on every later call.
     */
    private void releaseBuffers() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        if (bufferOne != null) {
            bufferOne.release();
            bufferOne = null;
        }

        if (bufferTwo != null) {
            bufferTwo.release();
            bufferTwo = null;
        }

        if (bufferThree != null) {
            bufferThree.release();
            bufferThree = null;
        }

        if (fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }

        if (programOne != null) {
            programOne.destroy();
            programOne = null;
        }

        if (programTwo != null) {
            programTwo.destroy();
            programTwo = null;
        }

        if (programThree != null) {
            programThree.destroy();
            programThree = null;
        }

        if (programOutput != null) {
            programOutput.destroy();
            programOutput = null;
        }
    }

    /**
     * Copies the stored settings into the uniform arrays. Because only resetTime calls this,
     * slider changes reach the shaders only after the next resetTime.
     */
    private void loadPreferenceValues() {
        lineWidth[0] = FireShaderSettings.getLineWidth(FluidWallpaperApplication.getAppContext());
        power[0] = FireShaderSettings.getPowerValue(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        if (control.getTitle().equals("line_width")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
            FireShaderSettings.setLineWidth(FluidWallpaperApplication.getAppContext(), value);
        } else  if (control.getTitle().equals("buffer_size")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
            FireShaderSettings.setBufferSizeIndex(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (control.getTitle() == "power_value") {
            float value = ((ShaderControlsAdapter.FloatSliderItem)control).getValue();
            FireShaderSettings.setPowerValue(FluidWallpaperApplication.getAppContext(), value);
        } else {
            super.onControlChanged(control);
        }

        // Raised for every control change, including those handled by super.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    public void onInit() {
        if (width > 0 && height > 0) {
            updateTimeUniform();

            // mouseValues serves as a scratch two-float array for each resolution uniform below.
            // It is refilled before every use.
            timeOffset[0] = computeDeltaTime();
            mouseValues[0] = bufferOne.back.getWidth();
            mouseValues[1] = bufferOne.back.getHeight();

            GLES20.glDisable(GLES20.GL_BLEND);

            setFloatArrayUniform(passOneUniforms, "iResolution", mouseValues);
            setFloatArrayUniform(passOneUniforms, "iMouse", pointerValues);
            setTextureUniform(passOneUniforms, CHANNEL0_NAME, bufferOne.front);
            setTextureUniform(passOneUniforms, CHANNEL1_NAME, noiseTexture);
            mouseValues[0] = noiseTexture.getWidth();
            mouseValues[1] = noiseTexture.getHeight();
            setFloatArrayUniform(passOneUniforms, "iChannelResolution1", mouseValues);
            setIntArrayUniform(passOneUniforms, "iFrame", frameCounter);
            setFloatArrayUniform(passOneUniforms, "iTimeDelta", timeOffset);
            setFloatArrayUniform(passOneUniforms, "lineWidth", lineWidth);

            // Pass one feeds back on itself: it reads bufferOne.front and writes bufferOne.back.
            // After the swap, front holds the new result.
            programOne.setHook(bufferOne.back);
            programOne.draw();
            bufferOne.swap();

            // render 2
            mouseValues[0] = bufferTwo.back.getWidth();
            mouseValues[1] = bufferTwo.back.getHeight();

            setFloatArrayUniform(passTwoUniforms, "iResolution", mouseValues);
            setTextureUniform(passTwoUniforms, CHANNEL0_NAME, bufferTwo.front);
            setTextureUniform(passTwoUniforms, CHANNEL1_NAME, noiseTexture);
            mouseValues[0] = noiseTexture.getWidth();
            mouseValues[1] = noiseTexture.getHeight();
            setFloatArrayUniform(passTwoUniforms, "iChannelResolution1", mouseValues);
            // Reads the pass-one result produced moments earlier in this same frame.
            setTextureUniform(passTwoUniforms, CHANNEL2_NAME, bufferOne.front);
            mouseValues[0] = bufferOne.back.getWidth();
            mouseValues[1] = bufferOne.back.getHeight();
            setFloatArrayUniform(passTwoUniforms, "iChannelResolution2", mouseValues);
            setIntArrayUniform(passTwoUniforms, "iFrame", frameCounter);
            setFloatArrayUniform(passTwoUniforms, "power", power);

            programTwo.setHook(bufferTwo.back);
            programTwo.draw();
            bufferTwo.swap();

            // render 3
            mouseValues[0] = bufferThree.back.getWidth();
            mouseValues[1] = bufferThree.back.getHeight();

            setFloatArrayUniform(passThreeUniforms, "iResolution", mouseValues);
            // Combines pass two's output, its own previous frame and fluidBuffer.
            setTextureUniform(passThreeUniforms, CHANNEL0_NAME, bufferTwo.front);
            setTextureUniform(passThreeUniforms, CHANNEL1_NAME, bufferThree.front);
            setTextureUniform(passThreeUniforms, CHANNEL2_NAME, fluidBuffer);

            programThree.setHook(bufferThree.back);
            programThree.draw();
            bufferThree.swap();

            // final render
            setTextureUniform(outputUniforms, "inputImageTexture", bufferThree.front);
            // The offscreen targets are bufferSize wide, not screen-sized. This restores the full
            // surface viewport before the screen draw.
            GLES20.glViewport(0, 0, width, height);
            programOutput.setHook(null);
            programOutput.draw();
            GLES20.glDisable(GLES20.GL_BLEND);

            // Incremented only after a full frame is drawn. resetTime sets it back to 0, so iFrame
            // counts frames since the last rebuild.
            frameCounter[0]++;
        }
    }

    @Override
    public void resetTime() {
        // Everything sized from width and height is freed before rebuilding, so this can run on
        // every size or setting change.
        releaseBuffers();

        frameCounter[0] = 0;

        renderBlurredBackground(width, height);

        GLES20.glViewport(0, 0, width, height);

        loadPreferenceValues();

        int bufferSize = FireShaderSettings.getBufferSize(FluidWallpaperApplication.getAppContext());
        // Keeps the screen aspect ratio with integer division; width must be non-zero. Example:
        // width 1080, height 2340 and bufferSize 256 give 2340*256/1080 = 554.67, truncated to
        // 554.
        int targetHeight = height * bufferSize / width;
        // One quad is shared by all four passes.
        Quad quad = new Quad();

        // front = previous, back = next
        bufferOne = new PingPongPair(    new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR,
                new float[] {0,0,0.6f,0} /* initial value */),
                new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR,
                        new float[] {0,0,0.6f,0} /* initial value */));
        programOne = new RenderPass(new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_fire_1), quad, passOneUniforms, bufferOne.back);

        bufferTwo = new PingPongPair(    new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR)
                , new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR)
        );
        programTwo = new RenderPass(new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_fire_2), quad, passTwoUniforms, bufferTwo.back);

        bufferThree = new PingPongPair(     new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR)
                , new FrameBufferTexture(bufferSize, targetHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR)
        );
        programThree = new RenderPass(new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_fire_3), quad, passThreeUniforms, bufferThree.back);

        // The output pass has no target buffer and takes its input through outputUniforms
        // ("inputImageTexture").
        programOutput = new RenderPass(new ShaderProgram(false, 2), quad, outputUniforms, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controlItems = new ArrayList<>();

        controlItems.add(new ShaderControlsAdapter.IntSliderItem("buffer_size", R.string.fluid_quality,
                FireShaderSettings.getBufferSizeIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 3, true));
        controlItems.add(new ShaderControlsAdapter.IntSliderItem("line_width", R.string.line_width,
                FireShaderSettings.getLineWidth(FluidWallpaperApplication.getAppContext()), 1, 20, true));
        controlItems.add(new ShaderControlsAdapter.FloatSliderItem("power_value", R.string.power_value,
                FireShaderSettings.getPowerValue(FluidWallpaperApplication.getAppContext()), 0.1f, 1.0f, true));
        super.addBackgroundControls(controlItems);

        return controlItems;
    }

    @Override
    public void releaseResources() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        if (noiseTexture != null) {
            noiseTexture.deleteTexture();
            noiseTexture = null;
        }

        releaseBuffers();
    }

    @Override
    public SharedPreferences getPreferences() {
        // Settings come from the fire-specific preferences rather than a shared store.
        return FireShaderSettings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void onTouchDown(final float x, final float y, final int pointerIndex) {
        super.onTouchDown(x, y, pointerIndex);
    }

    @Override
    public void onTouchMove(final float x, final float y, final int pointerIndex) {
        super.onTouchMove(x, y, pointerIndex);
    }
}
