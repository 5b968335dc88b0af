/*
 * Renders the fluid dye through two extra fragment-shader passes and then composites the result
 * over a background. loadAllSettings copies the FluidShader13Settings values into the inherited
 * settings object and into tileSize and marginSize. getControls and onControlChanged show and save
 * those same keys. createSimulationTextures allocates pingTarget and outputTarget at dye
 * resolution. drawFrame then runs pass one from dye.front into pingTarget and pass two from
 * pingTarget into outputTarget, draws the background, and draws outputTarget over it.
 * releaseTextures frees the two targets, and releaseResources frees the three programs and the
 * three shaders.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader13Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidEffect6 extends FluidBase {
    protected int baseShader;
    /**
     * Field initializers run after the FluidBase constructor and before the constructor body, so
     * both pass shaders are compiled by the time the constructor links them with vertexShader.
     */
    protected int shaderPassOne = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_13_1), null);
    protected int shaderPassTwo = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_13_2), null);
    protected ShaderProgram baseProgram;
    protected ShaderProgram passOneProgram;
    protected ShaderProgram passTwoProgram;

    protected FrameBufferTexture pingTarget;
    protected FrameBufferTexture outputTarget;
    /**
     * Filled by loadAllSettings and sent to pass one on every frame. marginSize comes from an
     * integer slider but is held as a float, so it can go straight to glUniform1f.
     */
    float tileSize;
    float marginSize;
    /**
     * Maps uniform names to locations for baseProgram's linked program, and is read once in the
     * constructor.
     */
    Map<String, Integer> uniformLocations;

    public FluidEffect6() {
        baseShader = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10), null);
        baseProgram = new ShaderProgram(vertexShader, baseShader);
        passOneProgram = new ShaderProgram(vertexShader, shaderPassOne);
        passTwoProgram = new ShaderProgram(vertexShader, shaderPassTwo);
        uniformLocations = GlUtil.getUniformLocations(baseProgram.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        if(control.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            // The slider shows the resolution 1-based, but the index is stored 0-based, so a
            // slider value of 3 is saved as 2. This undoes the +1 added in getControls.
            FluidShader13Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), item.getValue() - 1);
        } else if(control.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader13Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), item.getValue() - 1);
        } else if(control.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader13Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader13Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if (control.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader13Settings.setPressure(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader13Settings.setVorticity(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader13Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if(control.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem item = (ShaderControlsAdapter.CheckboxItem) control;
            FluidShader13Settings.setColorful(FluidWallpaperApplication.getAppContext(), item.isChecked());
        }else if (control.getTitle().equals("tile_size")) {
            ShaderControlsAdapter.FloatSliderItem item = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader13Settings.setTileSize(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else if (control.getTitle().equals("margin_size")) {
            ShaderControlsAdapter.IntSliderItem item = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader13Settings.setMarginSize(FluidWallpaperApplication.getAppContext(), item.getValue());
        } else super.onControlChanged(control);
        // The force-resize flag is raised after every branch, including controls that the
        // superclass handled.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // Each field is set to null after its texture is deleted, so a repeated release skips
        // targets that are already gone.
        if(pingTarget != null) { pingTarget.deleteTexture(); pingTarget = null; }
        if(outputTarget != null) { outputTarget.deleteTexture(); outputTarget = null; }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Takes a random hue at full saturation and value 0.5, then scales each channel to 15%. A
        // channel at 0.5 ends up at 0.075, which keeps the injected dye dim.
        GlUtil.hsvToRgb((float) Math.random(), 1, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // Both targets share the dye size, so pass two reads pingTarget one texel per output
        // texel.
        int[] dim = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        GlUtil.Size fboSize = formats.rgba16f;
        // Uses linear filtering only when formats.ready is set, and nearest filtering otherwise.
        // Both targets start cleared to transparent black.
        int param = formats.ready ? GL_LINEAR : GL_NEAREST;
        outputTarget = new FrameBufferTexture(dim[0], dim[1], fboSize.internalFormat, fboSize.format,type, param, new float[] {0, 0, 0, 0});
        pingTarget = new FrameBufferTexture(dim[0], dim[1], fboSize.internalFormat, fboSize.format,type, param, new float[] {0, 0, 0, 0});
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> result = new ArrayList<>();
        // The tile size slider runs from 1 to 20 and the margin slider from 0 to 5. The resolution
        // sliders add 1 to the stored index, so index 0 is shown as 1.
        result.add(new ShaderControlsAdapter.FloatSliderItem("tile_size", R.string.tile_size, FluidShader13Settings.getTileSize(FluidWallpaperApplication.getAppContext()), 1, 20, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("margin_size", R.string.margin_size, FluidShader13Settings.getMarginSize(FluidWallpaperApplication.getAppContext()), 0, 5, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader13Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader13Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader13Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader13Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader13Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        result.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader13Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        result.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader13Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));
        result.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader13Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return result;
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        // The order of steps matters here. Pass one must write pingTarget before pass two binds it
        // as input, and outputTarget must be complete before drawFinal reads it.
        updateTimeUniform();

        // Pass one samples dye.front and writes pingTarget; iResolution is pingTarget's size.
        passOneProgram.bind();
        int width = pingTarget.getWidth();
        int height = pingTarget.getHeight();
        glUniform1i(passOneProgram.uniforms.get("iChannel0"), dye.front.bind(0));
        glUniform2f(passOneProgram.uniforms.get("iResolution"), width, height);
        glUniform1f(passOneProgram.uniforms.get("tileSize"), tileSize);
        glUniform1f(passOneProgram.uniforms.get("marginSize"), marginSize);
        drawQuad(pingTarget);

        passTwoProgram.bind();
        width = outputTarget.getWidth();
        height = outputTarget.getHeight();
        // The result of pass one becomes the only texture input of pass two, on unit 0.
        glUniform1i(passTwoProgram.uniforms.get("iChannel0"), pingTarget.bind(0));
        glUniform2f(passTwoProgram.uniforms.get("iResolution"), width, height);
        drawQuad(outputTarget);

        // Enables GL_ONE / GL_ONE_MINUS_SRC_ALPHA blending when drawing to the default framebuffer
        // (target null) or when the background is opaque. Otherwise blending is off, so the
        // background's alpha is written unchanged.
        if(target == null || !settings.transparentBackground) {
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glEnable(GL_BLEND);
        } else { // transparent background
            glDisable(GL_BLEND);
        }

        // Without a background texture, the area is filled with settings.backgroundColor, which
        // loadAllSettings always sets to black.
        if(backgroundTexture == null) {
            drawColor(target, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(target);
        }

        // Draws the two-pass result over the background under the blend state chosen above.
        drawFinal(outputTarget, target);
    }

    @Override
    protected void loadAllSettings() {
        // Dye and sim sizes come from getDyeSize and getSimSize, not from the index getters that
        // the sliders use.
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShader13Settings.getDyeSize(context);
        settings.simResolution = FluidShader13Settings.getSimSize(context);
        settings.densityDissipation = FluidShader13Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader13Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader13Settings.getPressure(context);
        settings.curlAmount = FluidShader13Settings.getVorticity(context);
        // The stored splat radius is on the slider's 1–100 scale and becomes 0.01–1.0 here; for
        // example, 25 becomes 0.25.
        settings.splatRadius = FluidShader13Settings.getSplatRadius(context) / 100.0f;
        // Shading, bloom and sunrays are always turned off for this effect.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader13Settings.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;

        tileSize = FluidShader13Settings.getTileSize(context);
        marginSize = FluidShader13Settings.getMarginSize(context);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Each program is released and set to null only when it is present, so a repeated call
        // skips the programs.
        if(baseProgram != null) { baseProgram.release(); baseProgram = null; }
        if(passOneProgram != null) { passOneProgram.release(); passOneProgram = null; }
        if(passTwoProgram != null) { passTwoProgram.release(); passTwoProgram = null; }
        // The shader objects are deleted after the programs that use them have been released.
        glDeleteShader(baseShader);
        glDeleteShader(shaderPassOne);
        glDeleteShader(shaderPassTwo);
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidShader13Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
