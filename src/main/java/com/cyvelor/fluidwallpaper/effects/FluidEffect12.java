/*
 * Draws a particle layer on top of the parent fluid simulation. Each simulation step runs the
 * parent step, advances the ParticleSystem, and draws its sprites into particleTarget. Each frame
 * copies the dye into densityTarget, alpha-blends the particles over it, and applies bloom and
 * sunrays to that result. It then lays down the background and hands densityTarget to drawFinal.
 * Moving pointers emit particles through updateSplats, and settings are read from and written to
 * this effect's own preference store. createSimulationTextures builds solver, renderer and both
 * targets, so it must run before stepSimulation or drawFrame; releaseTextures frees and nulls
 * them.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle2SCSettings;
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

public class FluidEffect12 extends ColorFluidEffect {
    /**
     * Uniforms read by renderer, which is built over this map in createSimulationTextures;
     * compositeLayer writes its source texture here.
     */
    Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> uniformMap = new ConcurrentHashMap<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue>();
    // Frame time carried over while too few particles were due to emit any
    float splatCarry = 0;

    /**
     * With blend on, alpha blending is left enabled after the call, and drawFrame resets the blend
     * state itself before drawing the background.
     */
    protected void compositeLayer(FrameBufferTexture srcTexture, FrameBufferTexture dst, boolean blend) {
        if (blend) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The source goes into renderer's map, not shaderUniforms, so it does not disturb the
            // star sprite bound for the particle system.
            setTextureUniform(uniformMap, "inputImageTexture", srcTexture);
            srcTexture.unbind();
            renderer.setHook(dst);
            renderer.draw();
        } else {
            // Without blending, the layer goes through the parent's final pass instead of the
            // renderer.
            super.drawFinal(srcTexture, dst);
        }
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Titles are compared exactly and case-sensitively, so each must match the key used in
        // getControls, including the upper-case "VELOCITY_DISSIPATION".
        if (item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
            int resolution = sliderItem.getValue();
            // getControls shows the stored index plus one, so subtracting one restores it: slider
            // values 1 to 4 store 0 to 3.
            resolution -= 1;
            FluidParticle2SCSettings.setDyeResolution(FluidWallpaperApplication.getAppContext(), resolution);
        } else if (item.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
            int resolution = sliderItem.getValue();
            // Same offset as dye_resolution; the 1 to 8 slider stores 0 to 7.
            resolution -= 1;
            FluidParticle2SCSettings.setSimResolution(FluidWallpaperApplication.getAppContext(), resolution);
        } else if (item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2SCSettings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2SCSettings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else if (item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2SCSettings.setPressure(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else if (item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
            FluidParticle2SCSettings.setVorticity(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else if (item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidParticle2SCSettings.setSplatRadius(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        } else if (item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidParticle2SCSettings.setColorful(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
        } else if (item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidParticle2SCSettings.setShading(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
        } else
            super.onControlChanged(item);
        // Set after every change, including those the parent handled, so the effect is rebuilt
        // with the new values.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void updateSplats(float delta) {
        // At most one queued random splat is applied per update, oldest first.
        if (pendingSplats.size() > 0) {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }
        // The pointer map is locked for the whole pass so counting and emitting see the same set
        // of pointers.
        synchronized (pointers) {
            // Counts the pointers flagged as moved since the last update. It is the divisor for
            // the particle share below.
            int movedCount = 0;
            for (Integer id : pointers.keySet()) {
                FluidBase.PointerState thePointer = pointers.get(id);
                if (thePointer.moved)
                    movedCount++;
            }

            // Stays true unless a pointer's particle share rounds down to zero; then the carried
            // time is kept instead of cleared.
            boolean allDone = true;
            if (movedCount > 0) {
                for (Integer id : pointers.keySet()) {
                    FluidBase.PointerState thePointer = pointers.get(id);
                    if (thePointer.moved) {
                        thePointer.moved = false;
                        // Every moved pointer still gets its fluid splat, even when particle
                        // emission is skipped.
                        applyPointerSplat(thePointer);
                        // Once one pointer's share is zero, the remaining pointers emit nothing
                        // this update, so the carry grows by delta only once.
                        if (allDone) {
                            float normalizedParticles = WallpaperSettings.getParticleQuantity(preferences);
                            // The count uses all time carried since the last emission. With
                            // quantity 30 and delta 0.016, the first frame gives 0.48, truncated
                            // to 0, so the carry becomes 0.016. The third frame gives 30 × 0.048 =
                            // 1.44, so one particle is emitted and the carry resets. With two
                            // moved pointers, 1 / 2 = 0 and the time keeps carrying.
                            int particleCount = (int) (normalizedParticles * (splatCarry + delta));
                            particleCount = particleCount / movedCount;
                            if (particleCount <= 0) {
                                splatCarry += delta;
                                allDone = false;
                            }
                            for (int i = 0; i < particleCount; i++) {
                                // Random direction when the pointer has not moved, otherwise along its motion
                                float thetaDirection = thePointer.deltaX == 0.0f && thePointer.deltaY == 0.0f
                                        ? (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS
                                        : (float) Math.atan2(thePointer.deltaY, thePointer.deltaX);

                                DebugLog.logMessage("angle=" + (thetaDirection / WallpaperSettings.HALF_TURN_RADIANS) + "PI");

                                // Pointer coordinates are mapped from 0..1 to -1..1, so 0 gives
                                // -1, 0.5 gives 0 and 1 gives 1.
                                solver.emit(thePointer.x * 2 - 1, thePointer.y * 2 - 1,
                                        thetaDirection, thePointer.color, getPreferences());
                            }
                        }
                    }
                }
            }
            // The carry is cleared only after an update in which every moved pointer got at least
            // one particle, or in which no pointer moved.
            if (allDone)
                splatCarry = 0;
        }
    }

    /**
     * Created in createSimulationTextures and nulled in releaseTextures; null outside that window.
     */
    ParticleSystem solver;
    RenderPass renderer;

    /**
     * Receives the particle sprites each step; drawFrame blends it over densityTarget.
     */
    FrameBufferTexture particleTarget;
    /**
     * Holds the dye copy plus particles, which bloom, sunrays and drawFinal read.
     */
    FrameBufferTexture densityTarget;

    /**
     * One-element array reused for the "ratio" uniform on every step.
     */
    float[] ratioValue = new float[1];
    /**
     * Uniforms handed to the ParticleSystem; stepSimulation rebinds the star sprite and ratio here
     * before each draw.
     */
    protected Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> shaderUniforms = new ConcurrentHashMap<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue>();
    GlTexture starTexture;

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        if (starTexture != null) {
            starTexture.deleteTexture();
            starTexture = null;
        }
        if (particleTarget != null) {
            particleTarget.deleteTexture();
            particleTarget = null;
        }
        if (densityTarget != null) {
            densityTarget.deleteTexture();
            densityTarget = null;
        }
        if (solver != null) {
            solver.release();
            solver = null;
        }
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // Both targets and the particle aspect ratio follow the dye resolution, not the simulation
        // resolution.
        int[] size = computeTextureSize(settings.dyeResolution);
        int particleResourceId = WallpaperSettings.getDefaultParticleResourceId(getPreferences());
        // A resource id of 0 selects the bundled asset sprite.
        if (particleResourceId == 0) {
            starTexture = GlUtil.loadAssetTexture("star.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            starTexture = GlUtil.loadResourceTexture(particleResourceId, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            // If the chosen resource fails to load, the asset sprite is used instead.
            if(starTexture == null)
                starTexture = GlUtil.loadAssetTexture("star.webp", GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        }

        particleTarget = new FrameBufferTexture(size[0], size[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        densityTarget = new FrameBufferTexture(size[0], size[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);

        setTextureUniform(shaderUniforms, "inputImageTexture", starTexture);

        // The aspect is width over height; a 1024 × 512 target gives 2.0.
        solver = new ParticleSystem(shaderUniforms, particleTarget, (float) size[0] / size[1]);

        final com.cyvelor.fluidwallpaper.engine.ShaderProgram shader = new com.cyvelor.fluidwallpaper.engine.ShaderProgram(false, 2);
        final Quad quad = new Quad();
        // Draws with uniformMap, which compositeLayer fills before each draw.
        renderer = new RenderPass(shader, quad, uniformMap, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<ShaderControlsAdapter.ControlItem>();
        controls.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color, WallpaperSettings.getFluidColor(getPreferences())));
        super.addParticleControls(controls);

        super.addMirrorControls(controls);

        // Stored indices are shown plus one, giving slider ranges of 1 to 4 here and 1 to 8 below;
        // onControlChanged subtracts the one again.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle2SCSettings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle2SCSettings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle2SCSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle2SCSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle2SCSettings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle2SCSettings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // The 1 to 100 value is divided by 100 in loadAllSettings, giving a radius of 0.01 to 1.0.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle2SCSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle2SCSettings.isShading(FluidWallpaperApplication.getAppContext()), true));
        super.addBloomControls(controls, true);
        super.addBackgroundControls(controls);
        return controls;
    }

    @Override
    public SharedPreferences getPreferences() {
        // This effect keeps its own preference store; every WallpaperSettings lookup in this class
        // goes through it.
        return FluidParticle2SCSettings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void drawFrame(final FrameBufferTexture dst) {
        updateTimeUniform();

        // Blending is off so the dye copy fully overwrites last frame's densityTarget before
        // particles are added.
        GLES20.glDisable(GLES20.GL_BLEND);
        copyProgram.bind();
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), dye.front.bind(0));
        drawQuad(densityTarget);

        // Particles are composited before bloom and sunrays so those passes include them.
        compositeLayer(particleTarget, densityTarget, true);

        if (settings.bloomEnabled) {
            applyBloom(densityTarget, bloom);
        }

        if (settings.sunraysEnabled) {
            blurSunrays(densityTarget, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        // Only a non-null destination can be drawn without blending; otherwise premultiplied-style
        // blending (ONE, ONE_MINUS_SRC_ALPHA) is used for the background and final pass.
        if (dst != null && settings.transparentBackground) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // A background texture, when loaded, replaces the flat background colour.
        if (backgroundTexture == null)
            drawColor(dst, normalizeColor(settings.backgroundColor));
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(dst);
        }

        drawFinal(densityTarget, dst);
    }

    @Override
    protected void stepSimulation(float delta) {
        // The parent simulation step runs before the particles are advanced and drawn into
        // particleTarget.
        super.stepSimulation(delta);

        // Particles advance before drawing, so the drawn positions include this step's delta.
        solver.update(delta);

        // The sprite and ratio are set on every step, right before the draw that reads them.
        setTextureUniform(shaderUniforms, "inputImageTexture", starTexture);
        ratioValue[0] = 1;
        setFloatArrayUniform(shaderUniforms, "ratio", ratioValue);
        // The target is reassigned each step, although the constructor already received
        // particleTarget.
        solver.setTarget(particleTarget);
        solver.draw();
    }

    @Override
    protected void loadAllSettings() {
        Context appContext = FluidWallpaperApplication.getAppContext();
        // Settings take the Size form of the resolutions, while the controls work with the stored
        // index.
        settings.dyeResolution = FluidParticle2SCSettings.getDyeResolutionSize(appContext);
        settings.simResolution = FluidParticle2SCSettings.getSimResolutionSize(appContext);
        settings.densityDissipation = FluidParticle2SCSettings.getDensityDissipation(appContext);
        settings.velocityDissipation = FluidParticle2SCSettings.getVelocityDissipation(appContext);
        settings.pressureAmount = FluidParticle2SCSettings.getPressure(appContext);
        settings.curlAmount = FluidParticle2SCSettings.getVorticity(appContext);
        // Stored radius is on a 1 to 100 scale; for example 25 becomes 0.25.
        settings.splatRadius = FluidParticle2SCSettings.getSplatRadius(appContext) / 100.0f;
        settings.shadingEnabled = FluidParticle2SCSettings.isShading(appContext);
        settings.colorfulEnabled = FluidParticle2SCSettings.isColorful(appContext);
        // The background colour is always black for this effect, regardless of preferences.
        settings.backgroundColor = new int[]{0, 0, 0};
        // Bloom and sunrays read from this effect's store, and each call passes its own second
        // argument.
        settings.bloomEnabled = WallpaperSettings.isBloom(getPreferences(), true);
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), true);
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
    }

    @Override
    public int getParticleResourceId() {
        // Passes particle_7 as the second argument to the lookup in this effect's store.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }
}
