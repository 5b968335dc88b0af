/*
 * Renders a touch-driven particle effect with OpenGL ES 2.0. Moving touches emit randomly coloured
 * particles into an offscreen dye framebuffer. Optional bloom and sunrays passes derive extra
 * textures from that framebuffer, and a keyword-configured display shader composites everything
 * onto the default framebuffer. The constructor compiles the shaders, resetTime rebuilds every
 * size-dependent target and the particle system from current preferences, and onInit then runs one
 * emit, update, draw and composite cycle, so resetTime must have run on a sized surface first. The
 * flags read in loadSettings decide at once which framebuffers exist, which display keywords are
 * active and which display uniforms are set.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.Particle2Prefs;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.Regex;

/**
 * Builds on FluidEngine, which supplies the surface width and height, the touches map, the texture
 * formats, frameCounter and mouseValues used throughout.
 */
public class FluidEffect8 extends FluidEngine {
    Quad quad;
    /**
     * dyeTarget receives the particles and is what the display pass shows. previousTarget has the
     * same size and is reused each frame as the sunrays mask output. particleTarget is sized to
     * the particle texture.
     */
    FrameBufferTexture particleTarget, dyeTarget, previousTarget;
    /**
     * Same size as the dye targets; created in resetTime and freed with the other surface targets.
     */
    FrameBufferTexture scratchTarget;
    GlTexture particleTexture;
    /**
     * Created in resetTime and null before that and after releaseSurfaceResources, so onInit
     * depends on resetTime having run.
     */
    ParticleSystem splatter;
    protected float[] splatColor = new float[]{0f, 0f, 0f};

    /**
     * Simulated time carried over from frames whose emission count rounded down to zero, so that
     * low particle rates still emit once enough time accumulates.
     */
    float splatRemainder = 0.0f;
    /**
     * One-element array so the value can be passed to setFloatArrayUniform as the "ratio" uniform.
     */
    float[] ratioUniform = new float[1];
    /**
     * Shared with the ParticleSystem created in resetTime; onInit writes the particle texture and
     * ratio into this map before each particle draw.
     */
    protected Map<String, ShaderProgram.UniformValue> splatUniforms = new HashMap<>();
    protected Map<String, ShaderProgram.UniformValue> displayUniforms = new HashMap<>();
    RenderPass pipeline = null;

    GlTexture noiseTexture = GlUtil.loadAssetTexture("noise_fluid2.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_REPEAT);

    // post프로세스 자원들
    protected int colorShader;
    protected int  blurVertexShader, blurFragmentShader, baseVertexShader;
    protected String displaySource;
    protected int bloomPrefilterShader, bloomBlurShader, bloomFinalShader;
    protected int sunraysMaskShader, sunraysShader;
    protected int copyShader;
    protected int splatFragmentShader;

    /**
     * Holds the prefiltered source and then the final bloom image that drawDisplay samples on
     * texture unit 1; bloomChain holds the successively halved blur levels.
     */
    protected FrameBufferTexture bloomTarget = null;
    protected List<FrameBufferTexture> bloomChain = new ArrayList<>();
    protected FrameBufferTexture sunraysTarget = null;
    protected FrameBufferTexture sunraysBlurTarget = null;
    /**
     * Loaded with GL_REPEAT so that computeDitherScale can tile it across the whole output.
     */
    protected GlTexture ditherTexture = null;

    protected FluidBase.ShaderProgram blurProgram;
    protected FluidBase.ShaderProgram bloomPrefilterProgram;
    protected FluidBase.ShaderProgram bloomBlurProgram;
    protected FluidBase.ShaderProgram bloomFinalProgram;
    protected FluidBase.ShaderProgram sunraysMaskProgram;
    protected FluidBase.ShaderProgram sunraysProgram;
    protected FluidBase.ShaderProgram colorProgram;
    protected FluidBase.ShaderProgram copyProgram;
    /**
     * Chooses its compiled variant from the keywords set in updateKeywords; drawDisplay draws with
     * its currentProgram.
     */
    FluidBase.KeywordProgram displayProgram;
    protected FluidBase.ShaderProgram splatProgram;
    Map<String, Integer> uniformLocations;

    boolean shadingEnabled = false;
    boolean bloomEnabled = false;
    /**
     * Upper limit on the chain length; createBloomFramebuffers stops earlier once a level side
     * would fall below 2 pixels. bloomKnee is never read from preferences, so it stays 0.7.
     */
    int bloomIterations = 8;
    int bloomResolution = 256;
    float bloomIntensity = 0.8f;
    float bloomThreshold = 0.6f;
    float bloomKnee = 0.7f;

    /**
     * Needs a current GL context, because it compiles shaders and loads textures immediately.
     * Every program except the blur program shares baseVertexShader.
     */
    public FluidEffect8() {
        super();

        this.ditherTexture = GlUtil.loadAssetTexture("noise_fluid2.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        this.quad = new Quad();

        this.colorShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_color), null);
        this.blurVertexShader = FluidBase.compileShader(GLES20.GL_VERTEX_SHADER, loadShaderSource(R.raw.vsh_fluid_blur), null);
        this.blurFragmentShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_blur), null);
        this.baseVertexShader = FluidBase.compileShader(GLES20.GL_VERTEX_SHADER, loadShaderSource(R.raw.vsh_fluid_base), null);
        // Kept as text instead of being compiled, because KeywordProgram builds its variants from
        // the source together with the keyword list.
        this.displaySource = loadShaderSource(R.raw.fsh_fluid_display);

        this.bloomPrefilterShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_prefilter), null);
        this.bloomBlurShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_blur), null);
        this.bloomFinalShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_final), null);
        this.sunraysMaskShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_sunrays_mask), null);
        this.sunraysShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_sunrays), null);
        this.copyShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_copy), null);

        this.copyProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.copyShader);
        this.colorProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.colorShader);
        this.bloomPrefilterProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.bloomPrefilterShader);
        this.bloomBlurProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.bloomBlurShader);
        this.bloomFinalProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.bloomFinalShader);
        this.sunraysMaskProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.sunraysMaskShader);
        this.sunraysProgram = new FluidBase.ShaderProgram(this.baseVertexShader, this.sunraysShader);
        this.blurProgram = new FluidBase.ShaderProgram(this.blurVertexShader, this.blurFragmentShader);
        this.displayProgram = new FluidBase.KeywordProgram(this.baseVertexShader, this.displaySource);

        splatFragmentShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_3), null);
        splatProgram = new FluidBase.ShaderProgram(baseVertexShader, splatFragmentShader);
        // Looked up once here, since splatProgram is only linked in this constructor.
        uniformLocations = GlUtil.getUniformLocations(splatProgram.program);
    }

    /**
     * Frees every object tied to the surface size. Each field is set to null after deletion, so a
     * second call skips it. bloomChain is cleared instead of nulled, so createBloomFramebuffers
     * can append to it afterwards. Called first by both resetTime and releaseResources.
     */
    private void releaseSurfaceResources() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        if (scratchTarget != null) {
            scratchTarget.deleteTexture();
            scratchTarget = null;
        }
        if (fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        if (particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }
        if (particleTarget != null) {
            particleTarget.deleteTexture();
            particleTarget = null;
        }
        if (dyeTarget != null) {
            dyeTarget.deleteTexture();
            dyeTarget = null;
        }
        if (previousTarget != null) {
            previousTarget.deleteTexture();
            previousTarget = null;
        }
        if (splatter != null) {
            splatter.release();
            splatter = null;
        }
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (bloomTarget != null) {
            bloomTarget.deleteTexture();
            bloomTarget = null;
        }
        if (bloomChain != null) {
            // 각 멤버 텍스처를 순회하며 deleteTexture() 호출
            for (FrameBufferTexture texture : bloomChain) {
                texture.deleteTexture();
            }
            // 리스트 비우기
            bloomChain.clear();
        }
        if (sunraysTarget != null) {
            sunraysTarget.deleteTexture();
            sunraysTarget = null;
        }
        if (sunraysBlurTarget != null) {
            sunraysBlurTarget.deleteTexture();
            sunraysBlurTarget = null;
        }
    }

    /**
     * Shading comes from Particle2Prefs through the app context, while bloom and sunrays come from
     * getPreferences(), defaulting to bloom on, intensity 0.5, threshold 1.0 and sunrays on. It
     * must run before updateKeywords and the framebuffer creation in resetTime, because both test
     * these flags.
     */
    private void loadSettings() {
        this.shadingEnabled = Particle2Prefs.isShading(FluidWallpaperApplication.getAppContext());
        this.bloomEnabled = WallpaperSettings.isBloom(getPreferences(), true);
        this.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        this.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 1.0f);
        this.sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), true);
        this.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences());
    }

    /**
     * Dispatches on the control title, and each cast relies on the control type getControls
     * creates for that title. The quality slider runs 1 to 4 and is stored as index 0 to 3; for
     * example, a value of 3 is saved as 2.
     */
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if (item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem islider = (ShaderControlsAdapter.IntSliderItem) item;
            Particle2Prefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), islider.getValue() - 1);
        } else if (item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem slider = (ShaderControlsAdapter.CheckboxItem) item;
            Particle2Prefs.setShading(FluidWallpaperApplication.getAppContext(), slider.isChecked());
        } else if (item.getTitle().equals("light_effect")) {
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem) item;
            Particle2Prefs.setLightEffect(FluidWallpaperApplication.getAppContext(), slider.getValue());
        } else {
            super.onControlChanged(item);
        }
        // The force-resize flag is set for every key, including those passed on to super.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }
    
    /**
     * Runs one cycle: emit particles for moving touches, advance and draw the particle system into
     * dyeTarget, run the enabled post effects, then composite to the screen and advance
     * frameCounter[0]. When the surface has no size it returns right after super.onInit.
     */
    @Override
    public void onInit() {
        super.onInit();
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        boolean hasMoving;
        // Computed once so that the emission count and splatter.update use the same time step.
        float simDeltaTime = computeDeltaTime();
        int movingCount = 0;
        // Counts touches whose deltaX is positive; the particle budget for this cycle is divided
        // evenly among them.
        for (Integer id : touches.keySet()) {
            FluidEngine.TouchPoint point = touches.get(id);
            if (point.deltaX > 0) {
                movingCount++;
            }
        }
        if (movingCount > 0) {
            hasMoving = true;
            for (FluidEngine.TouchPoint touch : touches.values()) {
                // Once one touch has deferred its emission, the remaining touches are skipped for
                // this cycle.
                if (!hasMoving) {
                    break;
                }
                if (touch != null && touch.deltaX > 0) {
                    float dx = touch.posX - touch.prevX;
                    float dy = touch.posY - touch.prevY;
                    float particleQuantity = WallpaperSettings.getParticleQuantity(this.preferences);
                    // The cast happens before the integer division. Example: quantity 100, dt
                    // 0.016 and remainder 0 give (int)1.6 = 1, and with two moving touches 1 / 2 =
                    // 0, so emission is deferred. On the next cycle the remainder is 0.016, giving
                    // (int)(100 × 0.032) = 3, and 3 / 2 = 1 particle per touch.
                    int emitCount = ((int) (particleQuantity * (simDeltaTime + this.splatRemainder))) / movingCount;
                    if (emitCount > 0) {
                        for (int emitIndex = 0; emitIndex < emitCount; emitIndex++) {
                            float angle;
                            // With no movement, atan2 would always yield 0, so a random direction
                            // over a full turn is used instead.
                            if (dx == 0.0f && dy == 0.0f) {
                                angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                            } else {
                                angle = (float) Math.atan2(dy, dx);
                            }
                            DebugLog.logMessage("angle=" + (angle / WallpaperSettings.HALF_TURN_RADIANS) + "PI");
                            // Each particle gets a new fully saturated random hue, overwriting
                            // splatColor.
                            randomizeColor(this.splatColor);
                            // Positions are mapped by 2p − 1, so 0.75 becomes 0.5 and 0 becomes
                            // −1.
                            this.splatter.emit((touch.posX * 2.0f) - 1.0f, (touch.posY * 2.0f) - 1.0f, angle, this.splatColor, getPreferences());
                        }
                    } else {
                        // Clearing hasMoving keeps the accumulated remainder from being reset
                        // below.
                        this.splatRemainder += simDeltaTime;
                        hasMoving = false;
                    }
                }
            }
        } else {
            // With no moving touch the flag stays true, so leftover time is dropped and does not
            // carry into the next gesture.
            hasMoving = true;
        }
        // The reset happens only when no touch deferred its emission.
        if (hasMoving) {
            this.splatRemainder = 0.0f;
        }
        updateTimeUniform();
        this.splatter.update(simDeltaTime);
        // The particle texture and a ratio of 1.0 are written into the shared uniform map every
        // cycle, right before the particles are drawn.
        setTextureUniform(this.splatUniforms, "inputImageTexture", this.particleTexture);
        this.ratioUniform[0] = 1.0f;
        setFloatArrayUniform(this.splatUniforms, "ratio", this.ratioUniform);
        this.splatter.setTarget(this.dyeTarget);
        this.splatter.draw();
        // Records the dye target size in mouseValues after the particle draw.
        this.mouseValues[0] = this.dyeTarget.getWidth();
        this.mouseValues[1] = this.dyeTarget.getHeight();
        // bloomTarget and the chain exist only if bloomEnabled was true at the last resetTime;
        // loadSettings and the framebuffer creation there keep the flag and the targets in step.
        if (bloomEnabled) {
            applyBloom(this.dyeTarget, this.bloomTarget);
        }
        if (sunraysEnabled) {
            // previousTarget receives the mask, and sunraysBlurTarget serves as the blur's
            // temporary target, which leaves the blurred rays in sunraysTarget for drawDisplay.
            applySunrays(this.dyeTarget, this.previousTarget, this.sunraysTarget);
            blur(this.sunraysTarget, this.sunraysBlurTarget, 1);
        }
        
        // Binding framebuffer 0 selects the default window framebuffer.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // splatColor is reused as black for the opaque fill before dyeTarget is displayed on top.
        this.splatColor[0] = 0.0f;
        this.splatColor[1] = 0.0f;
        this.splatColor[2] = 0.0f;
        fillTarget(null, this.splatColor);
        
        // A null target makes drawDisplay size its texel and dither values from the full surface.
        drawDisplay(this.dyeTarget, null);
        this.frameCounter[0]++;
    }

    /**
     * Rebuilds all surface-sized state in a fixed order. It first frees the old objects, then
     * loads settings before updateKeywords and before the bloom and sunrays targets, because all
     * of these read the same flags. Last, it creates the particle texture, the dye-sized targets,
     * the particle system and the render pass.
     */
    @Override
    public void resetTime() {
        releaseSurfaceResources();
        this.frameCounter[0] = 0;
        renderBlurredBackground(this.width, this.height);
        GLES20.glViewport(0, 0, this.width, this.height);

        loadSettings();
        updateKeywords();
        if (this.bloomEnabled) {
            createBloomFramebuffers();
        }
        if (this.sunraysEnabled) {
            createSunraysFramebuffers();
        }

        int resolution = (int) Particle2Prefs.getDyeResolution(FluidWallpaperApplication.getAppContext());
        // Keeps the dye target at the screen's aspect ratio. Example: resolution 512 on a 1080 ×
        // 2340 surface gives 2340 × 512 / 1080 = 1109 after integer division.
        int h = (this.height * resolution) / this.width;
        int particleResourceId = WallpaperSettings.getDefaultParticleResourceId(getPreferences());
        // A resource id of 0 selects the bundled asset pair; the same asset pair is also used when
        // blending the chosen resource returns null.
        if (particleResourceId == 0) {
            this.particleTexture = GlUtil.blendAsset("star.webp", "particle_texture_1.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, this.formats);
        } else {
            this.particleTexture = GlUtil.blendResource(particleResourceId, "particle_texture_1.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, this.formats);
            if (this.particleTexture == null) {
                this.particleTexture = GlUtil.blendAsset("star.webp", "particle_texture_1.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, this.formats);
            }
        }
        // Sized from the particle texture rather than the dye resolution.
        this.particleTarget = new FrameBufferTexture(this.particleTexture.getWidth(), this.particleTexture.getHeight(), this.formats.rgba16f.internalFormat, this.formats.rgba16f.format, this.formats.type, GLES20.GL_LINEAR);

        this.dyeTarget = new FrameBufferTexture(resolution, h, this.formats.rgba16f.internalFormat, this.formats.rgba16f.format, this.formats.type, GLES20.GL_LINEAR);
        this.previousTarget = new FrameBufferTexture(resolution, h, this.formats.rgba16f.internalFormat, this.formats.rgba16f.format, this.formats.type, GLES20.GL_LINEAR);

        setTextureUniform(this.splatUniforms, "inputImageTexture", this.particleTexture);
        // The aspect ratio passed is width over height of the dye target, for example 512 / 1109 ≈
        // 0.462.
        this.splatter = new ParticleSystem(this.splatUniforms, this.dyeTarget, (float) resolution / h, false);
        
        this.scratchTarget = new FrameBufferTexture(resolution, h, this.formats.rgba16f.internalFormat, this.formats.rgba16f.format, this.formats.type, GLES20.GL_LINEAR);
        Quad quad = new Quad();
        // The pass built here is destroyed again by releaseSurfaceResources.
        ShaderProgram shader = new ShaderProgram(false, 2);
        this.pipeline = new RenderPass(shader, quad, this.displayUniforms, null);
    }

    /**
     * The quality slider shows the stored index plus one over the range 1 to 4, which matches the
     * minus one in onControlChanged. The titles here must match those tested in onControlChanged.
     */
    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        super.addParticleControls(items);
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, Particle2Prefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, Particle2Prefs.isShading(FluidWallpaperApplication.getAppContext()), true));
        super.addBloomControls(items, true);
        super.addBackgroundControls(items);
        return items;
    }

    /**
     * After the surface objects, it frees the textures, programs and shaders created in the
     * constructor, releasing the programs before deleting their shaders.
     */
    @Override
    public void releaseResources() {
        releaseSurfaceResources();

        if (ditherTexture != null) {
            ditherTexture.deleteTexture();
            ditherTexture = null;
        }
        if (noiseTexture != null) {
            noiseTexture.deleteTexture();
            noiseTexture = null;
        }
        if (bloomPrefilterProgram != null) {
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

        GLES20.glDeleteShader(baseVertexShader);
        GLES20.glDeleteShader(bloomPrefilterShader);
        GLES20.glDeleteShader(bloomBlurShader);
        GLES20.glDeleteShader(bloomFinalShader);
        GLES20.glDeleteShader(sunraysMaskShader);
        GLES20.glDeleteShader(sunraysShader);
        GLES20.glDeleteShader(blurVertexShader);
        GLES20.glDeleteShader(blurFragmentShader);
        GLES20.glDeleteShader(colorShader);
        GLES20.glDeleteShader(copyShader);

        quad.release();

        if (splatProgram != null) {
            splatProgram.release();
            splatProgram = null;
        }
        GLES20.glDeleteShader(splatFragmentShader);
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected boolean hasDefaultImage() {
        return true;
    }

    /**
     * Runs three stages: a threshold prefilter into destination, a down pass through the chain,
     * and an additive up pass, followed by a final pass back into destination. It returns without
     * drawing when the chain has fewer than two levels.
     */
    protected void applyBloom(FrameBufferTexture source, FrameBufferTexture destination) {
        float knee;
        if (this.bloomChain.size() < 2) {
            return;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        this.bloomPrefilterProgram.bind();
        // The small offset keeps 0.25 / knee finite when the threshold is 0. With threshold 1.0
        // and knee factor 0.7, knee is 0.7001 and the curve is (0.2999, 1.4002, about 0.357).
        knee = (this.bloomThreshold * this.bloomKnee) + 1.0E-4f;
        GLES20.glUniform3f(this.bloomPrefilterProgram.uniforms.get("curve").intValue(), this.bloomThreshold - knee, knee * 2.0f, 0.25f / knee);
        GLES20.glUniform1f(this.bloomPrefilterProgram.uniforms.get("threshold").intValue(), this.bloomThreshold);
        GLES20.glUniform1i(this.bloomPrefilterProgram.uniforms.get("uTexture").intValue(), source.bind(0));
        drawToTarget(this.bloomPrefilterProgram.program, destination);
        this.bloomBlurProgram.bind();
        FrameBufferTexture last = destination;
        // Each level is drawn from the previous, larger one: destination to chain[0], chain[0] to
        // chain[1], and so on, using the source's texel size. After the loop, last holds the
        // smallest level.
        for (int i = 0; i < this.bloomChain.size(); i++) {
            FrameBufferTexture dest = this.bloomChain.get(i);
            GLES20.glUniform2f(this.bloomBlurProgram.uniforms.get("texelSize").intValue(), last.getTexelWidth(), last.getTexelHeight());
            GLES20.glUniform1i(this.bloomBlurProgram.uniforms.get("uTexture").intValue(), last.bind(0));
            drawToTarget(this.bloomBlurProgram.program, dest);
            last = dest;
        }
        // Additive blending: each smaller level is added onto the larger level's downsampled
        // content rather than replacing it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Starts at the second-smallest level because last already holds the smallest. With 7
        // levels it draws into levels 5 down to 0.
        for (int level = this.bloomChain.size() - 2; level >= 0; level--) {
            FrameBufferTexture dest2 = this.bloomChain.get(level);
            GLES20.glUniform2f(this.bloomBlurProgram.uniforms.get("texelSize").intValue(), last.getTexelWidth(), last.getTexelHeight());
            GLES20.glUniform1i(this.bloomBlurProgram.uniforms.get("uTexture").intValue(), last.bind(0));
            drawToTarget(this.bloomBlurProgram.program, dest2);
            last = dest2;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        // Reads the accumulated chain[0], scales it by bloomIntensity and overwrites destination
        // with blending disabled.
        this.bloomFinalProgram.bind();
        GLES20.glUniform2f(this.bloomFinalProgram.uniforms.get("texelSize").intValue(), last.getTexelWidth(), last.getTexelHeight());
        GLES20.glUniform1i(this.bloomFinalProgram.uniforms.get("uTexture").intValue(), last.bind(0));
        GLES20.glUniform1f(this.bloomFinalProgram.uniforms.get("intensity").intValue(), this.bloomIntensity);
        drawToTarget(this.bloomFinalProgram.program, destination);
    }

    /**
     * Two full-screen draws with blending off: the mask shader writes source into mask, then the
     * rays shader reads mask and writes into destination using sunraysWeight.
     */
    protected void applySunrays(FrameBufferTexture source, FrameBufferTexture mask, FrameBufferTexture destination) {
        GLES20.glDisable(GLES20.GL_BLEND);
        this.sunraysMaskProgram.bind();
        GLES20.glUniform1i(this.sunraysMaskProgram.uniforms.get("uTexture").intValue(), source.bind(0));
        drawToTarget(this.sunraysMaskProgram.program, mask);
        this.sunraysProgram.bind();
        GLES20.glUniform1f(this.sunraysProgram.uniforms.get("weight").intValue(), this.sunraysWeight);
        GLES20.glUniform1i(this.sunraysProgram.uniforms.get("uTexture").intValue(), mask.bind(0));
        drawToTarget(this.sunraysProgram.program, destination);
    }

    /**
     * A separable blur. Each iteration blurs horizontally into temp, then vertically back into
     * target, so the result always ends in target. Both texel sizes come from target, so temp must
     * have the same size. Zero iterations draw nothing.
     */
    protected void blur(FrameBufferTexture target, FrameBufferTexture temp, int iterations) {
        this.blurProgram.bind();
        for (int pass = 0; pass < iterations; pass++) {
            GLES20.glUniform2f(this.blurProgram.uniforms.get("texelSize").intValue(), target.getTexelWidth(), 0.0f);
            GLES20.glUniform1i(this.blurProgram.uniforms.get("uTexture").intValue(), target.bind(0));
            drawToTarget(this.blurProgram.program, temp);
            GLES20.glUniform2f(this.blurProgram.uniforms.get("texelSize").intValue(), 0.0f, target.getTexelHeight());
            GLES20.glUniform1i(this.blurProgram.uniforms.get("uTexture").intValue(), temp.bind(0));
            drawToTarget(this.blurProgram.program, target);
        }
    }

    /**
     * Writes transparent black (alpha 0), while fillTarget writes the given colour with alpha 1.
     */
    protected void clearTarget(FrameBufferTexture target) {
        this.colorProgram.bind();
        GLES20.glUniform4f(this.colorProgram.uniforms.get("color").intValue(), 0.0f, 0.0f, 0.0f, 0.0f);
        drawToTarget(this.colorProgram.program, target);
    }

    protected void fillTarget(FrameBufferTexture target, float[] color) {
        this.colorProgram.bind();
        GLES20.glUniform4f(this.colorProgram.uniforms.get("color").intValue(), color[0], color[1], color[2], 1.0f);
        drawToTarget(this.colorProgram.program, target);
    }

    /**
     * Texel size is taken from the output size. The source uses unit 0, bloom unit 1, dither unit
     * 2 and sunrays unit 3. Only the uniforms of the enabled features are set, matching the
     * keywords chosen in updateKeywords.
     */
    protected void drawDisplay(FrameBufferTexture source, FrameBufferTexture target) {
        int w = target == null ? this.width : target.getWidth();
        int h = target == null ? this.height : target.getHeight();

        this.displayProgram.bind();
        GLES20.glUniform1i(this.displayProgram.uniforms.get("uTexture").intValue(), source.bind(0));
        if (this.shadingEnabled) {
            GLES20.glUniform2f(this.displayProgram.uniforms.get("texelSize").intValue(), 1.0f / w, 1.0f / h);
        }
        if (this.bloomEnabled) {
            GLES20.glUniform1i(this.displayProgram.uniforms.get("uBloom").intValue(), this.bloomTarget.bind(1));
            GLES20.glUniform1i(this.displayProgram.uniforms.get("uDithering").intValue(), this.ditherTexture.bind(2));
            float[] scale = computeDitherScale(this.ditherTexture, w, h);
            GLES20.glUniform2f(this.displayProgram.uniforms.get("ditherScale").intValue(), scale[0], scale[1]);
        }
        if (this.sunraysEnabled) {
            GLES20.glUniform1i(this.displayProgram.uniforms.get("uSunrays").intValue(), this.sunraysTarget.bind(3));
        }
        drawToTarget(this.displayProgram.currentProgram, target);
    }
    
    /**
     * Gives the number of texture repeats across the output. Example: a 1080 × 2340 output with a
     * 256 × 256 texture gives 4.21875 × 9.140625.
     */
    protected float[] computeDitherScale(GlTexture tex, float width, float height) {
        return new float[]{width / tex.getWidth(), height / tex.getHeight()};
    }
    
    protected void drawToTarget(int program, FrameBufferTexture texture) {
        drawWithProgram(program, texture, false);
    }

    /**
     * Every pass gets the full surface width and height and the shared quad from this object.
     */
    protected void drawWithProgram(int program, FrameBufferTexture texture, boolean clear) {
        GlUtil.renderPass(texture, program, clear, this.width, this.height, this.quad);
    }

    /**
     * Example on a 1080 × 2340 surface: the base size is 256 × 554. The levels are 128 × 277, 64 ×
     * 138, 32 × 69, 16 × 34, 8 × 17, 4 × 8 and 2 × 4, and at the eighth the width 1 ends the loop,
     * giving 7 levels. Linear filtering is used only when formats.ready is true.
     */
    protected void createBloomFramebuffers() {
        int[] dims = computeSimulationSize(this.bloomResolution);
        int type = this.formats.type;
        GlUtil.Size sourceFormat = this.formats.rgba16f;
        int filter = this.formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        // When called from resetTime after releaseSurfaceResources, bloomTarget is null and the
        // chain is empty, so the resize branches only run on other calls. They keep existing
        // content by copying it into the new size.
        if (this.bloomTarget != null) {
            this.bloomTarget = resizeTarget(this.bloomTarget, dims[0], dims[1], sourceFormat.internalFormat, sourceFormat.format, type, filter);
        } else {
            this.bloomTarget = new FrameBufferTexture(dims[0], dims[1], sourceFormat.internalFormat, sourceFormat.format, type, filter);
        }
        for (int i = 0; i < this.bloomIterations; i++) {
            int bloomWidth = dims[0] >> (i + 1);
            int bloomHeight = dims[1] >> (i + 1);
            if (bloomWidth < 2) {
                break;
            } else if (bloomHeight < 2) {
                break;
            } else {
                // An existing level is replaced at the same index, so the chain stays ordered from
                // largest to smallest.
                if (this.bloomChain.size() > i) {
                    FrameBufferTexture source = this.bloomChain.get(i);
                    FrameBufferTexture resized = resizeTarget(source, bloomWidth, bloomHeight, sourceFormat.internalFormat, sourceFormat.format, type, filter);
                    this.bloomChain.remove(i);
                    this.bloomChain.add(i, resized);
                } else {
                    this.bloomChain.add(new FrameBufferTexture(bloomWidth, bloomHeight, sourceFormat.internalFormat, sourceFormat.format, type, filter));
                }
            }
        }
    }

    /**
     * sunraysEnabled and sunraysWeight are overwritten by loadSettings; sunraysResolution is only
     * used by createSunraysFramebuffers.
     */
    int sunraysResolution = 196;
    float sunraysWeight = 1.0f;
    boolean sunraysEnabled = false;
    /**
     * Uses single-channel r16f targets, which are deleted and recreated rather than resized, so
     * earlier content is discarded. Both targets share one size, so either can serve as the
     * other's blur temporary.
     */
    protected void createSunraysFramebuffers() {
        int[] dims = computeSimulationSize((float) this.sunraysResolution);
        int type = this.formats.type;
        GlUtil.Size sourceFormat = this.formats.r16f;
        int filter = this.formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        if (this.sunraysTarget != null) {
            this.sunraysTarget.deleteTexture();
        }
        this.sunraysTarget = new FrameBufferTexture(dims[0], dims[1], sourceFormat.internalFormat, sourceFormat.format, type, filter);
        if (this.sunraysBlurTarget != null) {
            this.sunraysBlurTarget.deleteTexture();
        }
        this.sunraysBlurTarget = new FrameBufferTexture(dims[0], dims[1], sourceFormat.internalFormat, sourceFormat.format, type, filter);
    }

    /**
     * Reads a raw resource, passes it through GlUtil.decryptStream into memory, then copies it
     * line by line, appending a newline after each kept line. Include lines are expanded
     * recursively by resource name within the "raw" type. Any exception prints the stack trace and
     * returns an empty string, which is then handed to the shader compiler.
     */
    protected String loadShaderSource(int index) {
        InputStream tempshader;
        try {
            InputStream fis = FluidWallpaperApplication.getAppContext().getResources().openRawResource(index);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GlUtil.decryptStream(fis, baos, "ADFLKSJDFI8242DD");
            byte[] decryptedBytes = baos.toByteArray();
            tempshader = new ByteArrayInputStream(decryptedBytes);
            baos.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(tempshader));
            StringBuilder lstr = new StringBuilder();
            String tempLine = reader.readLine();
            while (tempLine != null) {
                // Include lines are never copied to the output; when the pattern matches, capture
                // group 1 names the resource to inline.
                if (tempLine.startsWith("#include")) {
                    Regex includePattern = FluidBase.INCLUDE_PATTERN;
                    // lines that do not match the include pattern are skipped
                    if (!(includePattern.matchEntire(tempLine) == null || 
                        includePattern.matchEntire(tempLine).getGroupValues() == null || 
                        includePattern.matchEntire(tempLine).getGroupValues().size() <= 1)) {
                        String includeName = includePattern.matchEntire(tempLine).getGroupValues().get(1);
                        // getIdentifier returns 0 for an unknown name. The nested call then fails
                        // inside its own try and contributes an empty string, while the outer file
                        // keeps going.
                        lstr.append(loadShaderSource(FluidWallpaperApplication.getAppContext().getResources().getIdentifier(includeName, "raw", FluidWallpaperApplication.getAppContext().getPackageName())));
                    }
                } else {
                    lstr.append(tempLine);
                    lstr.append("\n");
                }
                tempLine = reader.readLine();
            }
            reader.close();
            tempshader.close();
            return lstr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Copies the content with clear set to true into a new target, then deletes source, so callers
     * must replace every reference to source with the returned target.
     */
    protected FrameBufferTexture resizeTarget(FrameBufferTexture source, int width, int height, int internalFormat, int format, int type, int filter) {
        FrameBufferTexture destination = new FrameBufferTexture(width, height, internalFormat, format, type, filter);
        this.copyProgram.bind();
        GLES20.glUniform1i(this.copyProgram.uniforms.get("uTexture").intValue(), source.bind(0));
        drawWithProgram(this.copyProgram.program, destination, true);
        source.deleteTexture();
        return destination;
    }

    /**
     * Must run after loadSettings; the keywords decide which display variant drawDisplay uses and
     * which of its uniforms exist.
     */
    protected void updateKeywords() {
        List<String> displayKeywords = new ArrayList<>();
        if (this.shadingEnabled) {
            displayKeywords.add("SHADING");
        }
        if (this.bloomEnabled) {
            displayKeywords.add("BLOOM");
        }
        if (this.sunraysEnabled) {
            displayKeywords.add("SUNRAYS");
        }
        this.displayProgram.setKeywords(displayKeywords);
    }

    /**
     * Hue is random in [0, 1), with saturation and value fixed at 1.
     */
    protected void randomizeColor(float[] color) {
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 1.0f, color);
    }

    /**
     * The shorter screen side gets the resolution (at least 32), and the longer side gets
     * resolution × aspect, truncated. Example: 1080 × 2340 with 256 gives {256, 554}; a landscape
     * 2340 × 1080 surface gives {554, 256}.
     */
    protected int[] computeSimulationSize(float resolution) {
        if (resolution < 32.0f) {
            resolution = 32.0f;
        }
        int width = this.width;
        int height = this.height;
        float aspectRatio = (float) width / height;
        if (aspectRatio < 1.0f) {
            aspectRatio = 1.0f / aspectRatio;
        }
        int w = (int) resolution;
        int h = (int) (resolution * aspectRatio);
        if (width > height) {
            return new int[]{h, w};
        }
        return new int[]{w, h};
    }

    @Override
    public int getParticleResourceId() {
        // Passes R.drawable.particle_7 as the default to WallpaperSettings.getParticleResourceId.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Every read and write done through getPreferences in this class uses the Particle2Prefs
        // store.
        return Particle2Prefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    /**
     * Delegates unchanged to FluidEngine, which keeps the touches map that onInit reads.
     */
    @Override
    public void onTouchDown(float x, float y, int pointerId) {
        super.onTouchDown(x, y, pointerId);
    }

    @Override
    public void onTouchMove(float x, float y, int pointerId) {
        super.onTouchMove(x, y, pointerId);
    }
}
