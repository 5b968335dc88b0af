/*
 * Renders a fluid wallpaper in which touch pointers both splat dye into the inherited fluid
 * simulation and emit particles, then composites the two and runs a final fragment shader.
 * stepSimulation advances the base simulation and draws the particle system into targetA.
 * drawFrame then copies that layer to targetB, overwrites targetA with the dye, blends the
 * particles back over it and shades targetA. Textures, the particle system and the draw pipeline
 * are built in createSimulationTextures and freed in releaseTextures, and the per-frame methods
 * use them. Control changes are written to FluidParticle6Settings, and loadAllSettings copies them
 * into the shared settings object.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle6Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.AppPrefs;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FluidWallpaperEffect extends FluidBase {
	RenderPass drawPipeline;
	ParticleSystem particleSystem;
	FrameBufferTexture targetA;
	FrameBufferTexture targetB;
	GlTexture particleTexture;
	/**
	 * Uniforms fed to drawPipeline; each pass in drawFrame rewrites the alpha and
	 * inputImageTexture entries here before drawing.
	 */
	Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> drawUniforms = new ConcurrentHashMap<>();
	/**
	 * One-element array reused for the alpha uniform on every pass instead of building a new
	 * array.
	 */
	float[] alphaBuffer = new float[1];
	/**
	 * Frame time carried over while the particle count for a frame rounds down to zero; see
	 * updateSplats.
	 */
	float pendingSplatTime = 0;
    float[] ratioBuffer = new float[1];

    /**
     * The particle system is built with this map, and stepSimulation refreshes its texture and
     * ratio entries before each particle draw.
     */
    protected Map<String, com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue> effectUniforms = new ConcurrentHashMap<>();
    protected int fragmentShaderId;
    protected FluidBase.ShaderProgram shaderProgram;
    Map<String, Integer> uniformLocations;

    public FluidWallpaperEffect() {
        // The fragment shader is paired with the vertex shader inherited from FluidBase; uniform
        // locations are looked up once here and reused by drawFrame.
        this.fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_6), null);
        this.shaderProgram = new FluidBase.ShaderProgram(this.vertexShader, this.fragmentShaderId);
        this.uniformLocations = GlUtil.getUniformLocations(this.shaderProgram.program);
    }

    @Override
	public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
    	// Titles must match the ones created in getControls; any other title is handed to
    	// FluidBase.
    	if (item.getTitle().equals("dye_resolution")) {
    		ShaderControlsAdapter.IntSliderItem intSliderItem = (ShaderControlsAdapter.IntSliderItem)item;
    		// The slider shows levels starting at 1 while the stored index starts at 0, so a
    		// slider value of 3 is saved as 2; getControls adds the 1 back.
    		int dyeResolution = intSliderItem.getValue() - 1;
            FluidParticle6Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), dyeResolution);
    	} else if (item.getTitle().equals("sim_resolution")) {
    		ShaderControlsAdapter.IntSliderItem intSliderItem = (ShaderControlsAdapter.IntSliderItem)item;
    		int simResolution = intSliderItem.getValue() - 1;
            FluidParticle6Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), simResolution);
    	} else if (item.getTitle().equals("density_dissipation")) {
    		ShaderControlsAdapter.FloatSliderItem floatSliderItem = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle6Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatSliderItem.getValue());
    	} else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
    		ShaderControlsAdapter.FloatSliderItem floatSliderItem = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle6Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatSliderItem.getValue());
    	} else if (item.getTitle().equals("pressure")) {
    		ShaderControlsAdapter.FloatSliderItem floatSliderItem = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle6Settings.setPressure(FluidWallpaperApplication.getAppContext(), floatSliderItem.getValue());
    	} else if (item.getTitle().equals("vorticity")) {
    		ShaderControlsAdapter.IntSliderItem intSliderItem = (ShaderControlsAdapter.IntSliderItem)item;
            FluidParticle6Settings.setVorticity(FluidWallpaperApplication.getAppContext(), intSliderItem.getValue());
    	} else if (item.getTitle().equals("splat_radius")) {
    		ShaderControlsAdapter.FloatSliderItem floatSliderItem = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle6Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatSliderItem.getValue());
    	} else if (item.getTitle().equals("colorful")) {
    		ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem)item;
            FluidParticle6Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
    	} else if (item.getTitle().equals("shading")) {
    		ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem)item;
            FluidParticle6Settings.setShading(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
    	} else {
            super.onControlChanged(item);
		}
        // Reached for every title, including ones handled by the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
	}

    @Override
	protected void updateSplats(float dt) {
		// Only one queued random splat batch is consumed per frame, oldest first; the rest wait
		// for later frames.
		if (pendingSplats.size() > 0) {
			int amount = pendingSplats.get(0);
			splatRandom(amount);
			pendingSplats.remove(0);
		}
        // Moved pointers emit particles; while a frame yields none, its time is carried over
        int movedCount = 0;
        boolean emitParticles = true;
        synchronized (pointers) {
            for (Integer id : pointers.keySet()) {
                PointerState pointer = pointers.get(id);

                if (pointer.moved) movedCount++;
            }
            if (movedCount > 0) {
                for (Integer id : pointers.keySet()) {
                    PointerState pointer = pointers.get(id);
                    if (pointer.moved) {
                        pointer.moved = false;
                        applyPointerSplat(pointer);
                        if (emitParticles) {
                            float particleQuantity = WallpaperSettings.getParticleQuantity(preferences);
                            // The cast applies to the product before the integer division, so the
                            // budget is split among moved pointers. Example: quantity 100, dt
                            // 0.016, nothing pending, two moved pointers gives (int)1.6 = 1, then
                            // 1 / 2 = 0, so nothing is emitted and 0.016 is carried; the next such
                            // frame gives (int)3.2 = 3, then 3 / 2 = 1 particle each.
                            int particlesToEmit = (int) (particleQuantity * (pendingSplatTime + dt)) / movedCount;
                            // pendingSplatTime does not change while emitting, so every moved
                            // pointer in a frame gets the same count; a zero on the first one
                            // stops emission for the rest of the frame, though later pointers
                            // still splat dye.
                            if (particlesToEmit <= 0) {
                                pendingSplatTime += dt;
                                emitParticles = false;
                            }
                            for (int i = 0; i < particlesToEmit; i++) {
                                float angle;
                                // A pointer with no movement gets a random direction between 0 and
                                // twice HALF_TURN_RADIANS; otherwise particles follow the movement
                                // vector.
                                if (pointer.deltaX == 0.0f && pointer.deltaY == 0.0f)
                                    angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                                else
                                    angle = (float) Math.atan2(pointer.deltaY, pointer.deltaX);
                                DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");
                                // Pointer colour is divided by 0.15, about 6.7 times brighter, so
                                // 0.15 becomes 1.0.
                                splatColor[0] = pointer.color[0] / 0.15f;
                                splatColor[1] = pointer.color[1] / 0.15f;
                                splatColor[2] = pointer.color[2] / 0.15f;
                                // Positions in 0..1 are mapped to -1..1, so x = 0.25 becomes -0.5.
                                particleSystem.emit(
                                        pointer.x * 2.0f - 1.0f,
                                        pointer.y * 2.0f - 1.0f,
                                        angle,
                                        splatColor,
                                        getPreferences());
                            }
                        }
                    }
                }
            }
            // Reset when particles were emitted or when no pointer moved; the time is kept only
            // when the count rounded to zero.
            if (emitParticles) {
                pendingSplatTime = 0;
            }
        }
    }

	@Override
	protected void releaseTextures() {
        // Base textures are released first; each resource here is then released and nulled, so a
        // repeated call skips it.
        super.releaseTextures();
		if (particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }
		if (targetA != null) {
            targetA.deleteTexture();
            targetA = null;
        }
		if (targetB != null) {
            targetB.deleteTexture();
            targetB = null;
        }
		if (particleSystem != null) {
            particleSystem.release();
            particleSystem = null;
        }
        if (drawPipeline != null) {
            drawPipeline.destroy();
            drawPipeline = null;
        }
	}

	@Override
	protected void createSimulationTextures() {
        super.createSimulationTextures();
        // Both particle targets use the size computed from the dye resolution setting.
        int [] dyeSize = computeTextureSize(settings.dyeResolution);
        // The particle image is built by blendWithDefault from the resource chosen in preferences
        // and the named asset.
        particleTexture = GlUtil.blendWithDefault(
        		WallpaperSettings.getDefaultParticleResourceId(getPreferences()),
				"particle_texture_2.webp",
				formats);
        int width = dyeSize[0];
        int height = dyeSize[1];
        // RGBA16F with linear filtering; targetA receives particles and later the composite, and
        // targetB holds the particle copy during drawFrame.
        targetA = new FrameBufferTexture(width, height, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        targetB = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        setTextureUniform(effectUniforms, "inputImageTexture", particleTexture);
        // The aspect ratio width / height, e.g. 1080 by 1920 giving 0.5625, goes to the particle
        // system, which draws into targetA.
        particleSystem = new ParticleSystem(effectUniforms, targetA, (float)width / height, false);
        this.drawPipeline = new RenderPass(new AlphaBlendProgram(), new Quad(), drawUniforms, null);
    }

    @Override
	public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();

        // Base background and mirror controls come first; the fluid controls follow in a fixed
        // order.
        super.addBackgroundControls(items);
        super.addMirrorControls(items);

        // Resolution sliders show the stored index plus 1 (dye 1 to 4, simulation 1 to 8), undone
        // by the minus 1 in onControlChanged.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle6Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle6Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle6Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle6Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle6Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle6Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // Radius stays in 1 to 100 here and is divided by 100 in loadAllSettings, so 50 becomes
        // 0.5.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle6Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle6Settings.isShading(FluidWallpaperApplication.getAppContext()), true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticle6Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return items;
    }

    @Override
    public SharedPreferences getPreferences() {
        // createSimulationTextures, loadAllSettings, getParticleResourceId and particle emission
        // all read from these effect-specific preferences.
        return FluidParticle6Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
	protected void drawFrame(final FrameBufferTexture target) {
        updateTimeUniform();

        // Draw particle
        GLES20.glDisable(GLES20.GL_BLEND);
        alphaBuffer[0] = 1.0f;
        setFloatArrayUniform(drawUniforms, "alpha", alphaBuffer);
        setTextureUniform(drawUniforms, "inputImageTexture", targetA);
        // Copies the particles that stepSimulation drew into targetA over to targetB with blending
        // off, since the next pass overwrites targetA.
        drawPipeline.setHook(targetB);
        drawPipeline.draw();

        // Draw fluid
        dye.front.unbind();
        alphaBuffer[0] = 1.0f;
        setFloatArrayUniform(drawUniforms, "alpha", alphaBuffer);
        setTextureUniform(drawUniforms, "inputImageTexture", dye.front);
        // After this pass targetA holds only the dye.
        drawPipeline.setHook(targetA);
        drawPipeline.draw();

        // Blend
        copyProgram.bind();
        // Premultiplied-alpha blending lays the saved particles from targetB over the dye in
        // targetA.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture").intValue(), targetB.bind(0));
        drawQuad(targetA);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Draw background
        if (target == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        drawColor(target, this.normalizeColor(settings.backgroundColor));

        // Shading
        shaderProgram.bind();
        int width = this.width;
        int height = this.height;
        // The final shader reads the view size and samples the composite in targetA on unit 0, and
        // is drawn flipped with a null target rather than the target argument.
        GLES20.glUniform2f(uniformLocations.get("iResolution"), (float) width, (float) height);
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), targetA.bind(0));
        drawQuadFlipped(null, true);

        targetA.unbind();
        targetB.unbind();
    }

	@Override
	protected void stepSimulation(float dt) {
		super.stepSimulation(dt);
        // Particles advance after the fluid step and are drawn into targetA, which drawFrame
        // copies before reusing it for dye.
        particleSystem.update(dt);
        setTextureUniform(effectUniforms, "inputImageTexture", particleTexture);
        // Ratio is reset to 1 and the texture entry set again on every step, in the map shared
        // with the particle system.
        ratioBuffer[0] = 1.0f;
        setFloatArrayUniform(effectUniforms, "ratio", ratioBuffer);
        particleSystem.setTarget(targetA);
		particleSystem.draw();
	}

	@Override
	protected void loadAllSettings() {
		Context appContext = FluidWallpaperApplication.getAppContext();

		// The Size getters are used here, while the controls store indices; splat radius is scaled
		// from 1..100 down to 0.01..1.
		settings.dyeResolution = FluidParticle6Settings.getDyeResolutionSize(appContext);
        settings.simResolution = FluidParticle6Settings.getSimResolutionSize(appContext);
		settings.densityDissipation = FluidParticle6Settings.getDensityDissipation(appContext);
		settings.velocityDissipation = FluidParticle6Settings.getVelocityDissipation(appContext);
		settings.pressureAmount = FluidParticle6Settings.getPressure(appContext);
		settings.curlAmount = FluidParticle6Settings.getVorticity(appContext);
		settings.splatRadius = FluidParticle6Settings.getSplatRadius(appContext) / 100.0f;
        settings.shadingEnabled = FluidParticle6Settings.isShading(appContext);
        settings.colorfulEnabled = FluidParticle6Settings.isColorful(appContext);
		// Background is forced to black and bloom and sunrays are switched off, although their
		// intensity, threshold and weight are still read with defaults.
		settings.backgroundColor = new int[] {0, 0, 0};
		settings.bloomEnabled = false;
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
		settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
	}

	@Override
    public void releaseResources() {
		super.releaseResources();
		if (shaderProgram != null) {
			shaderProgram.release();
			shaderProgram = null;
		}
		// The fragment shader compiled in the constructor is deleted after the program built from
		// it is released.
		GLES20.glDeleteShader(fragmentShaderId);
    }

	@Override
	public int getParticleResourceId() {
		// particle_7 is passed as the default resource for the stored preference.
		return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
	}
}
