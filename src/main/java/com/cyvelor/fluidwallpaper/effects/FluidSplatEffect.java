/*
 * Drives a particle-based fluid wallpaper effect layered on FluidBase: touch pointers emit
 * particles, which are drawn into a dye-sized offscreen texture. Each frame, RenderPass passes and
 * a copy mix that texture with a second one and with the base dye, and a display shader feeds the
 * result through a ping-pong pair so each frame's output is the next frame's input. The front of
 * that pair is then composited over a background colour or texture. Settings and slider controls
 * read and write the FluidParticle9Prefs store, and any control change sets the force-resize flag.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle9Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.AlphaBlendProgram;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Textures and GL objects are created in createSimulationTextures and deleted in releaseTextures,
 * so every use below expects those two calls to bracket it.
 */
public class FluidSplatEffect extends FluidBase {
    /**
     * Uniforms handed by reference to the ParticleSystem at creation, so later puts here (texture,
     * ratio) reach its draws.
     */
    protected Map<String, UniformValue> particleUniforms = new ConcurrentHashMap<>();
    /**
     * Uniforms read by passRunner; drawFrame rewrites alpha and input texture before each pass.
     */
    Map<String, UniformValue> dyeUniforms = new ConcurrentHashMap<>();

    ParticleSystem particleSystem;
    /**
     * Two dye-sized buffers the display shader alternates between, reading front and writing back.
     */
    PingPongPair dyeTargets;
    RenderPass passRunner;

    protected ShaderProgram displayProgram;

    // Textures
    GlTexture particleTexture;
    /**
     * Dye-sized RGBA16F target that particles are drawn into and that the display shader samples
     * as iChannel1.
     */
    FrameBufferTexture velocityTexture;
    FrameBufferTexture pressureTexture;

    /**
     * Kept so releaseResources can delete the compiled fragment shader.
     */
    protected int fragmentShaderId;

    /**
     * Compiles the fsh_fluid_9_1 fragment shader and links it with the base vertexShader; both GL
     * calls need a current GL context at construction.
     */
    public FluidSplatEffect() {
        super();
        fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_9_1), null);
        displayProgram = new ShaderProgram(vertexShader, fragmentShaderId);
    }

    /**
     * Stores each recognised control in FluidParticle9Prefs by title; unrecognised titles go to
     * the base class.
     */
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if (item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem) item;
            int value = control.getValue();
            // Slider shows stored index plus one (getControls adds 1), so slider 1 stores 0 and
            // slider 4 stores 3.
            FluidParticle9Prefs.setDyeResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem) item;
            int value = control.getValue();
            FluidParticle9Prefs.setSimResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = control.getValue();
            FluidParticle9Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = control.getValue();
            FluidParticle9Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = control.getValue();
            FluidParticle9Prefs.setPressure(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem) item;
            int value = control.getValue();
            FluidParticle9Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = control.getValue();
            FluidParticle9Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem control = (ShaderControlsAdapter.CheckboxItem) item;
            boolean value = control.isChecked();
            FluidParticle9Prefs.setColorful(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem control = (ShaderControlsAdapter.CheckboxItem) item;
            boolean value = control.isChecked();
            FluidParticle9Prefs.setShading(FluidWallpaperApplication.getAppContext(), value);
        }
        else super.onControlChanged(item);
        // Runs after every branch, the base-class one included, so any control change flags a
        // forced resize.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    /**
     * Frame time accumulated while the particle budget rounded down to zero, added to the next
     * frame's budget.
     */
    float pendingSplatTime = 0;
    @Override
    protected void updateSplats(float dt) {
        // Only the oldest queued random splat is handled per frame, so a queue of three takes
        // three frames to drain.
        if (pendingSplats.size() > 0) {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }

        // Pointer states are read and their moved flags cleared under the pointers lock.
        synchronized (pointers) {
            // Number of pointers that moved this frame; the particle budget is split evenly among
            // them.
            int count = 0;
            for (int id : pointers.keySet()) {
                if (pointers.get(id).moved)
                    count++;
            }
            // Becomes false when a pointer's share rounds to zero; later pointers in the same
            // frame then emit nothing.
            boolean healthy = true;
            if (count > 0) {
                healthy = true;
                for (int id : pointers.keySet()) {
                    PointerState pointer = pointers.get(id);
                    if (pointer.moved) {
                        pointer.moved = false;
                        applyPointerSplat(pointer);
                        if (healthy) {
                            // Time too short for a whole particle is carried over to the next frame
                            int splatCount = (int) (WallpaperSettings.getParticleQuantity(preferences) * (dt + pendingSplatTime)) / count;
                            // The cast truncates before the integer division by count: quantity
                            // 60, dt 0.016, no carry gives (int)0.96 = 0, so 0.016 is carried;
                            // next frame 60 × 0.032 = 1.92 → 1 particle. With two moved pointers,
                            // 1 / 2 = 0 again.
                            if (splatCount <= 0) {
                                pendingSplatTime += dt;
                                healthy = false;
                            }
                            for (int i = 0; i < splatCount; ++i) {
                                float angle;
                                // Particles head along the pointer's last motion; a stationary
                                // pointer gets a random angle in [0, 2 × HALF_TURN_RADIANS).
                                if (pointer.deltaX != 0 || pointer.deltaY != 0)
                                    angle = (float) Math.atan2(pointer.deltaY, pointer.deltaX);
                                else
                                    angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                                DebugLog.logMessage("angle=" + (angle / WallpaperSettings.HALF_TURN_RADIANS) + "PI");
                                // Pointer colour is scaled up by 1 / 0.15 (about 6.67×) for
                                // particles, writing into the shared splatColor array before each
                                // emit.
                                splatColor[0] = pointer.color[0] / 0.15f;
                                splatColor[1] = pointer.color[1] / 0.15f;
                                splatColor[2] = pointer.color[2] / 0.15f;
                                // Maps pointer coordinates from 0..1 to −1..1, e.g. x = 0.25
                                // becomes −0.5.
                                particleSystem.emit(pointer.x * 2.0f - 1.0f, pointer.y * 2.0f - 1.0f, angle, splatColor, getPreferences());
                            }
                        }
                    }
                }
            }
            // Carry is cleared only when no pointer's share fell to zero, including frames where
            // nothing moved.
            if (healthy) {
                pendingSplatTime = 0;
            }
        }
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // Each resource is nulled after deletion so a repeated call skips it.
        if (particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }
        if (velocityTexture != null) {
            velocityTexture.deleteTexture();
            velocityTexture = null;
        }
        if (pressureTexture != null) {
            pressureTexture.deleteTexture();
            pressureTexture = null;
        }
        if (particleSystem != null) {
            particleSystem.release();
            particleSystem = null;
        }
        if (passRunner != null) {
            passRunner.destroy();
            passRunner = null;
        }
        if (dyeTargets != null) {
            dyeTargets.release();
            dyeTargets = null;
        }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // All textures made here share the size derived from the dye resolution setting.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        // Particle sprite from the chosen resource id, with particle_texture_2.webp as the default
        // for GlUtil.blendWithDefault.
        particleTexture = GlUtil.blendWithDefault(WallpaperSettings.getDefaultParticleResourceId(getPreferences()), "particle_texture_2.webp", formats);

        // Half-float RGBA with linear filtering; both need formats set up by the base call above.
        velocityTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        pressureTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);

        setTextureUniform(particleUniforms, "inputImageTexture", particleTexture);
        // Aspect ratio is width over height of the dye size, e.g. 1024 × 512 gives 2.0.
        particleSystem = new ParticleSystem(particleUniforms, velocityTexture, (float)dyeSize[0] / dyeSize[1], false);

        AlphaBlendProgram alphaBlendProgram = new AlphaBlendProgram();
        Quad quad = new Quad();
        passRunner = new RenderPass(alphaBlendProgram, quad, dyeUniforms, null);

        // The two ping-pong buffers are created with an all-zero RGBA array.
        FrameBufferTexture dyeA = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR, new float[]{0f, 0f, 0f, 0f});
        FrameBufferTexture dyeB = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR, new float[]{0f, 0f, 0f, 0f});
        dyeTargets = new PingPongPair(dyeA, dyeB);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        super.addBackgroundControls(items);
        super.addColorControls(items);
        // Stored resolution indices are shown plus one, matching the minus one in
        // onControlChanged.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle9Prefs.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle9Prefs.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle9Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle9Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle9Prefs.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle9Prefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // Radius slider spans 1–100; loadAllSettings divides by 100 for the simulation.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle9Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle9Prefs.isShading(FluidWallpaperApplication.getAppContext()), true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticle9Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return items;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Per-effect preference store used for particle emission and settings lookups.
        return FluidParticle9Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    /**
     * One-element array reused each frame for the alpha uniform, so no array is allocated per
     * call.
     */
    float[] alphaValue = new float[1];
    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();

        // The two RenderPass draws run with blending off.
        GLES20.glDisable(GLES20.GL_BLEND);

        alphaValue[0] = 1.0f;
        setFloatArrayUniform(dyeUniforms, "alpha", alphaValue);
        setTextureUniform(dyeUniforms, "inputImageTexture", velocityTexture);
        // First pass samples the particle texture, with pressureTexture passed to setHook.
        passRunner.setHook(pressureTexture);
        passRunner.draw();

        // Second pass samples the base dye front, with velocityTexture passed to setHook.
        dye.front.unbind();
        alphaValue[0] = 1.0f;
        setFloatArrayUniform(dyeUniforms, "alpha", alphaValue);
        setTextureUniform(dyeUniforms, "inputImageTexture", dye.front);
        passRunner.setHook(velocityTexture);
        passRunner.draw();

        copyProgram.bind();
        // Premultiplied-alpha blend: the copy of pressureTexture is laid over velocityTexture
        // rather than replacing it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), pressureTexture.bind(0));
        drawQuad(velocityTexture);

        GLES20.glDisable(GLES20.GL_BLEND);

        // render front into back, then swap
        displayProgram.bind();
        int sampleWidth = dyeTargets.front.getWidth();
        int sampleHeight = dyeTargets.front.getHeight();

        // Feedback step: the display shader reads the previous output (front) plus the particle
        // texture and writes into back.
        GLES20.glUniform1i(displayProgram.uniforms.get("iChannel0"), dyeTargets.front.bind(0));
        GLES20.glUniform1i(displayProgram.uniforms.get("iChannel1"), velocityTexture.bind(1));
        GLES20.glUniform2f(displayProgram.uniforms.get("iResolution"), (float)sampleWidth, (float)sampleHeight);
        GLES20.glUniform1f(displayProgram.uniforms.get("iTime"), timeValues[0]);
        drawQuad(dyeTargets.back);
        // After the swap, front holds the frame just rendered, which drawFinal then shows.
        dyeTargets.swap();

        // Background is blended in unless a transparent background is drawn into a non-null
        // target, where it overwrites directly.
        if (target == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Solid colour when no background image is loaded, otherwise the image is copied to the
        // target.
        if (backgroundTexture == null) {
            drawColor(target, normalizeColor(settings.backgroundColor));
        }
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(target);
        }

        // Composites the freshly swapped display output over the background on the target.
        drawFinal(dyeTargets.front, target);

        // Texture units bound during this frame are released at its end.
        velocityTexture.unbind();
        pressureTexture.unbind();
    }

    /**
     * One-element array reused each step for the particle ratio uniform.
     */
    float[] ratioValue = new float[1];
    @Override
    protected void stepSimulation(float delta) {
        super.stepSimulation(delta);
        // Particles advance by delta, then are drawn into velocityTexture with the sprite and
        // ratio 1.0.
        particleSystem.update(delta);
        setTextureUniform(particleUniforms, "inputImageTexture", particleTexture);
        ratioValue[0] = 1.0f;
        setFloatArrayUniform(particleUniforms, "ratio", ratioValue);
        particleSystem.setTarget(velocityTexture);
        particleSystem.draw();
    }

    @Override
    protected void loadAllSettings() {
        Context c = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidParticle9Prefs.getDyeResolutionValue(c);
        settings.simResolution = FluidParticle9Prefs.getSimResolutionValue(c);
        settings.densityDissipation = FluidParticle9Prefs.getDensityDissipation(c);
        settings.velocityDissipation = FluidParticle9Prefs.getVelocityDissipation(c);
        settings.pressureAmount = FluidParticle9Prefs.getPressure(c);
        settings.curlAmount = FluidParticle9Prefs.getVorticity(c);
        // Slider 1–100 becomes 0.01–1.0, e.g. 25 → 0.25.
        settings.splatRadius = FluidParticle9Prefs.getSplatRadius(c) / 100.0f;
        settings.shadingEnabled = FluidParticle9Prefs.isShading(c);
        settings.colorfulEnabled = FluidParticle9Prefs.isColorful(c);
        // Black background and disabled bloom and sunrays are fixed here regardless of stored
        // prefs; intensity, threshold and weight are still read with defaults.
        settings.backgroundColor = new int[]{0, 0, 0};
        settings.bloomEnabled = false;
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (displayProgram != null) {
            displayProgram.release();
            displayProgram = null;
        }
        // Deletes the fragment shader compiled in the constructor, after the program using it is
        // released.
        GLES20.glDeleteShader(fragmentShaderId);
    }

    @Override
    public int getParticleResourceId() {
        // Stored particle sprite, falling back to particle_7.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }
}
