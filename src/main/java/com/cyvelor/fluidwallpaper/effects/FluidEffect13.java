/*
 * Runs a fluid wallpaper effect with particles, built on FluidBase. Control changes are saved to
 * FluidParticle3Settings and raise a forced-resize flag, and loadAllSettings copies the saved
 * values into settings. createSimulationTextures bakes a divergence texture and builds two frame
 * buffers, a ParticleSystem and a blend pass. Each frame, updateSplats turns moved pointers into
 * splats and particle emissions, and stepSimulation advances the particles and draws them into
 * velocityTexture. drawFrame then blends the buffers into each other and onto the screen. Both
 * per-frame methods use the textures and simulator without null checks, so
 * createSimulationTextures must run first, and releaseTextures clears them together.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle3Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.AlphaBlendProgram;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FluidEffect13 extends FluidBase
{
    /**
     * Full-screen program built in the constructor; drawFrame uses it to draw velocityTexture over
     * the background, and releaseResources releases it.
     */
    protected ShaderProgram particleProgram;
    /**
     * Fragment shader handle compiled once in the constructor and deleted in releaseResources.
     */
    protected int particleShader;
    /**
     * Uniform locations of particleProgram, looked up by name in drawFrame.
     */
    Map<String, Integer> uniformLocations;
    ParticleSystem simulator;
    RenderPass renderer;
    FrameBufferTexture velocityTexture;
    FrameBufferTexture dyeTexture;
    FrameBufferTexture divergenceTexture;
    /**
     * Shared uniform map for renderer; drawFrame rewrites alpha and inputImageTexture before each
     * of its two renderer draws.
     */
    Map<String, UniformValue> rendererSamplers = new ConcurrentHashMap<>();
    float[] alphaValue = new float[1];
    /**
     * Seconds of frame time held over while the computed spawn count rounds down to zero;
     * updateSplats clears it on any frame that emits or has no moved pointer.
     */
    float spawnCarry = 0f;
    float[] ratioValue = new float[1];
    /**
     * Uniform map handed to the ParticleSystem; stepSimulation resets inputImageTexture and ratio
     * in it on every step.
     */
    protected Map<String, UniformValue> simulationSamplers = new ConcurrentHashMap<>();

    /**
     * Builds the persistent particle program from the inherited vertexShader and
     * fsh_fluid_particle_3, then caches its uniform locations for drawFrame.
     */
    public FluidEffect13()
    {
        particleShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_particle_3), null);
        particleProgram = new ShaderProgram(vertexShader, particleShader);
        uniformLocations = GlUtil.getUniformLocations(particleProgram.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if (item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) item;
            int value = intSlider.getValue() - 1;
            FluidParticle3Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) item;
            int value = intSlider.getValue() - 1;
            FluidParticle3Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = floatSlider.getValue();
            FluidParticle3Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = floatSlider.getValue();
            FluidParticle3Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = floatSlider.getValue();
            FluidParticle3Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) item;
            int value = intSlider.getValue();
            FluidParticle3Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) item;
            float value = floatSlider.getValue();
            FluidParticle3Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem) item;
            boolean value = checkbox.isChecked();
            FluidParticle3Settings.setColorful(FluidWallpaperApplication.getAppContext(), value);
        } else if (item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem) item;
            boolean value = checkbox.isChecked();
            FluidParticle3Settings.setShading(FluidWallpaperApplication.getAppContext(), value);
        } else
            super.onControlChanged(item);
        // Runs for every control, including those handled by super, so any change forces a resize.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void updateSplats(float deltaTime)
    {
        // Takes at most one queued random splat per frame; the rest wait for later frames.
        if(pendingSplats.size() > 0)
        {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }

        boolean ended = true;
        // Holds the pointers lock across both loops, so the moved count and the emission pass see
        // the same map.
        synchronized (pointers)
        {
            // Counts moved pointers first, so the particle budget for the frame is split evenly
            // between them.
            int count = 0;
            for (Integer id : pointers.keySet())
            {
                PointerState pointer = pointers.get(id);
                if (pointer.moved)
                    count += 1;
            }
            if(count > 0)
            {
                for (Integer id : pointers.keySet())
                {
                    PointerState pointer = pointers.get(id);
                    if (pointer.moved)
                    {
                        // Clearing the flag keeps the same motion from being splatted again next
                        // frame.
                        pointer.moved = false;
                        applyPointerSplat(pointer);
                        // Once one pointer's share rounds to zero, ended is false and later moved
                        // pointers in the same frame emit nothing.
                        if(ended)
                        {
                            // spawn count accumulates time across frames until at least one particle is due
                            int total = (int) (WallpaperSettings.getParticleQuantity(preferences) * (deltaTime + spawnCarry)) / count;
                            // The cast applies before the division. With quantity 30 and 0.016 s
                            // frames, the first frame gives 0.48 → 0 and carries 0.016, the second
                            // gives 0.96 → 0, and the third gives 1.44 → 1 particle. With two
                            // moved pointers, 1/2 is still 0, so time keeps carrying over.
                            if(total <= 0) {
                                spawnCarry += deltaTime;
                                ended = false;
                            }
                            for(int i = 0; i < total; ++i) {
                                float angle;
                                // Particles head in the pointer's direction of motion; a still
                                // pointer gets a random angle in [0, 2 × HALF_TURN_RADIANS).
                                if (pointer.deltaX != 0.0f || pointer.deltaY != 0.0f)
                                    angle = (float) Math.atan2((double) pointer.deltaY, (double) pointer.deltaX);
                                else
                                    angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                                DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");
                                // Scales each colour channel by 1/0.15, so 0.15 becomes 1.0 and
                                // brighter values go past 1.
                                splatColor[0] = pointer.color[0]/0.15f;
                                splatColor[1] = pointer.color[1]/0.15f;
                                splatColor[2] = pointer.color[2]/0.15f;
                                // Maps pointer coordinates from [0,1] to [-1,1]; x = 0.25 becomes
                                // -0.5.
                                simulator.emit(pointer.x * 2.0f - 1.0f, pointer.y * 2.0f - 1.0f, angle, splatColor, getPreferences());
                            }
                        }
                    }
                }
            }
            // Also reached when no pointer moved, so carried time never spans a pause in touch
            // movement.
            if(ended)
                spawnCarry = 0f;
        }
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        if(divergenceTexture != null) {
            divergenceTexture.deleteTexture();
            divergenceTexture = null;
        }
        if(velocityTexture != null) {
            velocityTexture.deleteTexture();
            velocityTexture = null;
        }
        if(dyeTexture != null) {
            dyeTexture.deleteTexture();
            dyeTexture = null;
        }
        if(simulator != null) {
            simulator.release();
            simulator = null;
        }
        if(renderer != null) {
            renderer.destroy();
            renderer = null;
        }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // Velocity and dye buffers both take the dye size from settings.dyeResolution, which
        // loadAllSettings reads from getDyeScale.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        // Source image for the divergence bake, chosen from the preferred particle resource id and
        // the named asset; the divergence buffer takes its size, not the dye size.
        GlTexture divergenceTexSrc = GlUtil.blendWithDefault(WallpaperSettings.getDefaultParticleResourceId(getPreferences()), "fluid_div.webp", formats);

        divergenceTexture = new FrameBufferTexture(divergenceTexSrc.getWidth(), divergenceTexSrc.getHeight(), formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);

        // One-off pass: this local program shadows the field, renders the source through
        // fsh_fluid_particle_3_only into divergenceTexture, and is released with its shader right
        // after. Only the baked frame buffer is kept.
        int shader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_particle_3_only), null);
        ShaderProgram particleProgram = new ShaderProgram(vertexShader, shader);
        particleProgram.bind();
        final int width = divergenceTexture.getWidth();
        final int height = divergenceTexture.getHeight();

        // The value returned by bind(0) is passed as the sampler unit.
        int textureId1 = divergenceTexSrc.bind(0);
        GLES20.glUniform1i(particleProgram.uniforms.get("iChannel0"), textureId1);
        GLES20.glUniform2f(particleProgram.uniforms.get("iResolution"), width, height);
        drawQuad(divergenceTexture);
        particleProgram.release();
        GLES20.glDeleteShader(shader);
        // The source texture is deleted because the baked copy replaces it.
        divergenceTexSrc.deleteTexture();

        velocityTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        dyeTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        setTextureUniform(simulationSamplers, "inputImageTexture", divergenceTexture);
        // Aspect ratio is width over height, so a 1024×512 dye size gives 2.0.
        simulator = new ParticleSystem(simulationSamplers, velocityTexture, (float)dyeSize[0]/dyeSize[1], true);
        AlphaBlendProgram program = new AlphaBlendProgram();
        Quad quad = new Quad();
        // The pass starts with no uniforms set; drawFrame fills rendererSamplers before each draw.
        renderer = new RenderPass(program, quad, rendererSamplers, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        super.addParticleControls(items);
        super.addMirrorControls(items);
        // Shown range 1–4 maps to stored indices 0–3.
        items.add(new ShaderControlsAdapter.IntSliderItem(
                "dye_resolution",
                R.string.fluid_quality,
                FluidParticle3Settings.getDyeResolution(FluidWallpaperApplication.getAppContext())+1,
                1,
                4,
                true
        ));
        // Shown range 1–8 maps to stored indices 0–7.
        items.add(new ShaderControlsAdapter.IntSliderItem(
                "sim_resolution",
                R.string.simulaiton_resolution,
                FluidParticle3Settings.getSimResolution(FluidWallpaperApplication.getAppContext())+1,
                1,
                8,
                true
        ));
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                "density_dissipation",
                R.string.density_difussion,
                FluidParticle3Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
                0f,
                4f,
                true
        ));
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                "VELOCITY_DISSIPATION",
                R.string.velocity_diffusion,
                FluidParticle3Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
                0f,
                4f,
                true
        ));
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                "pressure",
                R.string.fluid_pressure,
                FluidParticle3Settings.getPressure(FluidWallpaperApplication.getAppContext()),
                0f,
                1f,
                true
        ));
        items.add(new ShaderControlsAdapter.IntSliderItem(
                "vorticity",
                R.string.fluid_vorticity,
                FluidParticle3Settings.getVorticity(FluidWallpaperApplication.getAppContext()),
                0,
                50,
                true
        ));
        // Stored as 1–100; loadAllSettings divides by 100, giving 0.01–1.
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                "splat_radius",
                R.string.splat_radius,
                FluidParticle3Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()),
                1f,
                100f,
                true
        ));
        items.add(new ShaderControlsAdapter.CheckboxItem(
                "shading",
                R.string.fluid_shading,
                FluidParticle3Settings.isShading(FluidWallpaperApplication.getAppContext()),
                true
        ));
        items.add(new ShaderControlsAdapter.CheckboxItem(
                "colorful",
                R.string.fluid_colorful,
                FluidParticle3Settings.isColorful(FluidWallpaperApplication.getAppContext()),
                true
        ));

        return items;
    }

    @Override
    public SharedPreferences getPreferences()
    {
        return FluidParticle3Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();
        // Blending is off, so the next two renderer passes overwrite their targets.
        GLES20.glDisable(GLES20.GL_BLEND);
        // -----------------copy velocity to dye using a shader ----------------

        alphaValue[0] = 0.03f;
        // First pass draws velocityTexture into dyeTexture with alpha 0.03.
        setFloatArrayUniform(rendererSamplers, "alpha", alphaValue);
        setTextureUniform(rendererSamplers, "inputImageTexture", velocityTexture);
        renderer.setHook(dyeTexture);
        GLES20.glViewport(0, 0, width, height);
        renderer.draw();
        // dye.front is the inherited dye buffer, which the next pass reads.
        dye.front.unbind();

        // -----------------copy dye to velocity using a shader ----------------
        alphaValue[0] = 1.0f;
        // Second pass draws dye.front into velocityTexture at full alpha.
        setFloatArrayUniform(rendererSamplers, "alpha", alphaValue);
        setTextureUniform(rendererSamplers, "inputImageTexture", dye.front);
        renderer.setHook(velocityTexture);
        renderer.draw();

        // -----------------copy dye to velocity ----------------
        copyProgram.bind();
        // Premultiplied-alpha blending (ONE, ONE_MINUS_SRC_ALPHA) lays dyeTexture over
        // velocityTexture.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), dyeTexture.bind(0));
        drawQuad(velocityTexture);
        GLES20.glDisable(GLES20.GL_BLEND);

        // With a target and the simulation paused, the background overwrites; otherwise it blends.
        if(target != null && settings.paused)
            GLES20.glDisable(GLES20.GL_BLEND);
        else
        {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        drawColor(target, normalizeColor(settings.backgroundColor));

        // iChannel0:sim
        // iResolution:(w,h)
        particleProgram.bind();
        // Draws velocityTexture through particleProgram, flipped, onto the default frame buffer
        // over the background.
        GLES20.glUniform2f(uniformLocations.get("iResolution"), (float)width, (float)height);
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), velocityTexture.bind(0));
        drawQuadFlipped(null, true);

        // Both textures are unbound before the particle system draws into velocityTexture.
        velocityTexture.unbind();
        dyeTexture.unbind();

        simulator.setTarget(velocityTexture);
        // Particles draw at 0.9 alpha here, then alpha goes back to 1.0 so stepSimulation's draw
        // stays at full alpha.
        simulator.setAlpha(0.9f);
        simulator.draw();
        simulator.setAlpha(1.0f);

        // -----------------copy velocity to default frame buffer ----------------
        copyProgram.bind();
        // Final composite: velocityTexture, now holding the particles, is blended onto the default
        // frame buffer.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), velocityTexture.bind(0));
        drawQuad(null);
        GLES20.glDisable(GLES20.GL_BLEND);
        velocityTexture.unbind();
    }

    @Override
    protected void stepSimulation(float deltaTime) {
        super.stepSimulation(deltaTime);
        simulator.update(deltaTime);
        setTextureUniform(simulationSamplers, "inputImageTexture", divergenceTexture);
        ratioValue[0] = 1.0f;
        setFloatArrayUniform(simulationSamplers, "ratio", ratioValue);
        simulator.setTarget(velocityTexture);
        simulator.draw();
    }

    @Override
    protected void loadAllSettings()
    {
        Context context = FluidWallpaperApplication.getAppContext();

        // These are scale values, unlike the slider indices that getControls shows.
        settings.dyeResolution = FluidParticle3Settings.getDyeScale(context);
        settings.simResolution = FluidParticle3Settings.getSimScale(context);
        settings.densityDissipation = FluidParticle3Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle3Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle3Settings.getPressure(context);
        settings.curlAmount = FluidParticle3Settings.getVorticity(context);
        // A stored radius of 25 becomes 0.25.
        settings.splatRadius = FluidParticle3Settings.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = FluidParticle3Settings.isShading(context);
        settings.colorfulEnabled = FluidParticle3Settings.isColorful(context);
        // Background is always black, and bloom and sunrays are always off here; their intensity,
        // threshold and weight are still read with defaults.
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
        if(particleProgram != null)
        {
            particleProgram.release();
            particleProgram = null;
        }
        GLES20.glDeleteShader(particleShader);
    }

    @Override
    public int getParticleResourceId()
    {
        // Falls back to the particle_7 drawable when no particle resource is stored.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }
}
