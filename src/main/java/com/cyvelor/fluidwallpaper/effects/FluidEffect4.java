/*
 * Runs a fluid simulation with a particle layer laid over the dye, using settings kept in
 * FluidParticle8Prefs. stepSimulation advances the base simulation, then updates the particle
 * system and draws it into fluidTexture. drawFrame copies that particle layer into colorTexture
 * and overwrites fluidTexture with the current dye. It then blends the particles back on top and
 * runs the fsh_fluid_8 shader into colorTarget, which is composited over a background.
 * createSimulationTextures builds the GPU targets and releaseTextures frees them, and each control
 * change is written to preferences and raises the force-resize flag.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle8Prefs;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slider values cross between three scales here: the UI value, the stored preference, and the
 * simulation setting. getControls, onControlChanged and loadAllSettings must agree on each
 * conversion.
 */
public class FluidEffect4  extends FluidBase {
    FrameBufferTexture colorTarget;
    float intensity;
    RenderPass renderPass;
    ParticleSystem particleSystem;
    FrameBufferTexture fluidTexture;
    FrameBufferTexture colorTexture;
    GlTexture particleTexture;
    /**
     * Uniforms read by renderPass; drawFrame rewrites "alpha" and "inputImageTexture" before each
     * of its two draws.
     */
    Map<String, UniformValue> renderUniforms = new ConcurrentHashMap<String, UniformValue>();
    /**
     * One-element arrays that are reused on every frame instead of being allocated per call.
     */
    float[] alphaValue = new float[1];
    /**
     * Seconds of frame time carried over while too few particles were due to emit any.
     */
    float splatRemainder = 0.0f;
    float[] ratioValue = new float[1];

    /**
     * Passed to the ParticleSystem at construction, so later changes to this map reach the
     * particle draw.
     */
    protected Map<String, UniformValue> particleUniforms = new ConcurrentHashMap<String, UniformValue>();
    protected int fragmentShaderId;
    protected ShaderProgram shaderProgram;

    /**
     * Compiles the fragment shader from the raw resource and links it with the base class's
     * vertexShader; the shader id is kept so releaseResources can delete it.
     */
    public FluidEffect4() {
        super();
        fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_8), null);
        shaderProgram = new ShaderProgram(vertexShader, fragmentShaderId);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        ShaderControlsAdapter.FloatSliderItem floatItem;
        ShaderControlsAdapter.IntSliderItem intItem;
        ShaderControlsAdapter.CheckboxItem checkboxItem;
        int intValue;

        float floatValue;
        // Titles are matched exactly against those created in getControls, including the
        // upper-case "VELOCITY_DISSIPATION". Any other title goes to the base class.
        if(control.getTitle().equals("intensity"))
        {
            floatItem = (ShaderControlsAdapter.FloatSliderItem)control;
            floatValue = floatItem.getValue();
            // The slider runs from 1 to 100 but the preference is stored as a fraction, so 50
            // becomes 0.5; getControls multiplies by 100 again.
            FluidParticle8Prefs.setIntensity(FluidWallpaperApplication.getAppContext(), floatValue / 100.0f);
        }
        else if(control.getTitle().equals("dye_resolution"))
        {
            intItem = (ShaderControlsAdapter.IntSliderItem)control;
            intValue = intItem.getValue();
            // Resolution sliders are 1-based and the stored index is 0-based: slider value 1 is
            // saved as 0. getControls adds the 1 back.
            intValue--;
            FluidParticle8Prefs.setDyeResolution(FluidWallpaperApplication.getAppContext(), intValue);
        }
        else if(control.getTitle().equals("sim_resolution"))
        {
            intItem = (ShaderControlsAdapter.IntSliderItem)control;
            intValue = intItem.getValue();
            intValue--;
            FluidParticle8Prefs.setSimResolution(FluidWallpaperApplication.getAppContext(), intValue);
        }
        else if(control.getTitle().equals("density_dissipation"))
        {
            floatItem = (ShaderControlsAdapter.FloatSliderItem)control;
            floatValue = floatItem.getValue();
            FluidParticle8Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatValue);
        }
        else if(control.getTitle().equals("VELOCITY_DISSIPATION"))
       {
           floatItem = (ShaderControlsAdapter.FloatSliderItem)control;
           floatValue = floatItem.getValue();
           FluidParticle8Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatValue);
        }
        else if(control.getTitle().equals("pressure"))
        {
            floatItem = (ShaderControlsAdapter.FloatSliderItem)control;
            floatValue = floatItem.getValue();
            FluidParticle8Prefs.setPressure(FluidWallpaperApplication.getAppContext(), floatValue);
        }
        else if(control.getTitle().equals("vorticity"))
        {
            intItem = (ShaderControlsAdapter.IntSliderItem)control;
            intValue = intItem.getValue();
            FluidParticle8Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), intValue);
        }
        else if(control.getTitle().equals("splat_radius"))
        {
            floatItem = (ShaderControlsAdapter.FloatSliderItem)control;
            floatValue = floatItem.getValue();
            FluidParticle8Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatValue);
        }
        else if(control.getTitle().equals("colorful"))
        {
            checkboxItem = (ShaderControlsAdapter.CheckboxItem)control;
            boolean bcolorful = checkboxItem.isChecked();
            FluidParticle8Prefs.setColorful(FluidWallpaperApplication.getAppContext(), bcolorful);
        }
        else if(control.getTitle().equals("shading"))
        {
            checkboxItem = (ShaderControlsAdapter.CheckboxItem)control;
            boolean bshading = checkboxItem.isChecked();
            FluidParticle8Prefs.setShading(FluidWallpaperApplication.getAppContext(), bshading);
        }
        else
            super.onControlChanged(control);

        // Set after every change, including those handled by the base class, so the new settings
        // take effect on the next resize.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }


    @Override
    protected void updateSplats(float dt) {
        float PI2 = WallpaperSettings.HALF_TURN_RADIANS * 2.0f;
        if(pendingSplats.size() > 0)
        {
            splatRandom(pendingSplats.get(0).intValue());
            pendingSplats.remove(0);
        }
        boolean emit = true;
        synchronized(pointers)
        {
            // Moved pointers are counted first because the particle count below is divided among
            // them.
            int moves = 0;
            Iterator<Integer> it;
            it = pointers.keySet().iterator();
            while(it.hasNext())
            {
                Integer id = it.next();
                PointerState p = pointers.get(id);
                if(p.moved)
                    moves++;
            }
            if(moves > 0)
            {
                it = pointers.keySet().iterator();
                while(it.hasNext())
                {
                    Integer id = it.next();
                    PointerState pt = pointers.get(id);
                    if (pt.moved) {
                        // Clearing the flag here means each movement is splatted only once.
                        pt.moved = false;
                        applyPointerSplat(pt);
                        if(emit)
                        {
                            float particleQuantity = WallpaperSettings.getParticleQuantity(preferences);
                            // particles are shared between all moved pointers; leftover time carries over
                            int points = (int)(particleQuantity *(splatRemainder + dt)) / moves;
                            if(points <= 0)
                            {
                                splatRemainder += dt;
                                // Once one pointer comes up empty, no later pointer emits this
                                // frame and the remainder survives the reset at the end.
                                emit = false;
                            }
                            for (int i = 0;  i < points; i++) {
                                float angle;
                                // Particles follow the pointer's direction of motion. With no
                                // delta, the angle is random in [0, 2π).
                                if (pt.deltaX != 0.0f || pt.deltaY != 0.0f)
                                    angle = (float) Math.atan2(pt.deltaY, pt.deltaX);
                                else
                                    angle = (float) Math.random() * PI2;

                                DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");

                                // Dividing by 0.15 scales the pointer colour up, so a component of
                                // 0.15 becomes 1.0.
                                splatColor[0] = pt.color[0] / 0.15f;
                                splatColor[1] = pt.color[1] / 0.15f;
                                splatColor[2] = pt.color[2] / 0.15f;
                                // 2 × coord − 1 maps the pointer's 0..1 position to −1..1; for
                                // example, x = 0.75 becomes 0.5.
                                particleSystem.emit(2 * pt.x - 1, 2 * pt.y - 1, angle, splatColor, getPreferences());
                            }
                        }
                    }
                }
            }
            // Reached with emit still true when a pointer emitted or when nothing moved. The
            // carried time is dropped, including any fractional part.
            if (emit)
                splatRemainder = 0.0f;
        }
    }
    @Override
    protected void releaseTextures() {

        super.releaseTextures();

        if (particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }
        if (fluidTexture != null) {
            fluidTexture.deleteTexture();
            fluidTexture = null;
        }
        if (colorTexture != null) {
            colorTexture.deleteTexture();
            colorTexture = null;
        }

        if (particleSystem != null) {
            particleSystem.release();
            particleSystem = null;
        }
        if (renderPass != null) {
            renderPass.destroy();
            renderPass = null;
        }
        if (colorTarget != null) {
            colorTarget.deleteTexture();
            colorTarget = null;
        }
    }
    @Override
    protected void createSimulationTextures()
    {
        super.createSimulationTextures();
        // Every texture here uses the dye resolution. The particle system's aspect ratio is w/h,
        // so a 1024×512 target gives 2.0.
        int[] baseTextureSize = computeTextureSize(settings.dyeResolution);
        particleTexture = GlUtil.blendWithDefault(WallpaperSettings.getDefaultParticleResourceId(getPreferences()), "particle_texture_2.webp", formats);
        int w = baseTextureSize[0];
        int h = baseTextureSize[1];
        fluidTexture =
                new FrameBufferTexture(w, h, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        colorTexture =
                new FrameBufferTexture(baseTextureSize[0], baseTextureSize[1],
                        formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);

        // Set before the ParticleSystem is created because the system takes the same map.
        setTextureUniform(particleUniforms, "inputImageTexture", particleTexture);
        particleSystem = new ParticleSystem(particleUniforms,
                fluidTexture,
                (float)w/(float)h, false);

        AlphaBlendProgram alphaBlendProgram = new AlphaBlendProgram();
        Quad quad = new Quad();


        renderPass = new RenderPass(alphaBlendProgram, quad, renderUniforms, null);
        // Unlike the other targets, colorTarget is given an explicit four-component array of
        // zeros.
        colorTarget = new FrameBufferTexture(baseTextureSize[0], baseTextureSize[1],
                formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR,
                new float[]{0.0f, 0.0f, 0.0f, 0.0f});
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls()
    {
        // Particle and mirror controls come first, followed by this effect's fluid sliders and
        // checkboxes.
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        super.addParticleControls(controls);
        super.addMirrorControls(controls);
        // Shows the stored 0-based index plus one, matching the decrement in onControlChanged.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle8Prefs.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle8Prefs.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("intensity",     R.string.movement_intensity, FluidParticle8Prefs.getIntensity(FluidWallpaperApplication.getAppContext()) * 100.0f,  1.0f, 100.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle8Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()),  0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle8Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),  0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure",      R.string.fluid_pressure, FluidParticle8Prefs.getPressure(FluidWallpaperApplication.getAppContext()),  0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity",      R.string.fluid_vorticity, FluidParticle8Prefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius",     R.string.splat_radius, FluidParticle8Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()),  1.0f, 100.0f, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle8Prefs.isShading(FluidWallpaperApplication.getAppContext()), true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticle8Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return controls;

    }
    @Override
    public SharedPreferences getPreferences() {
        // Every preference read in this class comes from this store, including the
        // WallpaperSettings lookups.
        return FluidParticle8Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void drawFrame(FrameBufferTexture output) {

        updateTimeUniform();

        // Blending is off for both copy passes so each one overwrites its target fully.
        GLES20.glDisable(GLES20.GL_BLEND);

        // The first pass moves the particle layer drawn into fluidTexture by stepSimulation into
        // colorTexture. The second pass then overwrites fluidTexture with dye.front, so the
        // particles must be saved first.
        alphaValue[0] = 1.0f;
        setFloatArrayUniform(renderUniforms, "alpha", alphaValue);
        setTextureUniform(renderUniforms, "inputImageTexture", fluidTexture);
        renderPass.setHook(colorTexture);
        renderPass.draw();


        dye.front.unbind();
        alphaValue[0] = 1.0f;
        setFloatArrayUniform(renderUniforms, "alpha", alphaValue);
        setTextureUniform(renderUniforms, "inputImageTexture", dye.front);
        renderPass.setHook(fluidTexture);
        renderPass.draw();

        copyProgram.bind();
        // Blends the saved particles over the dye using premultiplied-alpha blending (ONE,
        // ONE_MINUS_SRC_ALPHA), leaving dye plus particles in fluidTexture.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), colorTexture.bind(0));
        drawQuad(fluidTexture);
        GLES20.glDisable(GLES20.GL_BLEND);

        shaderProgram.bind();
        int width = colorTarget.getWidth();
        int height = colorTarget.getHeight();
        GLES20.glUniform1i(shaderProgram.uniforms.get("iChannel0"), fluidTexture.bind(0));
        GLES20.glUniform1f(shaderProgram.uniforms.get("iTime"), timeValues[0]);
        // The resolution passed to the shader is that of colorTarget, which matches fluidTexture
        // because both are built from the same size.
        GLES20.glUniform2f(shaderProgram.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1f(shaderProgram.uniforms.get("intensity"), intensity);

        drawQuad(colorTarget);

        // Blending is enabled when there is no output target or the background is opaque.
        // Otherwise it is disabled before the background and final draws.
        if((output == null) || !settings.transparentBackground) {

                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glEnable(GLES20.GL_BLEND);

        }
        else
                    GLES20.glDisable(GLES20.GL_BLEND);

        // loadAllSettings always sets backgroundColor to black, so that is the fill used whenever
        // no background texture is present.
        if(backgroundTexture == null)
        {
            float[] normalizedBackgroundColor = normalizeColor(settings.backgroundColor);
            drawColor(output, normalizedBackgroundColor);
        }
        else
        {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(output);
        }
        // Composites the shaded fluid in colorTarget onto the background just drawn to output.
        drawFinal(colorTarget, output);

        // Both textures were bound to unit 0 earlier in the frame.
        fluidTexture.unbind();
        colorTexture.unbind();
    }
    @Override
    protected void  stepSimulation(float dt) {
        // The base step runs first, so particles are updated after the fluid has advanced.
        super.stepSimulation(dt);

        particleSystem.update(dt);
        // The texture uniform and a ratio of 1.0 are set again on every step before the particles
        // are drawn into fluidTexture.
        setTextureUniform(particleUniforms, "inputImageTexture", particleTexture);
        ratioValue[0] = 1.0f;
        setFloatArrayUniform(particleUniforms, "ratio", ratioValue);
        particleSystem.setTarget(fluidTexture);
        particleSystem.draw();

    }

        @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();

        settings.dyeResolution = FluidParticle8Prefs.getDyeResolutionValue(context);
        settings.simResolution = FluidParticle8Prefs.getSimResolutionValue(context);
        settings.densityDissipation = FluidParticle8Prefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle8Prefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle8Prefs.getPressure(context);
        settings.curlAmount = FluidParticle8Prefs.getVorticity(context);
        // The stored radius is on the slider's 1..100 scale, so 25 becomes 0.25.
        settings.splatRadius = FluidParticle8Prefs.getSplatRadius(context) / 100.0f;

        settings.shadingEnabled = FluidParticle8Prefs.isShading(context);
        settings.colorfulEnabled = FluidParticle8Prefs.isColorful(context);
        // This effect ignores any configured background colour and always uses black.
        settings.backgroundColor = new int[3];
        settings.backgroundColor[0] = 0;
        settings.backgroundColor[1] = 0;
        settings.backgroundColor[2] = 0;
        // Bloom and sunrays are turned off, yet their tuning values are still read, with defaults
        // of 0.5, 0.5 and 1.0.
        settings.bloomEnabled = false;
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);

        // Kept as the stored fraction (0.01 to 1.0) and passed to the shader's "intensity" uniform
        // in drawFrame.
        intensity = FluidParticle8Prefs.getIntensity(context);

        return;
    }

    @Override
    public void releaseResources() {

        // The base resources are released first; then the program is nulled so a later call skips
        // it, and the fragment shader compiled in the constructor is deleted.
        super.releaseResources();
        if(shaderProgram != null) {
            shaderProgram.release();
            shaderProgram = null;
        }
        GLES20.glDeleteShader(fragmentShaderId);
    }
    @Override
    public int getParticleResourceId() {
        // Falls back to particle_7 when no particle has been chosen in preferences.
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }

}
