/*
 * Runs a grid fluid simulation as a chain of offscreen shader passes and draws the result over the
 * surface. The constructor loads a background texture. setSize rebuilds every target and pass for
 * the new surface, first rendering the background once into gradientTexture. onInit then draws one
 * frame in a fixed order: density, velocity, divergence, pressure, display. Each ping-pong pair is
 * swapped after its write so the next pass reads fresh data. setSize must have built the targets
 * before onInit runs, and releaseTargets frees them on resize and on release.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.HashMap;
import java.util.Map;

public class FluidBufferEffect extends FluidEngine {
    /**
     * The background is loaded here rather than in setSize, so it survives resizes. setSize and
     * onInit both do nothing while it is null.
     */
    public FluidBufferEffect() {
        super();
        backgroundTexture = GlUtil.loadDefaultAsset("noise_fluid2.webp");
    }

    /**
     * Frees every texture pair, single target and render pass, nulling each field. A second call,
     * or a call before setSize has built anything, skips them. The background texture is left
     * alone so setSize can reuse it.
     */
    private void releaseTargets() {
        if (densityBuffers != null) {
            densityBuffers.release();
            densityBuffers = null;
        }

        if (velocityBuffers != null) {
            velocityBuffers.release();
            velocityBuffers = null;
        }

        if (divergenceTexture != null) {
            divergenceTexture.deleteTexture();
            divergenceTexture = null;
        }

        if (pressureBuffers != null) {
            pressureBuffers.release();
            pressureBuffers = null;
        }

        if (gradientTexture != null) {
            gradientTexture.deleteTexture();
            gradientTexture = null;
        }

        if(densityPass != null) {
            densityPass.destroy();
            densityPass = null;
        }

        if(velocityPass != null) {
            velocityPass.destroy();
            velocityPass = null;
        }

        if(divergencePass != null) {
            divergencePass.destroy();
            divergencePass = null;
        }

        if(pressurePass != null) {
            pressurePass.destroy();
            pressurePass = null;
        }

        if(displayPass != null) {
            displayPass.destroy();
            displayPass = null;
        }

        if(boundaryPass != null) {
            boundaryPass.destroy();
            boundaryPass = null;
        }
    }

    /**
     * Always reports the effect as usable, with no capability check.
     */
    @Override protected boolean isSupported() {
        return true;
    }

    /**
     * Sampler uniform names shared by all passes; which texture lands on each channel differs per
     * pass, as set in onInit.
     */
    static final String UNIFORM_CHANNEL0 = "iChannel0";
    static final String UNIFORM_CHANNEL1 = "iChannel1";
    static final String UNIFORM_CHANNEL2 = "iChannel2";
    static final String UNIFORM_CHANNEL3 = "iChannel3";
    /**
     * Offscreen targets, all 256 texels wide with a height that follows the surface aspect (see
     * setSize). gradientTexture holds the background drawn once per resize.
     */
    FrameBufferTexture gradientTexture = null;
    PingPongPair densityBuffers = null;
    PingPongPair velocityBuffers = null;
    FrameBufferTexture divergenceTexture = null;
    PingPongPair pressureBuffers = null;

    /**
     * One uniform map per pass, created once and never replaced. The same instance is handed to
     * the rebuilt pass after every resize and is refilled by onInit each frame.
     */
    protected Map<String, UniformValue> imageUniforms = new HashMap<>();
    protected Map<String, UniformValue> densityUniforms = new HashMap<>();
    protected Map<String, UniformValue> velocityUniforms = new HashMap<>();
    protected Map<String, UniformValue> divergenceUniforms = new HashMap<>();
    protected Map<String, UniformValue> pressureUniforms = new HashMap<>();
    protected Map<String, UniformValue> boundaryUniforms = new HashMap<>();
    /**
     * Passes rebuilt by setSize against the targets above.
     */
    RenderPass densityPass = null;
    RenderPass velocityPass = null;
    RenderPass divergencePass = null;
    RenderPass pressurePass = null;
    RenderPass displayPass = null;
    RenderPass boundaryPass = null;

    /**
     * Draws one frame. Returns early until the surface has a size and a background; after that it
     * expects setSize to have created every target and pass. frameCounter is bumped first so all
     * passes of a frame see the same iFrame.
     */
    @Override public void onInit() {
        if(width <= 0 || height <= 0 || backgroundTexture == null)
            return;
        ++frameCounter[0];

        updateTimeUniform();
        // mouseValues is reused as the resolution vector and overwritten before each pass, so
        // every shader gets the size of the texture it writes, e.g. 256 by 568 on a 1080x2400
        // surface.
        mouseValues[0] = densityBuffers.back.getWidth();
        mouseValues[1] = densityBuffers.back.getHeight();
        // density
        setFloatArrayUniform(densityUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(densityUniforms, "iTime", timeValues);
        setFloatArrayUniform(densityUniforms, "iMouse", pointerValues);
        // Density reads its own last state and the pressure from the previous frame, then writes
        // the back buffer; the swap makes that result the front for the passes below.
        setTextureUniform(densityUniforms, UNIFORM_CHANNEL0, densityBuffers.front);
        setTextureUniform(densityUniforms, UNIFORM_CHANNEL2, pressureBuffers.front);
        densityPass.setHook(densityBuffers.back);
        densityPass.draw();
        densityBuffers.swap();
        // velocity
        mouseValues[0] = velocityBuffers.back.getWidth();
        mouseValues[1] = velocityBuffers.back.getHeight();
        setFloatArrayUniform(velocityUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(velocityUniforms, "iTime", timeValues);
        setFloatArrayUniform(velocityUniforms, "iMouse", pointerValues);
        setIntArrayUniform(velocityUniforms, "iFrame", frameCounter);
        // After the swap, densityBuffers.front is this frame's density, so velocity sees the
        // updated dye. gradientTexture supplies the background image drawn in setSize.
        setTextureUniform(velocityUniforms, UNIFORM_CHANNEL0, densityBuffers.front);
        setTextureUniform(velocityUniforms, UNIFORM_CHANNEL1, gradientTexture);
        setTextureUniform(velocityUniforms, UNIFORM_CHANNEL2, velocityBuffers.front);
        velocityPass.setHook(velocityBuffers.back);
        velocityPass.draw();
        velocityBuffers.swap();

        // divergence
        mouseValues[0] = divergenceTexture.getWidth();
        mouseValues[1] = divergenceTexture.getHeight();
        setFloatArrayUniform(divergenceUniforms, "iResolution", mouseValues);
        // Divergence reads the same fresh density and the pressure still left from the previous
        // frame, since the pressure pass has not run yet.
        setTextureUniform(divergenceUniforms, UNIFORM_CHANNEL0, densityBuffers.front);
        setTextureUniform(divergenceUniforms, UNIFORM_CHANNEL1, pressureBuffers.front);
        setIntArrayUniform(divergenceUniforms, "iFrame", frameCounter);
        // divergenceTexture is single-buffered. It is overwritten every frame and read by the
        // pressure and display passes.
        divergencePass.setHook(divergenceTexture);
        divergencePass.draw();

        mouseValues[0] = pressureBuffers.back.getWidth();
        mouseValues[1] = pressureBuffers.back.getHeight();
        //pressure
        setFloatArrayUniform(pressureUniforms, "iResolution", mouseValues);
        // Pressure combines the divergence just written with its previous result. The swap
        // afterwards leaves the new pressure in front and the older one in back.
        setTextureUniform(pressureUniforms, UNIFORM_CHANNEL0, divergenceTexture);
        setTextureUniform(pressureUniforms, UNIFORM_CHANNEL1, pressureBuffers.front);
        setIntArrayUniform(pressureUniforms, "iFrame", frameCounter);
        pressurePass.setHook(pressureBuffers.back);
        pressurePass.draw();
        pressureBuffers.swap();

        // image
        mouseValues[0] = width;
        mouseValues[1] = height;
        setFloatArrayUniform(imageUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(imageUniforms, "iMouse", pointerValues);
        setTextureUniform(imageUniforms, UNIFORM_CHANNEL0, densityBuffers.front);
        setTextureUniform(imageUniforms, UNIFORM_CHANNEL1, velocityBuffers.front);
        // After the pressure swap, back holds the pressure from before this frame.
        setTextureUniform(imageUniforms, UNIFORM_CHANNEL2, pressureBuffers.back);
        setTextureUniform(imageUniforms, UNIFORM_CHANNEL3, divergenceTexture);
        GLES20.glViewport(0, 0, width, height);
        // Clearing the hook gives the display pass no target texture, matching the null target it
        // was built with in setSize.
        displayPass.setHook(null);
        displayPass.draw();
    }

    /**
     * Deletes the background too, so setSize and onInit stay inert until a new instance loads
     * another.
     */
    @Override public void releaseResources() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        releaseTargets();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if(backgroundTexture == null)
            return;
        // Old targets are released before new ones are made, so a resize never keeps two sets
        // alive.
        releaseTargets();

        GLES20.glViewport(0, 0, width, height);

        // Scales the background to cover the surface without stretching: the axis where the
        // surface is relatively longer gets a ratio above 1. For a square image on a 1080x2400
        // surface, aspectRatio is 0.45, so ratioX = 1/0.45 ≈ 2.22 and ratioY stays 1.
        float aspectRatio = width / (float) height;
        float imageAspectRatio = backgroundTexture.getWidth() / (float) backgroundTexture.getHeight();
        float ratioX = 1.0f, ratioY = 1.0f;
        if (aspectRatio > imageAspectRatio) {
            ratioY = aspectRatio / imageAspectRatio;
        } else {
            ratioX = imageAspectRatio / aspectRatio;
        }

        // The simulation grid is fixed at 256 columns, with rows scaled by the surface aspect in
        // integer math: 256*2400/1080 gives 568. width must be non-zero here, or the division
        // throws.
        int iHeight = 256 * height / width;

        Quad quad = new Quad();

        // The background is drawn once through this program into gradientTexture. The pass is
        // destroyed right after, while the texture is kept for the velocity pass each frame.
        ShaderProgram imageProgram = new ShaderProgram(true, 2);
        Map<String,UniformValue> imageProgramUniforms = new HashMap<>();
        imageProgramUniforms.put("inputImageTexture", new UniformValue(backgroundTexture, null, null));
        float[] imageRatio = new float[]{ratioX, ratioY};
        imageProgramUniforms.put("ratio", new UniformValue(null, imageRatio, null));
        gradientTexture = new FrameBufferTexture(256, iHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type,
                GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_REPEAT);
        RenderPass imagePass = new RenderPass(imageProgram, quad, imageProgramUniforms, gradientTexture);
        imagePass.draw();
        imagePass.destroy();

        // Boundary
        ShaderProgram boundaryProgram = new ShaderProgram(false, 3);
        boundaryPass = new RenderPass(boundaryProgram, quad, boundaryUniforms, null);

        // Density
        FrameBufferTexture densityFrontTexture = new FrameBufferTexture(256, iHeight, formats.rgba16f.internalFormat, formats.rgba16f.format,
                GLES20.GL_FLOAT, GLES20.GL_LINEAR_MIPMAP_LINEAR, new float[]{0.0001f, 0.0001f, 0.0001f, 0.0001f}, GLES20.GL_REPEAT);
        FrameBufferTexture densityBackTexture = new FrameBufferTexture(256, iHeight, formats.rgba16f.internalFormat, formats.rgba16f.format,
                GLES20.GL_FLOAT, GLES20.GL_LINEAR_MIPMAP_LINEAR, new float[]{0.0001f, 0.0001f, 0.0001f, 0.0001f}, GLES20.GL_REPEAT);
        densityBuffers = new PingPongPair(densityFrontTexture, densityBackTexture);
        ShaderProgram densityProgram = new ShaderProgram(3, FluidWallpaperApplication.getAppContext(), R.raw.fsh_fluid2_1);
        densityPass = new RenderPass(densityProgram, quad, densityUniforms, densityBuffers.back);

        // Velocity
        FrameBufferTexture velocityFrontTexture = new FrameBufferTexture(256, iHeight, formats.rgba16f.internalFormat, formats.rgba16f.format,
                GLES20.GL_FLOAT, GLES20.GL_NEAREST, new float[]{0f, 0f, 0f, 0f}, GLES20.GL_REPEAT);
        FrameBufferTexture velocityBackTexture = new FrameBufferTexture(256, iHeight, formats.rgba16f.internalFormat, formats.rgba16f.format,
                GLES20.GL_FLOAT, GLES20.GL_NEAREST, new float[]{0f, 0f, 0f, 0f}, GLES20.GL_REPEAT);
        velocityBuffers = new PingPongPair(velocityFrontTexture, velocityBackTexture);
        ShaderProgram velocityProgram = new ShaderProgram(3, FluidWallpaperApplication.getAppContext(), R.raw.fsh_fluid2_2);
        velocityPass = new RenderPass(velocityProgram, quad, velocityUniforms, velocityBuffers.back);

        // Divergence
        divergenceTexture = new FrameBufferTexture(256, iHeight, formats.rg16f.internalFormat, formats.rg16f.format, formats.type,
                GLES20.GL_LINEAR, new float[]{0, 0, 0, 0}, GLES20.GL_REPEAT);
        ShaderProgram divergenceProgram = new ShaderProgram(3, FluidWallpaperApplication.getAppContext(), R.raw.fsh_fluid2_3);
        divergencePass = new RenderPass(divergenceProgram, quad, divergenceUniforms, divergenceTexture);

        // Pressure
        FrameBufferTexture pressureFrontTexture = new FrameBufferTexture(256, iHeight, formats.rg16f.internalFormat, formats.rg16f.format, formats.type,
                GLES20.GL_LINEAR_MIPMAP_LINEAR, new float[]{0f, 0f, 0f, 0f}, GLES20.GL_REPEAT);
        FrameBufferTexture pressureBackTexture = new FrameBufferTexture(256, iHeight, formats.rg16f.internalFormat, formats.rg16f.format, formats.type,
                GLES20.GL_LINEAR_MIPMAP_LINEAR, new float[]{0f, 0f, 0f, 0f}, GLES20.GL_REPEAT);
        pressureBuffers = new PingPongPair(pressureFrontTexture, pressureBackTexture);
        ShaderProgram pressureProgram = new ShaderProgram(3, FluidWallpaperApplication.getAppContext(), R.raw.fsh_fluid2_4);
        pressurePass = new RenderPass(pressureProgram, quad, pressureUniforms, pressureBuffers.back);

        // The display pass gets no target and reads the shared imageUniforms map filled at the end
        // of onInit.
        ShaderProgram displayProgram = new ShaderProgram(3, FluidWallpaperApplication.getAppContext(), R.raw.fsh_fluid2_5);
        displayPass = new RenderPass(displayProgram, quad, imageUniforms, null);
    }

}
