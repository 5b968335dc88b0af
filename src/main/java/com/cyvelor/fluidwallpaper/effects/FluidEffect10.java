/*
 * Extends FluidEffect11's dye simulation with two extra full-screen passes after the parent's
 * final composite. First, fsh_fluid_4 reads the dye texture into a dye-sized ping-pong pair. Then
 * fsh_fluid_10 draws that result to the default framebuffer at surface size. Tunables live in
 * FluidShader4Settings: getControls builds sliders from the stored values, onControlChanged writes
 * them back and raises the force-resize flag, and loadAllSettings copies them into settings.
 * createSimulationTextures must run before drawFrame, because drawFrame and drawFinal dereference
 * doubleBuffer, and releaseTextures nulls it again.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader4Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;

public class FluidEffect10 extends FluidEffect11{
    /**
     * Shader handles are compiled in the constructor and deleted in releaseResources, after the
     * programs that link them are released.
     */
    protected int fluid4Shader; // shader
    protected int fluid10Shader;

    /**
     * program4 writes into doubleBuffer.back, and program10 reads doubleBuffer.front onto the
     * screen.
     */
    protected ShaderProgram program10, program4;


    /**
     * Sized to the dye resolution; it is created in createSimulationTextures and released and
     * nulled in releaseTextures.
     */
    com.cyvelor.fluidwallpaper.engine.PingPongPair doubleBuffer;

    public FluidEffect10() {
        super();
        // super() has already run at this point, so the vertexShader that is linked below comes
        // from the superclass.
        fluid4Shader = compileShader(GLES20.GL_FRAGMENT_SHADER,loadShaderSource(R.raw.fsh_fluid_4), null);
        fluid10Shader = compileShader(GLES20.GL_FRAGMENT_SHADER,loadShaderSource(R.raw.fsh_fluid_10), null);

        program10 = new ShaderProgram(vertexShader, fluid10Shader);
        program4 = new ShaderProgram(vertexShader, fluid4Shader);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem controlItem) {
        // Titles must match the keys given in getControls exactly, since equals is case-sensitive;
        // "VELOCITY_DISSIPATION" is upper case on both sides.
        if (controlItem.getTitle().equals("dye_resolution") ) {
            // The slider runs 1..4 but the setting is stored 0-based, so a slider value of 2 is
            // saved as 1; getControls adds the 1 back.
            int value = ((ShaderControlsAdapter.IntSliderItem)controlItem).getValue();
            value -= 1; // value starts with 0
            FluidShader4Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("sim_resolution") ) {
            int value = ((ShaderControlsAdapter.IntSliderItem)controlItem).getValue();
            value -= 1; // value starts with 0
            FluidShader4Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("density_dissipation") ) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)controlItem).getValue();
            FluidShader4Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("VELOCITY_DISSIPATION") ) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)controlItem).getValue();
            FluidShader4Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("pressure") ) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)controlItem).getValue();
            FluidShader4Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("vorticity") ) {
            // Vorticity is an integer slider (0..50), unlike the other physics values.
            int value = ((ShaderControlsAdapter.IntSliderItem)controlItem).getValue();
            FluidShader4Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("splat_radius") ) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)controlItem).getValue();
            FluidShader4Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        } else if(controlItem.getTitle().equals("colorful") ) {
            boolean value = ((ShaderControlsAdapter.CheckboxItem)controlItem).isChecked();
            FluidShader4Settings.setColorful(FluidWallpaperApplication.getAppContext(), value);
        } else {
            // Any title not handled here, such as mirror or background controls, goes to the
            // parent.
            super.onControlChanged(controlItem);
        }
        // Raised after every change, including delegated ones, so the engine rebuilds with the new
        // values.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(com.cyvelor.fluidwallpaper.engine.FrameBufferTexture sceneTexture, com.cyvelor.fluidwallpaper.engine.FrameBufferTexture background) {
        // The parent composites first; the two passes below then run on top of its output.
        super.drawFinal(sceneTexture, background);

        program4.bind();

        // The pair was created at dye size, so iResolution here matches the dye texture sampled
        // below.
        int bufferWidth = doubleBuffer.front.getWidth();
        int bufferHeight = doubleBuffer.front.getHeight();
        GLES20.glUniform1i(program4.uniforms.get("iChannel0"), dye.front.bind(0));
        GLES20.glUniform2f(program4.uniforms.get("iResolution"), (float)bufferWidth, (float)bufferHeight);
        // Rendering into back and then swapping leaves the fresh result in front, which is what
        // program10 samples.
        drawQuad(doubleBuffer.back);

        doubleBuffer.swap();

        // Final pass: the null target means the default framebuffer, sized by the surface width
        // and height.
        program10.bind();

        GLES20.glUniform2f(program10.uniforms.get("iResolution"), (float)width, (float)height);
        GLES20.glUniform1i(program10.uniforms.get("iChannel0"), doubleBuffer.front.bind(0));
        drawQuad(null);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();

        // The null check lets this run before createSimulationTextures or twice in a row.
        if (doubleBuffer != null) {
            doubleBuffer.release();
            doubleBuffer = null;
        }
    }

    @Override
    protected void randomizeColor(float  [] color) {
        // With full saturation and value 0.5, each channel is at most 0.5; scaling by 0.1 caps it
        // at 0.05, which gives faint splat colours.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);
        color[0] *= 0.1;
        color[1] *= 0.1;
        color[2] *= 0.1;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // The same size computation as the dye field, so this pair matches dye.front texel for
        // texel.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);

        int type = formats.type;
        GlUtil.Size rgba16f = formats.rgba16f;

        // Linear filtering is used only when formats.ready is set; otherwise filtering is nearest.
        int filterMode = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        float[] clearBg = { 0.0f,0.0f,0.0f,0.0f };
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture front = new
                com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(dyeSize[0], dyeSize[1], rgba16f.internalFormat, rgba16f.format,
                type, filterMode, clearBg);

        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture back = new
                com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(dyeSize[0], dyeSize[1], rgba16f.internalFormat, rgba16f.format,
                type, filterMode, new float[]{ 0.0f,0.0f,0.0f,0.0f });
        // Both textures start cleared to transparent black.
        doubleBuffer = new com.cyvelor.fluidwallpaper.engine.PingPongPair(front, back);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();
        // Order in the list: mirror controls, then these sliders, then background controls.
        addMirrorControls(controls);

        // The stored level is 0-based and is shown 1-based, mirroring the subtraction in
        // onControlChanged.
        int dyeLevel = FluidShader4Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1;
        controls.add(new ShaderControlsAdapter.IntSliderItem
                ("dye_resolution", R.string.fluid_quality, dyeLevel, 1, 4, true));

        int simLevel = FluidShader4Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1;
        controls.add(new ShaderControlsAdapter.IntSliderItem
                ("sim_resolution", R.string.simulaiton_resolution,  simLevel, 1, 8, true));

        float densityDissipation = FluidShader4Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.FloatSliderItem
                ("density_dissipation", R.string.density_difussion, densityDissipation, 0, 4, true));
        float velocityDissipation = FluidShader4Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.FloatSliderItem
                ("VELOCITY_DISSIPATION", R.string.velocity_diffusion, velocityDissipation, 0, 4, true));

        float pressure = FluidShader4Settings.getPressure(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.FloatSliderItem
                ("pressure", R.string.fluid_pressure, pressure, 0, 1, true));

        int vorticity = FluidShader4Settings.getVorticity(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.IntSliderItem
                ("vorticity", R.string.fluid_vorticity,  vorticity, 0, 50, true));

        float splatRadius = FluidShader4Settings.getSplatRadius(FluidWallpaperApplication.getAppContext());
        // Range 1..100; loadAllSettings divides by 100, so the simulation sees 0.01..1.0.
        controls.add(new ShaderControlsAdapter.FloatSliderItem
                ("splat_radius", R.string.splat_radius, splatRadius, 1, 100, true));

        boolean colorful = FluidShader4Settings.isColorful(FluidWallpaperApplication.getAppContext());
        controls.add(new ShaderControlsAdapter.CheckboxItem
                ("colorful", R.string.fluid_colorful, colorful, true));

        super.addBackgroundControls(controls);
        return controls;
    }

    @Override
    protected void drawFrame(com.cyvelor.fluidwallpaper.engine.FrameBufferTexture target) {
        // Handle time
        updateTimeUniform();

        // loadAllSettings sets both bloom and sunrays to false, so with those settings these
        // branches are skipped.
        if (settings.bloomEnabled) {
            applyBloom(dye.front, bloom);
        }
        if (settings.sunraysEnabled) {
            blurSunrays(dye.front, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }
        // Premultiplied-alpha blending applies when drawing to screen or to an opaque background;
        // a transparent offscreen target is written without blending.
        if (target == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Without fluidBuffer, the pair's front is filled with settings.backgroundColor, which
        // loadAllSettings sets to black.
        if (fluidBuffer == null) {
            drawColor(doubleBuffer.front, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), fluidBuffer.bind(0));
            drawQuad(doubleBuffer.front);
        }

        // doubleBuffer.front is passed as the background; drawFinal then renders into back and
        // swaps the pair.
        drawFinal(dye.front, doubleBuffer.front);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();

        // The Size getters are used here, while the controls work with the 0-based level indices.
        settings.dyeResolution = FluidShader4Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidShader4Settings.getSimResolutionSize(context);

        settings.densityDissipation = FluidShader4Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader4Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader4Settings.getPressure(context);
        settings.curlAmount = FluidShader4Settings.getVorticity(context);
        // Converts the 1..100 slider value to a 0.01..1.0 radius; for example, 25 becomes 0.25.
        settings.splatRadius = FluidShader4Settings.getSplatRadius(context) / 100.f;
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader4Settings.isColorful(context);

        settings.backgroundColor = new int[]{ 0, 0, 0 };
        settings.bloomEnabled = false;

        // Bloom and sunray tuning is read through getPreferences, which returns
        // FluidShader4Settings' preferences.
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences());
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences());

        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences());
    }

    @Override
    public void releaseResources() {
        // Programs are released before their shaders are deleted, and the null checks make a
        // repeated call skip the programs.
        super.releaseResources();

        if (program10 != null) {
            program10.release();
            program10 = null;
        }
        if (program4 != null) {
            program4.release();
            program4 = null;
        }

        GLES20.glDeleteShader(fluid10Shader);
        GLES20.glDeleteShader(fluid4Shader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Points the inherited settings helpers at this effect's own preference store.
        return FluidShader4Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
