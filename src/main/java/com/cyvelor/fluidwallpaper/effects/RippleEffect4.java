/*
 * Draws a ripple effect with two render passes that share one quad. A vorticity shader reads
 * fluidBuffer into an offscreen inputTexture, and a blur program then draws inputTexture with no
 * hook set. resetTime builds inputTexture, with a width from the stored buffer size and a height
 * that keeps the surface aspect ratio, so it must run before onInit draws. The background texture
 * comes from preferences and falls back to a bundled asset; the controls expose buffer size and
 * background options.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.RippleShaderPrefs;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RippleEffect4 extends FluidEngine {
	protected Map<String, ShaderProgram.UniformValue> vorticityUniforms = new ConcurrentHashMap<>();

	protected Map<String, ShaderProgram.UniformValue> blurUniforms = new ConcurrentHashMap<>();
	final static String channel0Name = "iChannel0";

	FrameBufferTexture inputTexture;
	RenderPass vorticityPass = null;
	RenderPass blurPass = null;

	public RippleEffect4() {
		// One quad is shared by both passes.
		Quad quad = new Quad();

		{
			ShaderProgram vorticity = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_vor2);
			vorticityPass = new RenderPass(vorticity, quad, vorticityUniforms, null);
		}

		{
			// The blur program is built from constructor arguments rather than a raw shader
			// resource.
			ShaderProgram blur = new ShaderProgram(false, 2);
			blurPass = new RenderPass(blur, quad, blurUniforms, null);
		}
	}

	private void releaseInputTexture() {
		if (inputTexture != null) {
			inputTexture.deleteTexture();
			inputTexture = null;
		}
	}

	@Override
	public List<ShaderControlsAdapter.ControlItem> getControls() {
		final List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
		// The stored 0-based buffer size index is shown 1-based with a range of 1 to 4;
		// onControlChanged subtracts 1 before saving.
		items.add(new ShaderControlsAdapter.IntSliderItem("buffer_size", R.string.fluid_quality, 1 + RippleShaderPrefs.getBufferSizeIndex(FluidWallpaperApplication.getAppContext()), 1, 4, true));
		addBackgroundControls(items);

		return items;
	}

	@Override
	public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
		// The superclass handles its own controls first; the titles below are then matched, and
		// the force-resize flag is set for every control.
		super.onControlChanged(control);

		if (control.getTitle().equals("ripple_size")) {
			int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
			RippleShaderPrefs.setRippleSize(FluidWallpaperApplication.getAppContext(), value);
		} else
		if (control.getTitle().equals("buffer_size")) {
			int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
			RippleShaderPrefs.setBufferSizeIndex(FluidWallpaperApplication.getAppContext(), value - 1);
		} else
		if (control.getTitle().equals("custom_background_image")) {
			boolean value = ((ShaderControlsAdapter.ImageToggleItem)control).isChecked();
			WallpaperSettings.setCustomBackgroundImage(RippleShaderPrefs.getPreferences(FluidWallpaperApplication.getAppContext()), value);
		}
		AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
	}

	@Override
	protected void loadBackgroundTexture() {
		// The previous texture is deleted first, so a null prefs store leaves no background
		// texture at all.
		if (backgroundTexture != null) {
			backgroundTexture.deleteTexture();
			backgroundTexture = null;
		}

		SharedPreferences prefs = getPreferences();
		if (prefs == null) {
			return;
		}

		if (!WallpaperSettings.isCustomBackgroundImage(prefs)) {
			// hasDefaultImage always returns true here, so the bundled asset loads whenever custom
			// images are off.
			if (hasDefaultImage())
				backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
			return;
		}

		boolean isPath = WallpaperSettings.isPath(prefs);
		String fileUriStr = WallpaperSettings.getBackgroundUri(prefs);
		// An empty or null URI falls back to the bundled asset, as does a bitmap that fails to
		// load or is already recycled.
		if (TextUtils.isEmpty(fileUriStr)) {
			backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
			return;
		}
		Bitmap bitmap = GlUtil.loadBitmap(fileUriStr, isPath);
		 if (bitmap != null && !bitmap.isRecycled()) {
			 GLES20.glDisable(GLES20.GL_BLEND);
			 backgroundTexture = new GlTexture(bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
			 // The bitmap is recycled right after the GlTexture is created from it and is not used
			 // again.
			 bitmap.recycle();
		 } else
		 {
			 backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
		 }
	}

	@Override
	public void onInit() {
		super.onInit();

		// A zero or negative surface size skips drawing but leaves the superclass's onInit work
		// done.
		if (width <= 0 || height <= 0)
			return;

		computeDeltaTime();
		updateTimeUniform();

		// mouseValues is reused to carry inputTexture's size into iResolution, so any mouse data
		// it held is overwritten. inputTexture must already exist here, which resetTime provides.
		mouseValues[0] = inputTexture.getWidth();
		mouseValues[1] = inputTexture.getHeight();
		setFloatArrayUniform(vorticityUniforms, "iResolution", mouseValues);
		setTextureUniform(vorticityUniforms, channel0Name, fluidBuffer);
		setFloatArrayUniform(vorticityUniforms, "iTime", timeValues);
		vorticityPass.setHook(inputTexture);
		vorticityPass.draw();

		// The viewport is set back to the full surface before the blur pass, which runs with a
		// null hook.
		GLES20.glViewport(0, 0, width, height);

		// The blur reads the inputTexture just written by the vorticity pass, so the two draws
		// must stay in this order.
		setTextureUniform(blurUniforms, "inputImageTexture", inputTexture);
		blurPass.setHook(null);
		blurPass.draw();

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	protected boolean isSupported() {
		return true;
	}

	@Override
	public void resetTime() {
		releaseInputTexture();

		// The blurred background is rendered before the new inputTexture is created; the old
		// inputTexture is already released.
		renderBlurredBackground(width, height);

		// Create new textures based on the current resolution
		{
			int bufferSize = RippleShaderPrefs.getBufferSize(FluidWallpaperApplication.getAppContext());
			// The height keeps the surface aspect ratio, with the multiplication done before the
			// integer division. For example, a 1080 by 2340 surface with a buffer size of 512
			// gives 2340 * 512 / 1080 = 1109. The width must be non-zero.
			int bufferHeight = height * bufferSize / width;
			inputTexture = new FrameBufferTexture(bufferSize, bufferHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
			// The vorticity pass's hook is pointed at the new texture, since the old one was just
			// deleted.
			vorticityPass.setHook(inputTexture);
		}
	}

	@Override
	public void releaseResources() {
		super.releaseResources();

		// Passes are destroyed only if present and then nulled, and the input texture is released
		// last.
		if (blurPass != null) {
			blurPass.destroy();
			blurPass = null;
		}
		if (vorticityPass != null) {
			vorticityPass.destroy();
			vorticityPass = null;
		}
		releaseInputTexture();
	}

	@Override
	public SharedPreferences getPreferences() {
		// The same store is read by loadBackgroundTexture and written by onControlChanged for the
		// custom background toggle.
		return RippleShaderPrefs.getPreferences(FluidWallpaperApplication.getAppContext());
	}

	@Override
	protected boolean hasDefaultImage() {
		return true;
	}

	@Override
	public void onTouchDown(float x, float y, int pointerId) {
		super.onTouchDown(x, y, pointerId);
	}

	@Override
	public void onTouchMove(float x, float y, int pointerId) {
		super.onTouchMove(x, y, pointerId);
	}
}
