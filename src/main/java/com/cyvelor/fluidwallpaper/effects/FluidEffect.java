/*
 * Adds a particle splat layer on top of the fluid simulation from FluidBase: pointer moves and
 * pending splats in updateSplats emit particles, stepSimulation advances them and draws them into
 * dyeTexture, and drawFrame merges dyeTexture with the simulation's dye before the fluid shader
 * draws it to the screen. Control changes are saved to FluidParticle5Settings and set a
 * force-resize flag, and loadAllSettings copies those values into the shared settings object.
 * createSimulationTextures builds dyeTexture, scratchTexture, the particle system and the blend
 * pass together, and releaseTextures frees all of them.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle5Settings;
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
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FluidEffect extends FluidBase {
	/**
	 * Uniforms read by the blend pass; drawFrame rewrites alpha and inputImageTexture before each
	 * of its two draws.
	 */
	Map<String, UniformValue> pipelineUniforms = new ConcurrentHashMap<>();
	/**
	 * A one-element array reused for the alpha uniform, so no array is allocated per frame.
	 */
	float[] alphaBuffer = new float[1];
	/**
	 * Both are sized from settings.dyeResolution. dyeTexture collects the particle splats, and
	 * scratchTexture holds a copy of it during drawFrame.
	 */
	FrameBufferTexture dyeTexture, scratchTexture;
	RenderPass pipeline;

	// splat render parameters
	ParticleSystem splatRenderer;
	GlTexture particleTexture;
	/**
	 * Seconds of elapsed time that have not yet produced a particle. It grows while the budget
	 * rounds down to zero and is reset once particles are emitted.
	 */
	float splatCarry = 0;
	float[] ratioBuffer = new float[1];

	/**
	 * The ParticleSystem is given this same map when it is built, so later puts here change what
	 * it draws with.
	 */
	protected Map<String, UniformValue> rendererUniforms = new ConcurrentHashMap<String, UniformValue>();
	protected int fragmentShader;
	protected ShaderProgram program;
	/**
	 * Looked up once in the constructor; drawFrame reads the iResolution and iChannel0 entries.
	 */
	Map<String, Integer> uniformLocations;
	
	public FluidEffect()
	{
		// The shader id is kept so releaseResources can delete it after releasing the program.
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_5), null);
		program = new ShaderProgram(vertexShader, fragmentShader);
		uniformLocations =  GlUtil.getUniformLocations(program.program);
	}
	
	/**
	 * Dispatches on the item title, and the cast must match the item type that getControls creates
	 * for that title. Titles not matched here go to the superclass.
	 */
	@Override
	public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
		if(item.getTitle().equals("dye_resolution")) {
			ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
			// The resolution sliders are 1-based but an index is stored, so slider value 3 saves
			// index 2. getControls adds the 1 back.
			int id = sliderItem.getValue() - 1;
			FluidParticle5Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), id);
		}
		else if(item.getTitle().equals("sim_resolution")) {
			ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
			int id = sliderItem.getValue() - 1;
			FluidParticle5Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), id);
		}
		else if(item.getTitle().equals("density_dissipation")) {
			ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
			FluidParticle5Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
		}
		else if(item.getTitle().equals("VELOCITY_DISSIPATION")) {
			ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
			FluidParticle5Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
		}
		else if(item.getTitle().equals("pressure")) {
			ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
			FluidParticle5Settings.setPressure(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
		}
		else if(item.getTitle().equals("vorticity")) {
			ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
			FluidParticle5Settings.setVorticity(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
		}
		else if(item.getTitle().equals("splat_radius")) {
			ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
			FluidParticle5Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
		}
		else if(item.getTitle().equals("colorful")) {
			ShaderControlsAdapter.CheckboxItem checkboxItem = ((ShaderControlsAdapter.CheckboxItem) item);
			FluidParticle5Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
		}
		else if(item.getTitle().equals("shading")) {
			ShaderControlsAdapter.CheckboxItem checkboxItem = ((ShaderControlsAdapter.CheckboxItem) item);
			FluidParticle5Settings.setShading(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
		}
		else super.onControlChanged(item);

        // Runs for every control, including the ones handled by the superclass.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
	}

	@Override
	protected void updateSplats (float dt) {
		// Only one pending splat is handled per call, oldest first.
		if (pendingSplats.size() > 0) {
			splatRandom(pendingSplats.get(0));
			pendingSplats.remove(0);
		}

		// Acts as a flag: it stays 1 unless the particle budget rounds down to zero, and then it
		// blocks emission for the rest of the call.
		float emit_rate = 1;
		synchronized(pointers) {
			// The particle budget for this call is divided by the number of moved pointers.
			int count = 0;
			for (Integer id : pointers.keySet()) {
				if (pointers.get(id).moved)
					count++;
			}
			if(count > 0) {
				for (Integer id : pointers.keySet()) {
					PointerState p = pointers.get(id);
					if (p.moved) {
						p.moved = false;
						applyPointerSplat(p);
						if(emit_rate > 0){
							float particleQuantity = WallpaperSettings.getParticleQuantity(preferences);
							float delta = splatCarry + dt;
							float part = particleQuantity * delta;
							// The cast applies to part before the division. With quantity 300 and
							// delta 0.016, part is 4.8; two pointers give 4/2 = 2 particles each,
							// and three give 1. splatCarry changes only when split is zero, so
							// every pointer in a call gets the same split.
							int split = (int) part / count;
							// carry the elapsed time over until at least one particle can be emitted
							if(split <= 0) {
								splatCarry += dt;
								emit_rate = 0;
							}
							for(int j = 0; j < split; ++j) {
								float angle;
								if(p.deltaX == 0 && p.deltaY == 0)
									angle = (float)Math.random() * 2 * WallpaperSettings.HALF_TURN_RADIANS;
								else
									angle = (float)Math.atan2((double)p.deltaY, (double)p.deltaX);
								DebugLog.logMessage("angle=" + (angle / WallpaperSettings.HALF_TURN_RADIANS) + "PI");
								// Each channel is scaled by 1/0.15, about 6.67, before it is
								// handed to the particle system.
								splatColor[0] = p.color[0]/0.15f;
								splatColor[1] = p.color[1]/0.15f;
								splatColor[2] = p.color[2]/0.15f;
								// Maps the pointer position from 0..1 to -1..1; for example x =
								// 0.25 becomes -0.5.
								splatRenderer.emit(p.x * 2 - 1, p.y * 2 - 1, angle, splatColor, getPreferences());
							}
						}
					}
				}
			}
			// This also runs when no pointer moved, so carried time is dropped whenever a call
			// does not need to carry it.
			if(emit_rate > 0)
				splatCarry = 0;
		}
	}

	@Override
	protected void releaseTextures() {
		// Each object is set to null after it is freed, so a repeated call skips it and
		// createSimulationTextures can build fresh ones.
		super.releaseTextures();
		if (particleTexture != null) {
			particleTexture.deleteTexture();
			particleTexture = null;
		}
		if (dyeTexture != null) {
			dyeTexture.deleteTexture();
			dyeTexture = null;
		}
		if (scratchTexture != null) {
			scratchTexture.deleteTexture();
			scratchTexture = null;
		}
		if (splatRenderer != null) {
			splatRenderer.release();
			splatRenderer = null;
		}
		if (pipeline != null) {
			pipeline.destroy();
			pipeline = null;
		}
	}

	@Override
	protected void createSimulationTextures() {
		super.createSimulationTextures();
		final int[] dyeSize = computeTextureSize(settings.dyeResolution);
		particleTexture = GlUtil.blendWithDefault(WallpaperSettings.getDefaultParticleResourceId(getPreferences()), "particle_texture_1.webp", formats);
		dyeTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
		scratchTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
		// Set before the ParticleSystem is built, because the system receives this map.
		setTextureUniform(rendererUniforms, "inputImageTexture", particleTexture);
		// The aspect ratio is width over height; a 512x1024 dye target gives 0.5.
		splatRenderer = new ParticleSystem(rendererUniforms, dyeTexture, ( (float) dyeSize[0] ) /dyeSize[1], false);
		AlphaBlendProgram alphaBlendProgram = new AlphaBlendProgram();
		Quad quad = new Quad();
		// The pass keeps pipelineUniforms, which drawFrame updates before each draw.
		pipeline = new RenderPass(alphaBlendProgram, quad, pipelineUniforms, null);
	}

	@Override
	public List<ShaderControlsAdapter.ControlItem> getControls() {
		List<ShaderControlsAdapter.ControlItem> controlPanelItems = new ArrayList<>();

		super.addColorControls(controlPanelItems);
		super.addMirrorControls(controlPanelItems);

		// The slider shows the stored index plus one, in the range 1..4; the simulation slider
		// below uses 1..8.
		controlPanelItems.add(
				new ShaderControlsAdapter.IntSliderItem("dye_resolution",
						R.string.fluid_quality,
						FluidParticle5Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1,
						1, 4, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.IntSliderItem("sim_resolution",
						R.string.simulaiton_resolution,
						FluidParticle5Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1,
						1, 8, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.FloatSliderItem("density_dissipation",
						R.string.density_difussion,
						FluidParticle5Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
						0.0f, 4.0f, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION",
						R.string.velocity_diffusion,
						FluidParticle5Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
						0.0f, 4.0f, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.FloatSliderItem("pressure",
						R.string.fluid_pressure,
						FluidParticle5Settings.getPressure(FluidWallpaperApplication.getAppContext()),
						0.0f, 1.0f, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.IntSliderItem("vorticity",
						R.string.fluid_vorticity,
						FluidParticle5Settings.getVorticity(FluidWallpaperApplication.getAppContext()),
						0, 50, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.FloatSliderItem("splat_radius",
						R.string.splat_radius,
						FluidParticle5Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()),
						1.0f, 100.0f, true));
		controlPanelItems.add(
				new ShaderControlsAdapter.CheckboxItem("shading",
						R.string.fluid_shading,
						FluidParticle5Settings.isShading(FluidWallpaperApplication.getAppContext()),
						true));
		controlPanelItems.add(
				new ShaderControlsAdapter.CheckboxItem("colorful",
						R.string.fluid_colorful,
						FluidParticle5Settings.isColorful(FluidWallpaperApplication.getAppContext()),
						true));

		return controlPanelItems;
	}

	@Override
	public SharedPreferences getPreferences() {
		// Every setting in this class is read from and written to this one preferences store.
		return FluidParticle5Settings.getPrefs(FluidWallpaperApplication.getAppContext());
	}

	@Override
	protected void drawFrame(FrameBufferTexture targetFrameBuffer) {
		// Copies dye into scratch, refills dye from the simulation's dye, then blends the saved
		// scratch back over it. The two alpha-1 passes are plain copies because blending is off.
		updateTimeUniform();
		GLES20.glDisable(GLES20.GL_BLEND);
		alphaBuffer[0] = 1.0f;
		setFloatArrayUniform(pipelineUniforms, "alpha", alphaBuffer);
		setTextureUniform(pipelineUniforms, "inputImageTexture", dyeTexture);
		pipeline.setHook(scratchTexture);
		pipeline.draw();
		// Unbinds the simulation dye before it is read as the source of the second copy.
		dye.front.unbind();
		alphaBuffer[0] = 1.0f;
		setFloatArrayUniform(pipelineUniforms, "alpha", alphaBuffer);
		setTextureUniform(pipelineUniforms, "inputImageTexture", dye.front);
		pipeline.setHook(dyeTexture);
		pipeline.draw();

		copyProgram.bind();
		// Premultiplied "over" blending: dyeTexture becomes scratch + dyeTexture × (1 − scratch
		// alpha), so the saved particles cover the freshly copied simulation dye.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), scratchTexture.bind(0));
		drawQuad(dyeTexture);
		GLES20.glDisable(GLES20.GL_BLEND);

		// Blending is on when there is no target or the background is opaque, and the background
		// color is written without blending only for a transparent target.
		if(targetFrameBuffer == null || !settings.transparentBackground) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glEnable(GLES20.GL_BLEND);
		} else GLES20.glDisable(GLES20.GL_BLEND);
		drawColor(targetFrameBuffer, normalizeColor(settings.backgroundColor));

		program.bind();
		// width and height come from the superclass and give the shader its pixel size.
		GLES20.glUniform2f(uniformLocations.get("iResolution"), width, height);
		GLES20.glUniform1i(uniformLocations.get("iChannel0"), dyeTexture.bind(0));
		// Draws the merged dye to the default framebuffer (null target) with the fluid shader,
		// flipped.
		drawQuadFlipped(null, true);
		dyeTexture.unbind();
		scratchTexture.unbind();
	}

	@Override
	protected void stepSimulation(float dt) {
		// After the base step, the particles are advanced and drawn into dyeTexture, which
		// drawFrame reads.
		super.stepSimulation(dt);
		splatRenderer.update(dt);
		setTextureUniform(rendererUniforms, "inputImageTexture", particleTexture);
		// The ratio uniform is always set to 1 here.
		ratioBuffer[0] = 1.0f;
		setFloatArrayUniform(rendererUniforms, "ratio", ratioBuffer);
		splatRenderer.setTarget(dyeTexture);
		splatRenderer.draw();
	}

	@Override
	protected void loadAllSettings() {
		Context context = FluidWallpaperApplication.getAppContext();
		settings.dyeResolution = FluidParticle5Settings.getDyeResolutionSize(context);
		settings.simResolution = FluidParticle5Settings.getSimResolutionSize(context);
		settings.densityDissipation = FluidParticle5Settings.getDensityDissipation(context);
		settings.velocityDissipation = FluidParticle5Settings.getVelocityDissipation(context);
		settings.pressureAmount = FluidParticle5Settings.getPressure(context);
		settings.curlAmount = FluidParticle5Settings.getVorticity(context);
		// The slider range 1..100 becomes 0.01..1.0; for example 25 becomes 0.25.
		settings.splatRadius = FluidParticle5Settings.getSplatRadius(context) / 100.0f;
		settings.shadingEnabled = FluidParticle5Settings.isShading(context);
		settings.colorfulEnabled = FluidParticle5Settings.isColorful(context);
		// The background is always black here, and bloom and sunrays are switched off, but their
		// strengths are still loaded from preferences.
		settings.backgroundColor = new int[]{0, 0, 0};
		settings.bloomEnabled = false;
		settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
		settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
		settings.sunraysEnabled = false;
		settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
	}

	@Override
	public void releaseResources() {
		// The program is released and set to null before its fragment shader is deleted.
		super.releaseResources();

		if (program != null) {
			program.release();
			program = null;
		}

		GLES20.glDeleteShader(fragmentShader);
	}

	@Override
	public int getParticleResourceId() {
		// particle_7 is passed as the default when no particle image is stored.
		return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
	}
}
