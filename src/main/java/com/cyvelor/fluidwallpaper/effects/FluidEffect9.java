/*
 * Renders a particle fluid wallpaper. Each frame emits particles at active touches into a dye
 * framebuffer, optionally derives bloom and sunrays textures from it, and composites the dye over
 * a background onto the screen through a keyword-selected display shader. The constructor loads
 * the dither texture and compiles every shader program once. resetTime rebuilds all surface-sized
 * targets from the current preferences: the dye pair, the bloom chain, the sunrays pair, the
 * particle texture, the solver and the compositor. onInit does the per-frame work and relies on
 * resetTime having run first, because it uses solver, dye and the enabled optional targets without
 * null checks.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.ParticleShaderPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.Regex;

public class FluidEffect9 extends FluidEngine {
    /**
     * Particle solver built in resetTime from baseUniforms and dye; onInit emits into it, advances
     * it by dt and draws it into dye.
     */
    ParticleSystem solver;
    /**
     * Dye target at the chosen dye resolution; it holds the particle image that bloom, sunrays and
     * the display pass all read.
     */
    FrameBufferTexture dye;
    /**
     * Same size and format as dye, used only as the sunrays mask target, so its contents are
     * replaced on every frame that runs sunrays.
     */
    FrameBufferTexture dyeBack;
    GlTexture particleTexture;
    /**
     * Scratch RGB buffer: generateRandomColor overwrites it for each emitted particle, and onInit
     * zeroes it before reusing it as the fill color.
     */
    protected float[] splatColor = new float[]{0.0f, 0.0f, 0.0f};
    /**
     * Seconds of frame time carried over while the per-touch particle count truncates to zero. It
     * resets to 0 on any frame where no touch came up short, including frames with no active
     * touch.
     */
    float splatAccumulator = 0.0f;
    /**
     * One-element array reused every frame to set the ratio uniform without allocating.
     */
    float[] ratio = new float[1];
    /**
     * Uniform map handed to ParticleSystem in resetTime; onInit rewrites inputImageTexture and
     * ratio in it each frame.
     */
    protected Map<String, ShaderProgram.UniformValue> baseUniforms = new ConcurrentHashMap<>();
    /**
     * Uniforms for compositor; inputImageTexture is pointed at fluidBuffer on each frame that has
     * one.
     */
    protected Map<String, ShaderProgram.UniformValue> compositeUniforms = new ConcurrentHashMap<>();
    RenderPass compositor = null;
    /**
     * Bloom result at bloomResolution; applyBloom writes its last pass here and drawDisplay
     * samples it on unit 1.
     */
    protected FrameBufferTexture bloomFramebuffer = null;
    /**
     * Downsample chain, each level half the size of the previous; filled by
     * createBloomFramebuffers and emptied by releaseSurfaceResources.
     */
    protected List<FrameBufferTexture> bloomMips = new ArrayList<>();
    /**
     * Sunrays output sampled by drawDisplay on unit 3; sunraysBlur is the scratch target for its
     * separable blur.
     */
    protected FrameBufferTexture sunraysTarget = null;
    protected FrameBufferTexture sunraysBlur = null;
    /**
     * Tiling dither texture loaded in the constructor and kept across surface rebuilds; it stays
     * null if loading failed.
     */
    protected GlTexture ditherTexture = null;

    /**
     * These flags are refreshed by loadSettings in resetTime and also choose the display keywords,
     * which keeps the shader variant in step with the uniforms drawDisplay sets.
     */
    boolean shadingEnabled = false;
    boolean bloomEnabled = false;
    /**
     * Upper bound on bloom levels; createBloomFramebuffers stops earlier once a level would be
     * under 2 pixels on a side.
     */
    int bloomIterations = 8;
    /**
     * Short side in pixels of the bloom targets, passed to calcTextureSize.
     */
    int bloomResolution = 256;
    float intensity = 0.8f;
    float threshold = 0.6f;
    /**
     * Not read from preferences; sets the width of the prefilter's soft knee relative to
     * threshold.
     */
    float softKnee = 0.7f;
    boolean sunraysEnabled = false;
    /**
     * Short side in pixels of the sunrays targets.
     */
    int sunraysResolution = 196;
    float sunraysWeight = 1.0f;

    /**
     * Quad used by every full-screen pass that goes through blit; released in releaseResources.
     */
    Quad drawContext;

    protected int colorShader, blurVertexShader, blurShader;
    protected int baseVertexShader;
    protected String displaySource;
    protected int bloomPrefilterShader, bloomBlurShader, bloomFinalShader;
    protected int sunraysMaskShader, sunraysShader, copyShader;
    protected FluidBase.ShaderProgram bloomPrefilterProgram, bloomBlurProgram, bloomFinalProgram;
    protected FluidBase.ShaderProgram sunraysMaskProgram, sunraysProgram, colorProgram, copyProgram;
    /**
     * Built from displaySource with keyword variants; blit uses its currentProgram, the variant
     * picked by the last setKeywords call.
     */
    FluidBase.KeywordProgram displayProgram;
    FluidBase.ShaderProgram blurProgram;

    /**
     * Loads the dither bitmap and compiles all fixed shaders; these outlive surface changes and
     * are freed only in releaseResources. Any error while loading the bitmap is logged and leaves
     * ditherTexture null, and construction goes on with the shaders.
     */
    public FluidEffect9() {
        try {
            InputStream ins = FluidWallpaperApplication.getAppContext().getAssets().open("noise_fluid2.webp");
            Bitmap bitmap = BitmapFactory.decodeStream(ins);
            // The upload requests GL_RGBA with GL_UNSIGNED_BYTE, so any other decoded config is
            // first copied to ARGB_8888 and the original bitmap is recycled.
            if(bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap temp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = temp;
            }
            // GL_REPEAT lets the texture tile when drawDisplay scales its coordinates by
            // ditherScale, which exceeds 1 whenever the target is larger than the texture.
            ditherTexture = new GlTexture(bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    GLES20.GL_LINEAR, GLES20.GL_REPEAT);
            bitmap.recycle();

            ins.close();
        } catch(Exception e) {
            DebugLog.logMessage(e.toString());
        }

        drawContext = new Quad();

        // Precompile fixed shaders
        colorShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_color), null);
        blurVertexShader = FluidBase.compileShader(GLES20.GL_VERTEX_SHADER,
                loadShaderSource(R.raw.vsh_fluid_blur), null);
        blurShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_blur), null);
        // Precompile base shader
        baseVertexShader = FluidBase.compileShader(GLES20.GL_VERTEX_SHADER,
                loadShaderSource(R.raw.vsh_fluid_base), null);
        // Kept as source text rather than compiled, since KeywordProgram takes the source to build
        // its keyword variants.
        displaySource = loadShaderSource(R.raw.fsh_fluid_display);
        // Precompile bloom shaders
        bloomPrefilterShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_bloom_prefilter), null);
        bloomBlurShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_bloom_blur), null);
        bloomFinalShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_bloom_final), null);
        // Precompile sunrays shaders
        sunraysMaskShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_sunrays_mask), null);
        sunraysShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_sunrays), null);
        copyShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
                loadShaderSource(R.raw.fsh_fluid_copy), null);
        // Every program except blurProgram pairs with baseVertexShader, so that one vertex shader
        // object is shared by eight programs.
        copyProgram = new FluidBase.ShaderProgram(baseVertexShader, copyShader);
        colorProgram = new FluidBase.ShaderProgram(baseVertexShader, colorShader);
        // Load all programs
        bloomPrefilterProgram = new FluidBase.ShaderProgram(baseVertexShader, bloomPrefilterShader);
        bloomBlurProgram = new FluidBase.ShaderProgram(baseVertexShader, bloomBlurShader);
        bloomFinalProgram = new FluidBase.ShaderProgram(baseVertexShader, bloomFinalShader);
        sunraysMaskProgram = new FluidBase.ShaderProgram(baseVertexShader, sunraysMaskShader);
        sunraysProgram = new FluidBase.ShaderProgram(baseVertexShader, sunraysShader);
        // The separable blur is the only program with its own vertex shader.
        blurProgram = new FluidBase.ShaderProgram(blurVertexShader, blurShader);
        // Load display program
        displayProgram = new FluidBase.KeywordProgram(baseVertexShader, displaySource);
    }

    /**
     * Deletes each surface-sized resource and nulls its field so resetTime can rebuild them. Every
     * step checks for null first, so calling it before anything exists, or twice, does no extra
     * work. The bloomMips list object is kept and only emptied.
     */
    private void releaseSurfaceResources() {
        if(backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        if(fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        if(particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }
        if(dye != null) {
            dye.deleteTexture();
            dye = null;
        }
        if(dyeBack != null) {
            dyeBack.deleteTexture();
            dyeBack = null;
        }
        if(solver != null) {
            solver.release();
            solver = null;
        }
        if(compositor != null) {
            compositor.destroy();
            compositor = null;
        }
        if (bloomFramebuffer != null) {
            bloomFramebuffer.deleteTexture();
            bloomFramebuffer = null;
        }
        if (bloomMips != null) {
            for (FrameBufferTexture bloomMip : bloomMips) {
                bloomMip.deleteTexture();
            }
            bloomMips.clear();
        }
        if (sunraysTarget != null) {
            sunraysTarget.deleteTexture();
            sunraysTarget = null;
        }
        if (sunraysBlur != null) {
            sunraysBlur.deleteTexture();
            sunraysBlur = null;
        }
    }

    /**
     * Bloom and sunrays default to on when unset, with intensity 0.5 and threshold 1.0 as
     * fallbacks; softKnee and the resolutions are not changed here.
     */
    private void loadSettings() {
        shadingEnabled = ParticleShaderPrefs.isShadingEnabled(FluidWallpaperApplication.getAppContext());
        // Bloom
        bloomEnabled = WallpaperSettings.isBloom(getPreferences(), true);
        intensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        threshold = WallpaperSettings.getBloomThreshold(getPreferences(), 1.0f);
        // Sunrays
        sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), true);
        sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences());
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // For example, slider position 3 stores index 2, and getControls shows the stored index
        // plus one, so the slider round-trips over 1 to 4.
        if(item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem)item;
            int index = sliderItem.getValue() - 1; // Stored as index = value - 1
            ParticleShaderPrefs.setDyeResolution(FluidWallpaperApplication.getAppContext(), index);
        } else if(item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem checkItem = (ShaderControlsAdapter.CheckboxItem)item;
            ParticleShaderPrefs.setShadingEnabled(FluidWallpaperApplication.getAppContext(), checkItem.isChecked());
        } else if (item.getTitle().equals("light_effect")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem)item;
            ParticleShaderPrefs.setLightEffect(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else
            super.onControlChanged(item);

        // This runs for every control, including those passed to the superclass, so any change
        // raises the force-resize flag.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }
    /**
     * Prefilters source into destination, blurs it down through bloomMips, adds the levels back
     * up, and writes level 0 scaled by intensity into destination. With fewer than two mips there
     * is nothing to upsample, so it returns and leaves destination untouched.
     */
    protected void applyBloom(FrameBufferTexture source, FrameBufferTexture destination) {
        if (bloomMips.size() < 2)
            return;

        GLES20.glDisable(GLES20.GL_BLEND);

        bloomPrefilterProgram.bind();
        // With threshold 1.0 and softKnee 0.7, knee is 0.7001 and curve becomes (0.2999, 1.4002,
        // about 0.3571). The 0.0001 keeps 0.25 / knee finite when threshold is 0.
        float knee = threshold * softKnee + 0.0001f;
        int loc = bloomPrefilterProgram.uniforms.get("curve");
        GLES20.glUniform3f(loc, threshold - knee, knee * 2.0f, 0.25f / knee);
        loc = bloomPrefilterProgram.uniforms.get("threshold");
        GLES20.glUniform1f(loc, threshold);
        loc = bloomPrefilterProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, source.bind( 0));
        blit(bloomPrefilterProgram.program, destination);

        // Downsample pass: each step reads the previous target, starting with the prefiltered
        // destination, writes the next smaller mip, and takes its blur offsets from the texel size
        // of the texture it reads.
        FrameBufferTexture last = destination;
        bloomBlurProgram.bind();
        for (int i = 0; i < bloomMips.size(); i++) {
            FrameBufferTexture dest = bloomMips.get(i);
            loc = bloomBlurProgram.uniforms.get("texelSize");
            GLES20.glUniform2f(loc, last.getTexelWidth(), last.getTexelHeight());
            loc = bloomBlurProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(loc, last.bind( 0));
            blit(bloomBlurProgram.program, dest);
            last = dest;
        }

        // Additive blending makes each upsample pass add the blurred smaller level onto the larger
        // level's existing content instead of replacing it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);

        // The loop starts one below the last index because last already holds the smallest mip;
        // with 7 mips it walks from 5 down to 0 and leaves last at bloomMips[0].
        for (int i = bloomMips.size() - 2; i >= 0; i--) {
            FrameBufferTexture baseTex = bloomMips.get(i);
            loc = bloomBlurProgram.uniforms.get("texelSize");
            GLES20.glUniform2f(loc, last.getTexelWidth(), last.getTexelHeight());
            loc = bloomBlurProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(loc, last.bind( 0));
            blit(bloomBlurProgram.program, baseTex);
            last = baseTex;
        }

        // Blending is off for the final pass, so the prefiltered content in destination is
        // replaced by mip 0 scaled by intensity.
        GLES20.glDisable(GLES20.GL_BLEND);
        bloomFinalProgram.bind();
        loc = bloomFinalProgram.uniforms.get("texelSize");
        GLES20.glUniform2f(loc, last.getTexelWidth(), last.getTexelHeight());
        loc = bloomFinalProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, last.bind( 0));
        loc = bloomFinalProgram.uniforms.get("intensity");
        GLES20.glUniform1f(loc, intensity);
        blit(bloomFinalProgram.program, destination);
    }

    /**
     * Writes a sunrays mask of source into mask, then draws rays from that mask into destination
     * with sunraysWeight; blending is disabled, so both passes overwrite their targets.
     */
    protected void applySunrays(FrameBufferTexture source, FrameBufferTexture mask, FrameBufferTexture destination) {
        GLES20.glDisable(GLES20.GL_BLEND);
        sunraysMaskProgram.bind();
        int loc = sunraysMaskProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, source.bind( 0));
        blit(sunraysMaskProgram.program, mask);

        sunraysProgram.bind();
        loc = sunraysProgram.uniforms.get("weight");
        GLES20.glUniform1f(loc, sunraysWeight);
        loc = sunraysProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, mask.bind( 0));
        blit(sunraysProgram.program, destination);
    }

    /**
     * Each pass blurs horizontally from source into temp, then vertically back into source, so the
     * result ends in source. Both directions use the texel size of source; onInit pairs it with
     * sunraysBlur, which createSunraysFramebuffers sizes like sunraysTarget.
     */
    protected void blurTexture(FrameBufferTexture source, FrameBufferTexture temp, int passes) {
        blurProgram.bind();
        for (int i = 0; i < passes; i++) {
            int loc = blurProgram.uniforms.get("texelSize");
            GLES20.glUniform2f(loc, source.getTexelWidth(), 0.0f);
            loc = blurProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(loc, source.bind( 0));
            blit(blurProgram.program, temp);

            loc = blurProgram.uniforms.get("texelSize");
            GLES20.glUniform2f(loc, 0.0f, source.getTexelHeight());
            loc = blurProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(loc, temp.bind( 0));
            blit(blurProgram.program, source);
        }
    }

    /**
     * Alpha is forced to 1, so only the first three entries of color are read. onInit passes null
     * after binding framebuffer 0 to fill the screen.
     */
    protected void fillColor(FrameBufferTexture target, float[] color) {
        colorProgram.bind();
        int loc = colorProgram.uniforms.get("color");
        GLES20.glUniform4f(loc, color[0], color[1], color[2], 1.0f);
        blit(colorProgram.program, target);
    }

    /**
     * Composites source into destination, or at the surface size when destination is null. Only
     * uniforms for enabled features are set, matching the keywords from updateDisplayKeywords, on
     * units 0 source, 1 bloom, 2 dither and 3 sunrays. bloomFramebuffer and sunraysTarget must
     * exist whenever their flags are on, which resetTime ensures.
     */
    protected void drawDisplay(FrameBufferTexture source, FrameBufferTexture destination) {
        int width = destination == null ? this.width : destination.getWidth();
        int height = destination == null ? this.height : destination.getHeight();

        displayProgram.bind();

        int loc = displayProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, source.bind( 0));
        if (shadingEnabled) {
            loc = displayProgram.uniforms.get("texelSize");
            // The texel size here is per output pixel; a 1080x1920 screen gives (1/1080, 1/1920).
            GLES20.glUniform2f(loc, 1.0f / width, 1.0f / height);
        }
        if (bloomEnabled) {
            loc = displayProgram.uniforms.get("uBloom");
            GLES20.glUniform1i(loc, bloomFramebuffer.bind( 1));
            loc = displayProgram.uniforms.get("uDithering");
            GLES20.glUniform1i(loc, ditherTexture.bind( 2));

            float[] scale = computeDitherScale(ditherTexture, width, height);
            loc = displayProgram.uniforms.get("ditherScale");
            GLES20.glUniform2f(loc, scale[0], scale[1]);
        }
        if (sunraysEnabled) {
            loc = displayProgram.uniforms.get("uSunrays");
            GLES20.glUniform1i(loc, sunraysTarget.bind( 3));
        }

        blit(displayProgram.currentProgram, destination);
    }

    /**
     * Returns how many texture repeats fit across the target on each axis; a 128x128 texture on a
     * 1080x1920 target gives (8.4375, 15.0).
     */
    protected float[] computeDitherScale(GlTexture texture, float targetWidth, float targetHeight) {
        float[] scaleArray = new float[2];
        scaleArray[0] = targetWidth / texture.getWidth();
        scaleArray[1] = targetHeight / texture.getHeight();
        return scaleArray;
    }

    /**
     * Sizes the bloom chain from bloomResolution and the surface aspect. On a 1080x1920 portrait
     * surface, calcTextureSize(256) gives 256x455, and the mips are 128x227, 64x113, 32x56, 16x28,
     * 8x14, 4x7 and 2x3. The eighth level, 1x1, fails the size check, so 7 mips exist.
     */
    protected void createBloomFramebuffers() {
        int[] bloomSize = calcTextureSize(bloomResolution);
        int pixelType = formats.type;
        GlUtil.Size fboFormat = formats.rgba16f;
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        bloomFramebuffer = new FrameBufferTexture(bloomSize[0], bloomSize[1], fboFormat.internalFormat, fboFormat.format,
                pixelType, filtering);

        bloomMips.clear();
        for (int i = 0; i < bloomIterations; i++) {
            int width = bloomSize[0] >> (i + 1);
            int height = bloomSize[1] >> (i + 1);

            if (width < 2 || height < 2)
                break;

            if(bloomMips.size() > i) {
                FrameBufferTexture old = bloomMips.get(i);
                FrameBufferTexture fbo = copyToNewTexture(old, width, height, fboFormat.internalFormat, fboFormat.format,
                        pixelType, filtering);
                bloomMips.remove(i);
                bloomMips.add(i, fbo);
            } else {
                FrameBufferTexture fbo = new FrameBufferTexture(width, height, fboFormat.internalFormat, fboFormat.format,
                        pixelType, filtering);
                bloomMips.add(fbo);
            }
        }
    }

    /**
     * Both sunrays targets are single-channel r16f at the same size, for example 196x348 on a
     * 1080x1920 portrait surface; any existing textures are deleted first.
     */
    protected void createSunraysFramebuffers() {
        int[] size = calcTextureSize(sunraysResolution);
        int pixelType = formats.type;
        GlUtil.Size fboFormat = formats.r16f;
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        if(sunraysTarget != null)
            sunraysTarget.deleteTexture();
        sunraysTarget = new FrameBufferTexture(size[0], size[1], fboFormat.internalFormat, fboFormat.format,
                pixelType, filtering);
        if(sunraysBlur != null)
            sunraysBlur.deleteTexture();
        sunraysBlur = new FrameBufferTexture(size[0], size[1], fboFormat.internalFormat, fboFormat.format,
                pixelType, filtering);
    }
    /**
     * Returns the shader text of a raw resource after passing its bytes through
     * GlUtil.decryptStream. Each well-formed #include line is replaced by the recursively loaded
     * text of the named raw resource. Any exception yields an empty string, including an include
     * name that getIdentifier cannot resolve, because it returns 0 and openRawResource rejects
     * that; such an include contributes nothing.
     */
    protected String loadShaderSource(int resourceId) {
        try {
            InputStream ins = FluidWallpaperApplication.getAppContext().getResources().openRawResource(resourceId);
            // Decrypt the resource
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GlUtil.decryptStream(ins, baos, "ADFLKSJDFI8242DD");
            byte[] program = baos.toByteArray();
            InputStream decrypted = new ByteArrayInputStream(program);
            baos.close();

            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(decrypted));
            StringBuilder shaderSource = new StringBuilder();
            String line = reader.readLine();

            while (line != null) {
                // Ordinary lines are copied with the newline restored, since readLine strips it.
                if (!line.startsWith("#include")) {
                    shaderSource.append(line).append("\n");
                    line = reader.readLine();
                    continue;
                }
                // matchEntire needs the whole line to match. Lines that start with #include but do
                // not match, or that lack capture group 1, are dropped from the output.
                Regex includePattern = FluidBase.INCLUDE_PATTERN;
                if (includePattern.matchEntire(line) == null || includePattern.matchEntire(line).getGroupValues() == null
                        || includePattern.matchEntire(line).getGroupValues().size() <= 1) {
                    line = reader.readLine();
                    continue;
                }
                // Inline the included raw resource
                String includeName = includePattern.matchEntire(line).getGroupValues().get(1);
                // Included text is appended with no separator; it already ends in a newline from
                // its own copied lines.
                shaderSource.append(loadShaderSource(FluidWallpaperApplication.getAppContext().getResources().getIdentifier(includeName, "raw", FluidWallpaperApplication.getAppContext().getPackageName())));
                line = reader.readLine();
            }

            reader.close();
            decrypted.close();

            return shaderSource.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Allocates a target of the given size and format, copies old into it with the copy shader,
     * then deletes old. Callers must drop old and keep only the returned texture; this copy passes
     * true to blitWithFlag, unlike blit.
     */
    protected FrameBufferTexture copyToNewTexture(FrameBufferTexture old, int width, int height,
                                              int internalformat, int format, int type, int param) {
        FrameBufferTexture texture = new FrameBufferTexture(width, height, internalformat, format,
                type, param);
        copyProgram.bind();
        int loc = copyProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(loc, old.bind(0));
        blitWithFlag(copyProgram.program, texture, true);
        old.deleteTexture();
        return texture;
    }

    /**
     * Keywords are added in the order SHADING, BLOOM, SUNRAYS. Call this after loadSettings so the
     * variant matches the flags drawDisplay checks.
     */
    protected void updateDisplayKeywords() {
        List<String> keywords = new ArrayList<>();
        if (shadingEnabled) keywords.add("SHADING");
        if (bloomEnabled) keywords.add("BLOOM");
        if (sunraysEnabled) keywords.add("SUNRAYS");
        displayProgram.setKeywords(keywords);
    }

    /**
     * Per-frame render, skipped until the surface has a non-zero size. It emits particles for
     * moving touches, advances and draws the solver into dye, runs bloom and sunrays if enabled,
     * then draws the background and the dye onto the screen.
     */
    @Override
    public void onInit() {
        super.onInit();
        if (width > 0 && height > 0) {
            float dt = computeDeltaTime();
            int touchCount = 0;
            // Only touches with positive deltaX share the particle budget.
            for (Integer key : touches.keySet()) {
                if (touches.get(key).deltaX > 0.0f) touchCount++;
            }
            // Accumulate time while a touch is due less than 1 new particle, otherwise reset the accumulator
            boolean splat = true;
            if (touchCount > 0) {
                for (FluidEngine.TouchPoint touch : touches.values()) {
                    if (!splat)
                        break;

                    if (touch == null || touch.deltaX <= 0)
                        continue;
                    float dx = touch.posX - touch.prevX;
                    float dy = touch.posY - touch.prevY;
                    // Take a quantity setting of 30 and one touch. At dt 0.016, (int)0.48 is 0, so
                    // 0.016 is saved; the next frame gives 30 × 0.032 = 0.96, still 0. The third
                    // gives 30 × 0.048 = 1.44, so one particle is emitted and the accumulator
                    // resets. The division by touchCount comes after truncation, so 5 / 2 gives 2
                    // per touch.
                    int quantity =  ((int) (WallpaperSettings.getParticleQuantity(preferences) *
                            (dt + splatAccumulator))) / touchCount; // Divided into different touch events
                    if (quantity <= 0) {
                        // Once one touch truncates to zero, the remaining touches are skipped this
                        // frame and this frame's dt is carried over.
                        splat = false;
                        splatAccumulator += dt;
                    }
                    for (int j = 0; j < quantity; j++) {
                        float angle;
                        // A touch that has not moved since its previous position has no direction,
                        // so its particles get a random angle between 0 and twice
                        // HALF_TURN_RADIANS.
                        if (dx == 0 && dy == 0) {
                            angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                        } else {
                            angle = (float) Math.atan2(dy, dx);
                        }

                        DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");
                        generateRandomColor(splatColor);
                        // Positions are mapped from 0..1 to -1..1, so posX 0.25 becomes -0.5.
                        solver.emit(touch.posX * 2 - 1, touch.posY * 2 - 1, angle, splatColor, getPreferences());
                    }
                }
            }
            if (splat) {
                splatAccumulator = 0;
            }
            updateTimeUniform();
            solver.update(dt);

            setTextureUniform(baseUniforms, "inputImageTexture", particleTexture);
            ratio[0] = 1.0f;
            setFloatArrayUniform(baseUniforms, "ratio", ratio);

            solver.setTarget(dye);
            solver.draw();
            // mouseValues receives the dye size in pixels on each drawn frame.
            mouseValues[0] = dye.getWidth();
            mouseValues[1] = dye.getHeight();

            if(bloomEnabled)
                applyBloom(dye, bloomFramebuffer);
            if(sunraysEnabled) {
                // The mask pass writes into dyeBack, so whatever dyeBack held is replaced. The
                // rays end up in sunraysTarget, which the blur then refines in place, and
                // drawDisplay samples it on unit 3.
                applySunrays(dye, dyeBack, sunraysTarget);
                blurTexture(sunraysTarget, sunraysBlur, 1);
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            // Binding framebuffer 0 sends the background and display passes to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // Clear to black without a background buffer, otherwise draw the buffer
            if (fluidBuffer == null) {
                // splatColor was just used as scratch by generateRandomColor for each particle. It
                // has to be reset to black here before it is used as the fill color.
                splatColor[0] = splatColor[1] = splatColor[2] = 0;
                fillColor(null, splatColor);
            } else {
                // The compositor draws fluidBuffer over the full surface with no hook.
                GLES20.glViewport(0,0, width, height);
                compositor.setHook(null);
                setTextureUniform(compositeUniforms, "inputImageTexture", fluidBuffer);
                compositor.draw();
            }

            // Premultiplied-alpha blending lays the dye over the background: result = src + dst ×
            // (1 − srcAlpha).
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            drawDisplay(dye, null);
            GLES20.glDisable(GLES20.GL_BLEND);

            // Counts frames drawn since resetTime zeroed it.
            frameCounter[0]++;
        }
    }

    /**
     * Rebuilds surface-dependent state in dependency order. Old targets are freed, settings are
     * reloaded, and bloom and sunrays targets are created only for enabled features, before the
     * particle texture, dye pair, solver and compositor. loadSettings must run before
     * updateDisplayKeywords and the framebuffer creation, since both read the flags it sets.
     */
    @Override
    public void resetTime() {
        releaseSurfaceResources();
        frameCounter[0] = 0;

        renderBlurredBackground(width, height);

        GLES20.glViewport(0,0, width, height);

        loadSettings();
        updateDisplayKeywords();

        if(bloomEnabled) {
            this.createBloomFramebuffers();
        }
        if(sunraysEnabled) {
            this.createSunraysFramebuffers();
        }
        // Load texture
        int defaultParticle = WallpaperSettings.getDefaultParticleResourceId(getPreferences());
        if(defaultParticle == 0) {
            particleTexture = GlUtil.blendAsset("star.webp", "particle_texture_1.webp",
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR,
                    GLES20.GL_CLAMP_TO_EDGE, formats);
        } else {
            particleTexture = GlUtil.blendResource(defaultParticle, "particle_texture_1.webp",
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR,
                    GLES20.GL_CLAMP_TO_EDGE, formats);
            if (particleTexture == null) {// In case resource not exist
                particleTexture = GlUtil.blendAsset("star.webp", "particle_texture_1.webp",
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR,
                        GLES20.GL_CLAMP_TO_EDGE, formats);
            }
        }

        // Dye width is the stored resolution and height follows the surface aspect with integer
        // division; 512 on a 1080x1920 surface gives 512x910 and an aspectRatio of about 0.5626.
        int dyeResolution = (int) ParticleShaderPrefs.getDyeResolution(FluidWallpaperApplication.getAppContext());
        int [] dyeSize = {0, 0};
        dyeSize[0] = dyeResolution;
        dyeSize[1] = (dyeResolution * height) / width;
        float aspectRatio = (float)dyeSize[0] / dyeSize[1];
        dye = new FrameBufferTexture(dyeSize[0], dyeSize[1],
                formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        dyeBack = new FrameBufferTexture(dyeSize[0], dyeSize[1],
                formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        // The texture is put into baseUniforms before the solver is built from that map.
        setTextureUniform(baseUniforms, "inputImageTexture", particleTexture);
        solver = new ParticleSystem(baseUniforms, dye, aspectRatio, true);

        // The compositor gets its own Quad rather than drawContext, and draws fluidBuffer as the
        // background each frame.
        Quad quad = new Quad();
        ShaderProgram program = new ShaderProgram(false, 2);
        compositor = new RenderPass(program, quad, compositeUniforms, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controlItems = new ArrayList<>();
        super.addParticleControls(controlItems);
        controlItems.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality,
                ParticleShaderPrefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1,
                1, 4, true));
        controlItems.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading,
                ParticleShaderPrefs.isShadingEnabled(FluidWallpaperApplication.getAppContext()), true));
        super.addBloomControls(controlItems, true);
        super.addBackgroundControls(controlItems);
        return controlItems;
    }

    /**
     * Frees surface resources, the dither texture, each program, the shader objects and
     * drawContext. The programs and shaders it frees are created only in the constructor.
     */
    @Override
    public void releaseResources() {
        releaseSurfaceResources();
        if(ditherTexture != null) {
            ditherTexture.deleteTexture();
            ditherTexture = null;
        }
        if(bloomPrefilterProgram != null) {
            bloomPrefilterProgram.release();
            bloomPrefilterProgram = null;
        }
        bloomBlurProgram.release();

        bloomFinalProgram.release();

        sunraysMaskProgram.release();

        sunraysProgram.release();

        displayProgram.release();

        blurProgram.release();

        colorProgram.release();

        copyProgram.release();

        // Shader objects are deleted after the programs that use them are released;
        // baseVertexShader is deleted once even though eight programs shared it.
        GLES20.glDeleteShader(baseVertexShader);
        GLES20.glDeleteShader(bloomPrefilterShader);
        GLES20.glDeleteShader(bloomBlurShader);
        GLES20.glDeleteShader(bloomFinalShader);
        GLES20.glDeleteShader(sunraysMaskShader);
        GLES20.glDeleteShader(sunraysShader);
        GLES20.glDeleteShader(blurVertexShader);
        GLES20.glDeleteShader(blurShader);
        GLES20.glDeleteShader(colorShader);
        GLES20.glDeleteShader(copyShader);

        drawContext.release();
    }

    /**
     * Passes false for the viewport flag; copyToNewTexture is the only caller here that passes
     * true.
     */
    protected void blit(int program, FrameBufferTexture destination) {
        blitWithFlag(program, destination, false);
    }

    /**
     * Each pass draws drawContext, with the current surface width and height passed along.
     */
    protected void blitWithFlag(int program, FrameBufferTexture destination, boolean setViewport) {
        GlUtil.renderPass(destination, program,
                setViewport, width, height, drawContext);
    }

    /**
     * Hue is random in [0, 1) with full saturation and value, so every splat color is fully
     * saturated and bright.
     */
    protected void generateRandomColor(float[] output) {
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 1.0f, output);
    }

    /**
     * Returns {width, height} with the short side at resolution (at least 32) and the long side
     * scaled by the surface aspect. For 256 on 1080x1920 the long side is (int)(256 × 1.777…) =
     * 455, giving {256, 455}; a landscape 1920x1080 surface gives {455, 256}, and a square one
     * gives two equal sides.
     */
    protected int[] calcTextureSize(float resolution) {
        int min = 32;
        float res = (float)min > resolution ? (float)min : resolution;
        float aspectRatio = (float) width / (float) height;
        if (aspectRatio < 1.0f)
            aspectRatio = 1.0f / aspectRatio;
        int max = (int) (res * aspectRatio);
        int minVal = (int)res;
        return width > height ? new int[]{max, minVal} : new int[]{minVal, max};
    }

    @Override
    public int getParticleResourceId() {

        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }

    @Override
    public SharedPreferences getPreferences() {

        return ParticleShaderPrefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void onTouchDown(float xPos, float yPos, int i) {
        super.onTouchDown(xPos, yPos, i);
    }

    @Override
    public void onTouchMove(float xPos, float yPos, int i) {
        super.onTouchMove(xPos, yPos, i);
    }

    @Override
    protected boolean isSupported() {

        return true;
    }

    @Override
    protected boolean hasDefaultImage() {

        return true;
    }
}
