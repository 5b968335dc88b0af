/*
 * Renders a smoke effect from two independent ping-pong simulations drawn to the screen over a
 * background image. resetTime rebuilds everything for the current size: it reloads the background,
 * draws it aspect-filled once into imageTarget, and creates two RGBA framebuffer pairs at a fixed
 * width of 512. Each pair gets its own program built from the same shader resource, and a display
 * program is added. setSize calls resetTime on every resize. Each onInit call advances pair A with
 * a fixed color, advances pair B with the touch-chosen dyeColor, then draws both fronts through
 * the display pass with blending enabled. Touch handlers repick dyeColor under the dyeUniforms
 * lock, which onInit also holds while setting the dye uniforms.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;
import static android.opengl.GLES30.GL_HALF_FLOAT;
import static android.opengl.GLES30.GL_R16F;
import static android.opengl.GLES30.GL_RED;
import static android.opengl.GLES30.GL_RG;
import static android.opengl.GLES30.GL_RG16F;
import static android.opengl.GLES30.GL_RGBA16F;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SmokeEffect extends FluidEngine {
    /**
     * Screen-sized RGBA8 target holding the background after it has been scaled to fill the
     * screen.
     */
    FrameBufferTexture imageTarget = null;  // render one-off textures
    /**
     * Advected with a fixed color each frame.
     */
    PingPongPair smokePairA = null;	// double buffer A
    /**
     * Advected with dyeColor, which changes on every touch down and move.
     */
    PingPongPair smokePairB = null;	// double buffer B

    protected Map<String, ShaderProgram.UniformValue> displayUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> advectUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> dyeUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> inputUniforms = new HashMap<>();

    RenderPass advectPass = null;
    RenderPass dyePass = null;
    RenderPass displayPass = null;
    RenderPass imagePass = null;

    static final String CHANNEL0_NAME = "iChannel0";
    static final String CHANNEL1_NAME = "iChannel1";
    static final String COLOR_NAME = "color";

    /**
     * Shared between the touch thread and the render thread; read and written only while holding
     * the dyeUniforms lock.
     */
    float[] dyeColor = {0.0f, 0.0f, 0.0f};
    /**
     * Picks half-float texture formats once per instance, when the field below is initialised.
     */
    static class TextureFormats{
        boolean useHalfFloat = false;
        boolean supported = true;
        int type = GL_HALF_FLOAT;

        GlUtil.Size rgbaFormat;
        GlUtil.Size rgFormat;
        GlUtil.Size rFormat;

        TextureFormats(){
            rgbaFormat = GlUtil.findTextureFormat(GL_RGBA16F, GL_RGBA, type);
            rgFormat = GlUtil.findTextureFormat(GL_RG16F, GL_RG, type);
            rFormat = GlUtil.findTextureFormat(GL_R16F, GL_RED, type);

            // fall back to RGBA when half float formats are unavailable
            if(rgbaFormat == null || rgFormat == null || rFormat == null)
            {
                rgbaFormat = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);
                rgFormat = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);
                rFormat = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);
                supported = false;
            }
        }
    }

    TextureFormats textureFormats = new TextureFormats();

    /**
     * Decodes the bundled sample image, converts it to ARGB_8888 when needed, and uploads it as a
     * nearest-filtered, edge-clamped texture.
     */
    public SmokeEffect(){
        // load default asset
        try{
            InputStream is = FluidWallpaperApplication.getAppContext().getAssets().open("sample_image.webp");
            Bitmap bitmapnew = BitmapFactory.decodeStream(is);
            // A null decode result also reaches the catch block through this getConfig call, and
            // backgroundTexture is then not assigned here.
            if (bitmapnew.getConfig() != Bitmap.Config.ARGB_8888)
            {
                Bitmap converted = bitmapnew.copy(Bitmap.Config.ARGB_8888, true);
                bitmapnew.recycle();
                bitmapnew = converted;
            }
            backgroundTexture = new GlTexture(bitmapnew, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GL_NEAREST, GL_CLAMP_TO_EDGE);
            // The bitmap is recycled right after upload, so the GL texture is the only copy kept.
            bitmapnew.recycle();
            is.close();
        }catch(Exception e){
            DebugLog.logMessage(e.toString());
        }
    }

    @Override
    protected boolean isSupported() {
        return true;
    }


    /**
     * Each field is null-checked and then nulled, so repeated calls are harmless; this includes
     * the background, which resetTime reloads afterwards.
     */
    private void releaseSurfaceResources(){
        if(backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        if(smokePairA != null){
            smokePairA.release();
            smokePairA = null;
        }
        if(smokePairB != null){
            smokePairB.release();
            smokePairB = null;
        }
        if(imageTarget != null){
            imageTarget.deleteTexture();
            imageTarget = null;
        }
        // passes
        if(advectPass != null) {
            advectPass.destroy();
            advectPass = null;
        }
        if(dyePass != null) {
            dyePass.destroy();
            dyePass = null;
        }
        if(displayPass != null) {
            displayPass.destroy();
            displayPass = null;
        }
        if(imagePass != null) {
            imagePass.destroy();
            imagePass = null;
        }
    }

    // Picks a random hue and dims it
    protected void randomizeColor(float[] color) {
        // Random hue with full saturation and value, scaled to 15% brightness, e.g. a pure red (1,
        // 0, 0) becomes (0.15, 0, 0).
        GlUtil.hsvToRgb((float)Math.random(), 1.0f, 1.0f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    public void onInit() {
        if(width <= 0 || height <= 0)
            return;
        if(backgroundTexture == null)
            return;

        // Incremented before drawing, unlike the ripple effect, which increments after.
        frameCounter[0]++;
        updateTimeUniform();
        timeOffset[0] = computeDeltaTime();
        mouseValues[0] = (float) smokePairA.back.getWidth();
        mouseValues[1] = (float) smokePairA.back.getHeight();

        // Blending stays enabled for all three draws below.
        glEnable(GL_BLEND);

        // setup advect pass uniforms
        setFloatArrayUniform(advectUniforms, "iResolution", mouseValues);
        setFloatArrayUniform(advectUniforms, "iMouse", pointerValues);
        setTextureUniform(advectUniforms, CHANNEL0_NAME, smokePairA.front);
        setFloatArrayUniform(advectUniforms, "iTimeDelta", timeOffset);
        // The advect pass always uses blue; only pair B uses the touch color.
        float[] tempValue = {0.0f, 0.0f, 1.0f};
        setFloatArrayUniform(advectUniforms, COLOR_NAME, tempValue);
        // Render the buffer
        advectPass.setHook(smokePairA.back);
        advectPass.draw();
        // After the swap, pair A's front holds this frame's result, which the display pass reads
        // below.
        smokePairA.swap();

        mouseValues[0] = (float) smokePairB.back.getWidth();
        mouseValues[1] = (float) smokePairB.back.getHeight();
        // The lock covers only the uniform setup; the draw below runs after it is released.
        synchronized (dyeUniforms)	// dyeColor is being accessed by another thread
        {
            setFloatArrayUniform(dyeUniforms, "iResolution", mouseValues);
            setFloatArrayUniform(dyeUniforms, "iMouse", pointerValues);
            setFloatArrayUniform(dyeUniforms, "iTimeDelta", timeOffset);
            setFloatArrayUniform(dyeUniforms, COLOR_NAME, dyeColor);
            // Update ping-pong dye textures
            setTextureUniform(dyeUniforms, CHANNEL0_NAME, smokePairB.front);
        }
        // Render the buffer
        dyePass.setHook(smokePairB.back);
        dyePass.draw();
        smokePairB.swap();

        // Render to screen
        mouseValues[0] = width;
        mouseValues[1] = height;
        setFloatArrayUniform(displayUniforms, "iResolution", mouseValues);

        // Both fronts are this frame's fresh results because each pair was swapped after its draw.
        setTextureUniform(displayUniforms, CHANNEL0_NAME, smokePairA.front);
        setTextureUniform(displayUniforms, CHANNEL1_NAME, smokePairB.front);

        glViewport(0, 0, width, height);
        displayPass.setHook(null);
        displayPass.draw();
    }

    @Override
    public void resetTime() {
        releaseSurfaceResources();

        // releaseSurfaceResources deleted the background, and the aspect ratio below reads its
        // size, so it must be non-null here.
        loadBackgroundTexture();
        glViewport(0, 0, width, height);
        // scale background image to fill the screen
        float screenAspectRatio = (float)width / height;
        float imageAspectRatio = (float)backgroundTexture.getWidth() / backgroundTexture.getHeight();
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // Scales up the axis on which the image is relatively short, so the image fills the
        // screen. For a 1080x2400 screen (0.45) and a 1920x1080 image (1.78), scaleX = 1.78 / 0.45
        // ≈ 3.95 and scaleY = 1.
        if(screenAspectRatio > imageAspectRatio){
            scaleY = screenAspectRatio / imageAspectRatio;
        }else{
            scaleX = imageAspectRatio / screenAspectRatio;
        }
        int bufferWidth = 512;
        // The width is fixed at 512 and the height follows the screen aspect, e.g. 1080x2400 gives
        // 2400 * 512 / 1080 = 1137.
        int bufferHeight = height * bufferWidth / width;

        Quad quad = new Quad();  // Fullscreen quad

        // fit background image to screen and save it to imageTarget
        ShaderProgram spinput = new ShaderProgram(true, 2);
        // update uniforms
        Map<String, ShaderProgram.UniformValue> fitUniforms = new HashMap<>();
        fitUniforms.put("inputImageTexture", new ShaderProgram.UniformValue(backgroundTexture, null, null));
        float[] ratio = new float[]{scaleX, scaleY};
        fitUniforms.put("ratio", new ShaderProgram.UniformValue(null, ratio, null));

        imageTarget = new FrameBufferTexture(width, height, GL_RGBA, GL_RGBA, GL_UNSIGNED_BYTE, GL_NEAREST, GL_CLAMP_TO_EDGE);
        // One-off pass: it draws the fitted background into imageTarget once and is destroyed
        // right away; fitUniforms is local and is not kept.
        RenderPass rpinput = new RenderPass(spinput, quad, fitUniforms, imageTarget);
        rpinput.draw();
        rpinput.destroy();

        ShaderProgram spid = new ShaderProgram(false, 2);
        imagePass = new RenderPass(spid, quad, this.inputUniforms, null);


        // advect buffers
        FrameBufferTexture sa = new FrameBufferTexture(bufferWidth, bufferHeight, textureFormats.rgbaFormat.internalFormat, textureFormats.rgbaFormat.format, textureFormats.type, GL_LINEAR, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        FrameBufferTexture sb = new FrameBufferTexture(bufferWidth, bufferHeight, textureFormats.rgbaFormat.internalFormat, textureFormats.rgbaFormat.format, textureFormats.type, GL_LINEAR, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        smokePairA = new PingPongPair(sa, sb);
        ShaderProgram spa = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_smoke_1);
        advectPass = new RenderPass(spa, quad, advectUniforms, smokePairA.back);

        FrameBufferTexture sc = new FrameBufferTexture(bufferWidth, bufferHeight, textureFormats.rgbaFormat.internalFormat, textureFormats.rgbaFormat.format, textureFormats.type, GL_LINEAR, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        FrameBufferTexture sd = new FrameBufferTexture(bufferWidth, bufferHeight, textureFormats.rgbaFormat.internalFormat, textureFormats.rgbaFormat.format, textureFormats.type, GL_LINEAR, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        smokePairB = new PingPongPair(sc, sd);
        // A separate program built from the same shader resource as the advect pass, so each pass
        // keeps its own uniform map and target.
        ShaderProgram spd = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_smoke_1);
        dyePass = new RenderPass(spd, quad, dyeUniforms, smokePairB.back);

        // final pass
        ShaderProgram spf = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_smoke);
        displayPass = new RenderPass(spf, quad, displayUniforms, null);
    }

    @Override
    public void onTouchDown(float touchX, float touchY, int pointerId) {
        super.onTouchDown(touchX, touchY, pointerId);
        // Randomize dye color on touch
        synchronized (dyeUniforms)	// dyeColor
        {
            randomizeColor(dyeColor);
        }
    }

    @Override
    public void onTouchMove(float touchX, float touchY, int pointerId) {
        super.onTouchMove(touchX, touchY, pointerId);
        // Randomize dye color on touch
        synchronized (dyeUniforms)	// dyeColor
        {
            randomizeColor(dyeColor);
        }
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
    public void setSize(int w,  int h) {
        super.setSize(w, h);

        this.resetTime();
    }
}
