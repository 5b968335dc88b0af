/*
 * Layers a particle system over the dye field simulated by FluidBase, with every setting read from
 * the FluidParticle2Settings preferences. createSimulationTextures must run before stepSimulation
 * or drawFrame, because it builds the particle texture, particlesTarget, outputTarget, the
 * ParticleSystem and the compositor pass that those methods use; releaseTextures frees them again.
 * updateSplats turns pointer movement into particle emissions, each stepSimulation advances the
 * particles and draws them into particlesTarget, and drawFrame copies the dye into outputTarget,
 * blends the particles over it, adds bloom and sunrays, then composites the result over the
 * background. Control changes are written to preferences and raise the force-resize flag rather
 * than changing the live settings directly.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle2Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FluidSimulationEffect extends FluidBase {
    /**
     * Particle layer at dye resolution: ParticleSystem draws into it in stepSimulation and
     * blendPass reads it in drawFrame.
     */
    FrameBufferTexture particlesTarget;
    /**
     * Holds the copied dye with the particles blended on top; bloom, sunrays and the final
     * composite all read from it.
     */
    FrameBufferTexture outputTarget;
    /**
     * Uniform map of the compositor pass; blendPass rewrites its inputImageTexture entry on each
     * call.
     */
    Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> compositorTextures = new ConcurrentHashMap<>();
    ParticleSystem particleSystem;
    RenderPass compositor;
    GlTexture particleTexture;
    /**
     * Seconds of frame time not yet turned into particles; updateSplats adds dt to it when a
     * pointer earns zero particles and clears it after any frame where no pointer did.
     */
    float accumulatedTime = 0;
    /**
     * Reused one-element array for the "ratio" uniform, so stepSimulation allocates nothing per
     * step.
     */
    float[] ratioUniform = new float[1];

    /**
     * Handed to ParticleSystem at construction, so stepSimulation resets its texture and ratio
     * entries before every draw.
     */
    protected Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> splatUniforms = new ConcurrentHashMap<>();

    /**
     * With bilinear set, draws particlesTarget over targetFrameBuffer through the compositor using
     * standard alpha blending, and leaves blending enabled for the caller; otherwise it falls back
     * to the base drawFinal. drawFrame only calls it with true.
     */
    protected void blendPass(FrameBufferTexture particlesTarget, FrameBufferTexture targetFrameBuffer, boolean bilinear) {
        if(bilinear) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            setTextureUniform(compositorTextures, "inputImageTexture", particlesTarget);
            // The texture is registered as the compositor's input first, then particlesTarget is
            // unbound before the pass draws into the other target.
            particlesTarget.unbind();
            compositor.setHook(targetFrameBuffer);
            compositor.draw();
        }
        else{
            super.drawFinal(particlesTarget, targetFrameBuffer);
        }
    }

    /**
     * Routes each control title to its FluidParticle2Settings setter and hands unknown titles to
     * the base class. Resolution sliders show 1-based values but store 0-based ones, so a slider
     * value of 3 is stored as quality 2, matching the +1 in getControls.
     */
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if(item.getTitle().equals("dye_resolution")){
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem)item;
            int quality = slider.getValue() - 1;
            FluidParticle2Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), quality);
        }
        else if(item.getTitle().equals("sim_resolution")){
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem) item;
            int quality = slider.getValue() - 1;
            FluidParticle2Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), quality);
        }
        else if(item.getTitle().equals("density_dissipation")){
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), slider.getValue());
        }
        else if(item.getTitle().equals("VELOCITY_DISSIPATION")){
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), slider.getValue());
        }
        else if(item.getTitle().equals("pressure")){
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2Settings.setPressure(FluidWallpaperApplication.getAppContext(), slider.getValue());
        }
        else if(item.getTitle().equals("vorticity")){
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem) item;
            FluidParticle2Settings.setVorticity(FluidWallpaperApplication.getAppContext(), slider.getValue());
        }
        else if(item.getTitle().equals("splat_radius")){
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), slider.getValue());
        }
        else if(item.getTitle().equals("colorful")){
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem) item;
            FluidParticle2Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkbox.isChecked());
        }
        else if(item.getTitle().equals("shading")){
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem) item;
            FluidParticle2Settings.setShading(FluidWallpaperApplication.getAppContext(), checkbox.isChecked());
        }
        else{
            super.onControlChanged(item);
        }
        // Runs after every branch, including the ones handled by super, so each control change
        // flags a resize.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    /**
     * Applies at most one pending random splat per call, then, for each pointer whose moved flag
     * is set, clears the flag, applies its fluid splat and emits a share of the particles.
     */
    @Override
    protected void updateSplats(float dt) {
        if(pendingSplats.size() > 0) {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }
        // The count and the flag-clearing both happen under the pointers lock, so moved stays
        // consistent with the pointers that are processed in the second loop.
        synchronized (pointers) {
            int moved = 0;
            for (Integer id : pointers.keySet()) {
                PointerState pointer = pointers.get(id);
                if (pointer.moved) {
                    moved++;
                }
            }
            boolean bRender = true;
            if (moved > 0) {
                for (Integer id : pointers.keySet()) {
                    PointerState pointer = pointers.get(id);
                    if (pointer.moved) {
                        pointer.moved = false;
                        applyPointerSplat(pointer);
                        if (bRender) {
                            float quantity = WallpaperSettings.getParticleQuantity(preferences);// the fewer simulation fps, the more particles are needed
                            // Integer division splits the budget across moved pointers. For
                            // example, quantity 100, dt 0.016, nothing carried over and 2 moved
                            // pointers gives (int)1.6 = 1, then 1/2 = 0, so no particles are
                            // emitted and the time is carried over; on the next such frame
                            // (int)3.2 = 3, then 3/2 = 1 particle each.
                            int splatAmount = ((int) (quantity * (dt + accumulatedTime))) / moved;
                            if (splatAmount > 0) {
                                for (int i = 0; i < splatAmount; i++) {
                                    float angle;
                                    // Particles follow the pointer's movement direction; a pointer
                                    // with no delta gets a random angle in [0, 2 *
                                    // HALF_TURN_RADIANS).
                                    if (pointer.deltaX != 0 || pointer.deltaY != 0) {
                                        angle = (float) Math.atan2(pointer.deltaY, pointer.deltaX);
                                    } else {
                                        angle = (float) Math.random() * 2.0F * WallpaperSettings.HALF_TURN_RADIANS;
                                    }
                                    DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");
                                    // x*2-1 maps the pointer's 0..1 coordinates to the -1..1
                                    // range, so x = 0.25 becomes -0.5.
                                    particleSystem.emit(pointer.x * 2 - 1, pointer.y * 2 - 1, angle, pointer.color, getPreferences());
                                }
                            } else {
                                // too little time passed for a particle; carry it over to the next frame
                                bRender = false;
                                accumulatedTime += dt;
                            }
                        }
                    }
                }
            }
            // This also runs when no pointer moved, so time from idle frames is discarded rather
            // than accumulated.
            if (bRender) {
                accumulatedTime = 0;
            }
        }
    }

    /**
     * Frees the base resources and then each object this class owns, nulling each field so a
     * repeated call skips what is already gone.
     */
    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        if(particleTexture != null){
            particleTexture.deleteTexture();
            particleTexture = null;
        }

        if(particlesTarget != null) {
            particlesTarget.deleteTexture();
            particlesTarget = null;
        }
        if(outputTarget != null) {
            outputTarget.deleteTexture();
            outputTarget = null;
        }
        if(particleSystem != null) {
            particleSystem.release();
            particleSystem = null;
        }
        if(compositor != null) {
            compositor.destroy();
            compositor = null;
        }
    }

    /**
     * Builds the particle resources at dye resolution after the base textures exist. The particle
     * image comes from the configured resource and falls back to the star.webp asset when the id
     * is 0 or the resource fails to load.
     */
    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int resourceId = WallpaperSettings.getDefaultParticleResourceId(getPreferences());
        if(resourceId == 0) {
            particleTexture = GlUtil.loadAssetTexture("star.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        }
        else{
            particleTexture = GlUtil.loadResourceTexture(resourceId, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            if (particleTexture == null) {
                particleTexture = GlUtil.loadAssetTexture("star.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            }
        }
        int dyeWidth = dyeSize[0];
        int dyeHeight = dyeSize[1];
        // Both targets use the same dye-sized rgba16f format with linear filtering, so the copy
        // and the blend in drawFrame map texel for texel.
        particlesTarget = new FrameBufferTexture(dyeWidth, dyeHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        outputTarget = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);

        // The particle image is placed in splatUniforms before ParticleSystem receives the map.
        setTextureUniform(splatUniforms, "inputImageTexture", particleTexture);
        // The aspect ratio is width/height, so a 1080x1920 dye gives 0.5625.
        particleSystem = new ParticleSystem(splatUniforms, particlesTarget, (float)dyeWidth / (float)dyeHeight);
        com.cyvelor.fluidwallpaper.engine.ShaderProgram compositorProgram = new com.cyvelor.fluidwallpaper.engine.ShaderProgram(false, 2);
        Quad quad = new Quad();
        compositor = new RenderPass(compositorProgram, quad, compositorTextures, null);
    }

    /**
     * Builds the settings list: particle and mirror controls first, then the fluid sliders and
     * checkboxes, then bloom and background. Resolution sliders show stored values plus one,
     * giving 1–4 for dye and 1–8 for simulation.
     */
    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls(){
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();
        super.addParticleControls(controls);
        super.addMirrorControls(controls);
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle2Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle2Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle2Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle2Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle2Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle2Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle2Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle2Settings.isShading(FluidWallpaperApplication.getAppContext()), true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticle2Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));
        super.addBloomControls(controls, true);
        super.addBackgroundControls(controls);
        return controls;
    }

    /**
     * Every preference read in this class goes through this store, including bloom, sunrays and
     * the particle resource.
     */
    @Override
    public SharedPreferences getPreferences() {
        return FluidParticle2Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void drawFrame(FrameBufferTexture targetFrameBuffer) {
        updateTimeUniform();

        // Blending is off so the dye replaces last frame's contents of outputTarget
        // instead of mixing with them.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Copies dye.front into outputTarget with blending off, replacing last frame's result.
        copyProgram.bind();
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), dye.front.bind(0));
        drawQuad(outputTarget);

        // Particles are alpha-blended over the copied dye before bloom and sunrays read it.
        // Blending stays enabled afterwards.
        blendPass(particlesTarget, outputTarget, true);

        if (settings.bloomEnabled) {
            applyBloom(outputTarget, bloom);
        }
        if (settings.sunraysEnabled) {
            blurSunrays(outputTarget, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        // Drawing to the screen (a null target) or onto an opaque background uses
        // premultiplied-style blending; a transparent background on a framebuffer turns blending
        // off so the output replaces the target.
        if (targetFrameBuffer == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // The background is either a solid color or the background texture, and it is drawn before
        // the composite.
        if (backgroundTexture == null) {
            drawColor(targetFrameBuffer, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(targetFrameBuffer);
        }
        // This is the base drawFinal, which composites outputTarget, now holding dye, particles,
        // bloom and sunrays, over the background.
        drawFinal(outputTarget, targetFrameBuffer);
    }

    /**
     * Steps the base fluid first, then advances the particles and redraws them into
     * particlesTarget. The texture, the ratio of 1.0 and the target are set again before drawing
     * because splatUniforms is shared with ParticleSystem.
     */
    @Override
    protected void stepSimulation(float dt){
        super.stepSimulation(dt);
        particleSystem.update(dt);
        setTextureUniform(splatUniforms, "inputImageTexture", particleTexture);
        ratioUniform[0] = 1.0f;
        setFloatArrayUniform(splatUniforms, "ratio", ratioUniform);
        particleSystem.setTarget(particlesTarget);
        this.particleSystem.draw();
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidParticle2Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidParticle2Settings.getSimResolutionSize(context);
        settings.densityDissipation = FluidParticle2Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle2Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle2Settings.getPressure(context);
        settings.curlAmount = FluidParticle2Settings.getVorticity(context);
        // The stored radius runs 1–100, matching the slider, and is scaled to 0.01–1, so 25
        // becomes 0.25.
        settings.splatRadius = FluidParticle2Settings.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = FluidParticle2Settings.isShading(context);
        settings.colorfulEnabled = FluidParticle2Settings.isColorful(context);
        // The background color is always black here, whatever is stored elsewhere.
        settings.backgroundColor = new int[]{0,0,0};

        // Bloom and sunrays default to on, with an intensity and threshold of 0.5 and a sunrays
        // weight of 1.0, when nothing is stored.
        settings.bloomEnabled = WallpaperSettings.isBloom(getPreferences(), true);
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), true);
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
    }

    @Override
    public int getParticleResourceId() {
        // Falls back to particle_7 when no particle resource is stored.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }
}
