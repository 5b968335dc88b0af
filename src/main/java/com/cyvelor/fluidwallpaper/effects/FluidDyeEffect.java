/*
 * Runs a dye-style fluid wallpaper effect on top of FluidBase, with its settings stored through
 * FluidShader12Prefs. The constructor compiles two fragment shaders into a simulation program and
 * an image program. loadAllSettings copies the stored preferences into the shared settings and
 * tileSize, and getControls and onControlChanged expose those same preference keys as sliders and
 * a checkbox. Each frame, drawFrame renders the dye texture through the image program into
 * fluidTarget, fills the output with the background, and then composites fluidTarget on top with
 * drawFinal.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader12Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.CheckboxItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.FloatSliderItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.IntSliderItem;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidDyeEffect extends FluidBase
{
	/**
	 * Offscreen target for the tiled dye image. createSimulationTextures creates it at dye
	 * resolution, releaseTextures deletes it, and drawFrame relies on it being non-null.
	 */
	FrameBufferTexture fluidTarget;

	/** Fragment shaders of the simulation and display programs. */
	protected int fluidShader;
	protected int displayShader;

	protected ShaderProgram simProgram;

	public FluidDyeEffect()
	{
		// vertexShader comes from the superclass and is shared by both programs, so it must
		// already be compiled when this constructor runs.
		displayShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_12_1), null);
		fluidShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10), null);

		simProgram = new ShaderProgram(vertexShader, fluidShader);
		imageProgram = new ShaderProgram(vertexShader, displayShader);
		// Attribute locations are looked up on the simulation program only.
		attribLocations = GlUtil.getAttribLocations(simProgram.program);
	}

	@Override
	public void onControlChanged(ControlItem item)
	{
		// Titles are matched exactly and case-sensitively, so each string here must equal the one
		// given in getControls, including the upper-case "VELOCITY_DISSIPATION".
		if(item.getTitle().equals("dye_resolution")) {
			// Resolution sliders are 1-based but the preference stores a 0-based index, so a
			// slider value of 3 is saved as index 2; getControls adds the 1 back.
			int res = ((IntSliderItem) item).getValue() - 1;
			FluidShader12Prefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("sim_resolution")) {
			int res = ((IntSliderItem) item).getValue() - 1;
			FluidShader12Prefs.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("density_dissipation")) {
			float res = ((FloatSliderItem) item).getValue();
			FluidShader12Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("VELOCITY_DISSIPATION")) {
			float res = ((FloatSliderItem) item).getValue();
			FluidShader12Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("pressure")) {
			float res = ((FloatSliderItem) item).getValue();
			FluidShader12Prefs.setPressure(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("vorticity")) {
			int res = ((IntSliderItem) item).getValue();
			FluidShader12Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("splat_radius")) {
			float res = ((FloatSliderItem) item).getValue();
			FluidShader12Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), res);
		} else if(item.getTitle().equals("colorful")) {
			boolean check = ((CheckboxItem) item).isChecked();
			FluidShader12Prefs.setColorful(FluidWallpaperApplication.getAppContext(), check);
		} else if(item.getTitle().equals("tile_size")) {
			float tileSize = ((FloatSliderItem) item).getValue();
			FluidShader12Prefs.setTileSize(FluidWallpaperApplication.getAppContext(), tileSize);
		} else {
			// Titles that do not match here, such as those of the mirror controls, are handled by
			// the superclass.
			super.onControlChanged(item);
		}

		// Set after every change, including changes handled by the superclass.
		AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
	}

	@Override
	protected void releaseTextures()
	{
		super.releaseTextures();
		// The null check lets releaseTextures run before creation or twice in a row.
		if(fluidTarget != null) {
			fluidTarget.deleteTexture();
			fluidTarget = null;
		}
	}

	@Override
	protected void randomizeColor(float[] color) {
		GlUtil.hsvToRgb((float)Math.random(), 1.0f, 0.5f, color);

		// Each channel is scaled to 15% of the random full-saturation, half-value color, so a
		// channel of 0.5 becomes 0.075.
		color[0] = (float)(color[0] * 0.15);
		color[1] = (float)(color[1] * 0.15);
		color[2] = (float)(color[2] * 0.15);
	}

	@Override
	protected void createSimulationTextures() {
		super.createSimulationTextures();

		// The size is derived from the dye resolution, not the simulation resolution.
		int fluidDim[] = computeTextureSize(settings.dyeResolution);

		FluidEngine.TextureFormats tf = formats;
		int type = tf.type;
		GlUtil.Size rgba16f = tf.rgba16f;
		// Linear filtering is used only when the formats report ready; otherwise sampling falls
		// back to nearest.
		int filtering = tf.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

		fluidTarget = new FrameBufferTexture(fluidDim[0], fluidDim[1], rgba16f.internalFormat, rgba16f.format, type, filtering, new float[]{0, 0, 0, 0});
	}

	@Override
	public List<ControlItem> getControls() {
		List<ControlItem> v = new ArrayList<ControlItem>();

		super.addMirrorControls(v);

		v.add(new FloatSliderItem("tile_size", R.string.tile_size, FluidShader12Prefs.getTileSize(FluidWallpaperApplication.getAppContext()), 1.0f, 10.0f, true));
		// The stored index is shown plus one, giving a range of 1 to 4; the simulation resolution
		// below uses 1 to 8.
		v.add(new IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader12Prefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
		v.add(new IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader12Prefs.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
		v.add(new FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader12Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0f, 4f, true));
		v.add(new FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader12Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0f, 4f, true));
		v.add(new FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader12Prefs.getPressure(FluidWallpaperApplication.getAppContext()), 0f, 1f, true));
		v.add(new IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader12Prefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
		// The slider runs from 1 to 100, and loadAllSettings divides the value by 100, so the
		// simulation sees 0.01 to 1.0.
		v.add(new FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader12Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1f, 100f, true));
		v.add(new CheckboxItem("colorful", R.string.fluid_colorful, FluidShader12Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));

		return v;
	}

	@Override
	protected void drawFrame(FrameBufferTexture target) {
		// Runs first, before frameCounter and timeValues are read into the uniforms below.
		updateTimeUniform();

		// Render the dye into the tiled image target
		imageProgram.bind();

		int width = fluidTarget.getWidth();
		int height = fluidTarget.getHeight();

		// The sampler uniform gets the texture unit index returned by bind.
		GLES20.glUniform1i(imageProgram.uniforms.get("iChannel0"), dye.front.bind(0));
		GLES20.glUniform1i(imageProgram.uniforms.get("iFrame"), frameCounter[0]);
		GLES20.glUniform1f(imageProgram.uniforms.get("iTime"), timeValues[0]);
		// The resolution uniform uses fluidTarget's size, not the final target's size.
		GLES20.glUniform2f(imageProgram.uniforms.get("iResolution"), width, height);
		GLES20.glUniform1f(imageProgram.uniforms.get("tileSize"), tileSize);

		drawQuad(fluidTarget);

		//To screen or background
		if (target == null || !settings.transparentBackground)
		{
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glEnable(GLES20.GL_BLEND);
		}
		else
		{
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		// With no background texture, the target is filled with the background color, which
		// loadAllSettings always sets to black.
		if (backgroundTexture == null) {
			drawColor(target, normalizeColor(settings.backgroundColor));
		} else {
			copyProgram.bind();
			// The background texture is bound to the same unit 0 used for the dye earlier; this is
			// possible because the image pass has already finished.
			GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
			drawQuad(target);
		}

		// Must come after the background pass so that the dye is composited over it.
		drawFinal(fluidTarget, target);
	}

	@Override
	protected void loadAllSettings() {
		Context context = FluidWallpaperApplication.getAppContext();

		// These read the resolution values derived from the stored indices that onControlChanged
		// writes.
		settings.dyeResolution = FluidShader12Prefs.getDyeResolution(context);
		settings.simResolution = FluidShader12Prefs.getSimResolution(context);

		settings.densityDissipation = FluidShader12Prefs.getDensityDissipation(context);
		settings.velocityDissipation = FluidShader12Prefs.getVelocityDissipation(context);
		settings.pressureAmount = FluidShader12Prefs.getPressure(context);
		settings.curlAmount = FluidShader12Prefs.getVorticity(context);
		settings.splatRadius = FluidShader12Prefs.getSplatRadius(context) / 100;

		// Shading, bloom and sunrays are forced off and the background is forced to black
		// regardless of the superclass defaults.
		settings.shadingEnabled = false;
		settings.colorfulEnabled = FluidShader12Prefs.isColorful(context);
		settings.backgroundColor = new int[] {0, 0, 0};
		settings.bloomEnabled = false;
		settings.sunraysEnabled = false;

		tileSize = FluidShader12Prefs.getTileSize(context);
	}

	@Override
	public void releaseResources() {
		// Each program reference is nulled after release so that a repeated call skips it.
		super.releaseResources();

		if(simProgram != null) {
			simProgram.release();
			simProgram = null;
		}

		if(imageProgram != null) {
			imageProgram.release();
			imageProgram = null;
		}

		GLES20.glDeleteShader(fluidShader);
		GLES20.glDeleteShader(displayShader);
	}

	@Override
	public SharedPreferences getPreferences() {
		// Gives the effect its own preference store, the same one used by the getters and setters
		// above.
		return FluidShader12Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
	}

	protected ShaderProgram imageProgram;
	/**
	 * Filled in the constructor from simProgram.
	 */
	Map<String, Integer> attribLocations;
	/**
	 * Loaded in loadAllSettings and passed each frame as the tileSize uniform.
	 */
	float tileSize;
}
