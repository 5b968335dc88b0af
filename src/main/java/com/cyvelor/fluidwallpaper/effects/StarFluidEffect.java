/*
 * Runs the fluid simulation and also emits textured particles from moving pointers into a
 * dye-sized target, which is then composited with bloom and sunrays over a background. Settings
 * are read from and written to FluidParticlePrefs. updateSplats uses up at most one queued random
 * splat per call and turns pointer movement into fluid splats plus a time-budgeted number of
 * particle emissions. stepSimulation advances the base simulation, then updates the ParticleSystem
 * and draws it into dyeTarget, and drawFrame layers dye.front onto that same target before
 * compositing. starTexture, dyeTarget and the ParticleSystem are created together in
 * createSimulationTextures and freed together in releaseTextures.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidParticlePrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StarFluidEffect extends FluidBase {
    Map<String, Integer> uniformLocations;
    /**
     * Created with dyeTarget and the aspect ratio in createSimulationTextures, and driven from
     * updateSplats and stepSimulation.
     */
    ParticleSystem fluidSplatter;
    FrameBufferTexture dyeTarget;
    GlTexture starTexture;
    /**
     * Seconds of frame time carried over while movement was too short to emit a whole particle. It
     * goes back to 0 on any frame where every moved pointer emitted at least one particle, or
     * where no pointer moved.
     */
    float pendingSplatTime = 0;

    /**
     * A one-element array reused on each step to pass the ratio uniform, so no new array is
     * allocated per frame.
     */
    float[] ratioUniform = new float[1];
    /**
     * This map is passed to the ParticleSystem constructor, and stepSimulation rewrites its
     * texture and ratio entries before each draw.
     */
    protected Map<String, UniformValue> uniformTextures = new ConcurrentHashMap<>();

    /**
     * When not additive, this defers to drawFinal. When additive, it draws source onto target with
     * finalProgram under whatever blend state is active. drawFrame enables GL_ONE /
     * GL_ONE_MINUS_SRC_ALPHA first, so the source is layered over what target already holds.
     */
    protected void blitTexture(FrameBufferTexture source, FrameBufferTexture target, boolean isAdditive) {
        if(!isAdditive)
            super.drawFinal(source, target);
        else {
            finalProgram.bind();
            glUniform1i(finalProgram.uniforms.get("uTexture"), source.bind(0));
            drawQuad(target);
        }
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        if(control.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidParticlePrefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), item.getValue() - 1);
        } else if(control.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidParticlePrefs.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), item.getValue() - 1);
        } else if(control.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidParticlePrefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidParticlePrefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if (control.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidParticlePrefs.setPressure(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidParticlePrefs.setVorticity(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidParticlePrefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem item = (ShaderControlsAdapter.CheckboxItem) control;
            FluidParticlePrefs.setColorful(FluidWallpaperApplication.getAppContext(), item.isChecked());
        } else super.onControlChanged(control);
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void updateSplats(float dt) {
        if(pendingSplats.size() > 0) {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }

        // The whole pointer scan holds the pointers lock, so pointer updates cannot change the
        // moved flags between counting and consuming them.
        synchronized (pointers) {
            int moveCount = 0;
            for (int id : pointers.keySet()) {
                PointerState p = pointers.get(id);
                if (p.moved)
                    moveCount++;
            }

            // Becomes false once a pointer's particle budget rounds to zero. Later moved pointers
            // in the same frame still get fluid splats but emit no particles.
            boolean enabled = true;
            if (moveCount > 0) {
                for (int id : pointers.keySet()) {
                    PointerState p = pointers.get(id);
                    if (p.moved) {
                        p.moved = false;
                        applyPointerSplat(p);

                        if(enabled) {
                            float particleQuantity = WallpaperSettings.getParticleQuantity(preferences);
                            // The budget is truncated to an int before the integer division by
                            // moveCount. At a quantity of 60 and dt 0.016, the budget is 0.96,
                            // which gives 0 and carries the time over. On the next frame it is
                            // 1.92, which gives 1 particle, but with two moving pointers that
                            // becomes 1/2 = 0.
                            int count = (int)(particleQuantity * (pendingSplatTime + dt)) / moveCount;
                            // too little time for one particle: carry the time over to the next frame
                            if(count <= 0) {
                                // The time is added only once per frame, because enabled turns
                                // false right after.
                                pendingSplatTime += dt;
                                enabled = false;
                            }
                            for (int i = 0; i < count; i++) {
                                float angle;
                                // A pointer with no movement delta gets a random direction between
                                // 0 and 2 × HALF_TURN_RADIANS.
                                if (p.deltaX == 0 && p.deltaY == 0)
                                    angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                                else
                                    angle = (float) Math.atan2(p.deltaY, p.deltaX);
                                // Maps pointer coordinates from 0..1 into the -1..1 range, so x =
                                // 0.25 is emitted at -0.5.
                                fluidSplatter.emit(p.x * 2.0f - 1.0f, p.y * 2.0f - 1.0f, angle, p.color, getPreferences());
                            }
                        }
                    }
                }
            }

            // Also runs when no pointer moved, so carried time survives only across consecutive
            // frames that have movement.
            if(enabled) {
                pendingSplatTime = 0;
            }
        }
    }

    @Override
    protected void releaseTextures() {
        // The ParticleSystem is released here along with dyeTarget, the target it draws into.
        super.releaseTextures();
        if(starTexture != null) { starTexture.deleteTexture(); starTexture = null; }
        if (dyeTarget != null) { dyeTarget.deleteTexture(); dyeTarget = null; }
        if(fluidSplatter != null) { fluidSplatter.release(); fluidSplatter = null; }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        int[] dim = computeTextureSize(settings.dyeResolution);

        // A resource id of 0 selects the bundled star.webp asset. A nonzero id loads that resource
        // and falls back to star.webp if the load returns null.
        int particleResId = WallpaperSettings.getDefaultParticleResourceId(getPreferences());
        if(particleResId == 0) {
            starTexture = GlUtil.loadAssetTexture("star.webp", GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_CLAMP_TO_EDGE);
        } else {
            starTexture = GlUtil.loadResourceTexture(particleResId, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_CLAMP_TO_EDGE);
            if(starTexture == null)
                starTexture = GlUtil.loadAssetTexture("star.webp", GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_CLAMP_TO_EDGE);
        }
        // Sized from dye resolution and always filtered linearly.
        dyeTarget = new FrameBufferTexture(dim[0], dim[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR);

        // The texture is registered before the ParticleSystem is built from the same map. The
        // ratio passed is width/height, so 1080×1920 gives 0.5625.
        setTextureUniform(uniformTextures, "inputImageTexture", starTexture);
        fluidSplatter = new ParticleSystem(uniformTextures, dyeTarget, (float)dim[0] / (float)dim[1]);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> result = new ArrayList<>();
        // Mirror controls from the superclass come first. No splat-radius slider is offered,
        // although onControlChanged still handles that title.
        super.addMirrorControls(result);
        result.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticlePrefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticlePrefs.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticlePrefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticlePrefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticlePrefs.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticlePrefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        result.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticlePrefs.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return result;
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidParticlePrefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();

        // Blending has to be on before the additive blit, so dye.front is layered over the
        // particles already in dyeTarget.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        blitTexture(dye.front, dyeTarget, true);

        // loadAllSettings turns both bloom and sunrays on, and both read the combined image in
        // dyeTarget.
        if (settings.bloomEnabled)
            applyBloom(dyeTarget, bloom);

        if (settings.sunraysEnabled) {
            blurSunrays(dyeTarget, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        if(target == null || !settings.transparentBackground) {
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glEnable(GL_BLEND);
        } else { // transparent background
            glDisable(GL_BLEND);
        }

        if(backgroundTexture == null) {
            drawColor(target, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            int unit = 0;
            glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(unit));
            drawQuad(target);
        }

        // Composites dyeTarget, which holds particles plus dye, over the background that was just
        // drawn.
        drawFinal(dyeTarget, target);
    }

    @Override
    protected void stepSimulation(float dt) {
        // Runs after the base simulation step. The texture and the fixed ratio of 1.0 are written
        // into the shared map, and dyeTarget is handed to setTarget, before the particles are
        // drawn.
        super.stepSimulation(dt);
        // The particle system is advanced by dt before it is drawn, so the particles drawn this
        // step are the ones at their updated positions.
        fluidSplatter.update(dt);
        setTextureUniform(uniformTextures, "inputImageTexture", starTexture);
        ratioUniform[0] = 1.0f;
        setFloatArrayUniform(uniformTextures, "ratio", ratioUniform);
        fluidSplatter.setTarget(dyeTarget);
        fluidSplatter.draw();
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidParticlePrefs.getDyeResolution(context);
        settings.simResolution = FluidParticlePrefs.getSimResolution(context);
        settings.densityDissipation = FluidParticlePrefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticlePrefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticlePrefs.getPressure(context);
        settings.curlAmount = FluidParticlePrefs.getVorticity(context);
        // The slider's 1–100 scale becomes 0.01–1.0; for example, 50 becomes 0.5.
        settings.splatRadius = FluidParticlePrefs.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = true;
        settings.colorfulEnabled = FluidParticlePrefs.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = true;
        settings.sunraysEnabled = true;
    }

    @Override
    public int getParticleResourceId() {
        // Reads the particle choice from this effect's preferences, with R.drawable.particle_7
        // passed as the default.
        final SharedPreferences prefs = getPreferences();
        return WallpaperSettings.getParticleResourceId(prefs, R.drawable.particle_7);
    }
}
