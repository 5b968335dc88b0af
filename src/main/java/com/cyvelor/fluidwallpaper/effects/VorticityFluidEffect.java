/*
 * Runs the FluidBase fluid simulation but sends its final output through an extra shader stage.
 * drawFinal renders the source texture, together with a noise texture loaded from assets, into a
 * dye-sized intermediate target, then copies that target to the destination. Control edits persist
 * values through FluidVor1Settings and set the force-resize flag. loadAllSettings maps the stored
 * values into the shared settings, forcing a black background and turning off shading, bloom and
 * sunrays. The intermediate target is built in createSimulationTextures and freed in
 * releaseTextures; the program and shader are freed in releaseResources.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidVor1Settings;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VorticityFluidEffect extends FluidBase {
    /**
     * The field initializer runs after the FluidBase constructor, so vertexShader and
     * compileShader are available and the handle exists before the constructor links the program.
     */
    protected int vorticityShader2 = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_vor1), null);
    protected ShaderProgram vorticityProgram2;
    Map<String, Integer> uniformLocations;
    /**
     * Null before createSimulationTextures and after releaseTextures; drawFinal uses it without a
     * check.
     */
    FrameBufferTexture vorticityTarget;
    GlTexture noiseTexture3;

    public VorticityFluidEffect()
    {
        super();
        vorticityProgram2 = new ShaderProgram(vertexShader, vorticityShader2);
        // Locations are read once from the linked program and reused every frame in drawFinal.
        uniformLocations = GlUtil.getUniformLocations(vorticityProgram2.program);
        // Loaded once per instance and bound to texture unit 1 in each drawFinal call.
        noiseTexture3 = GlUtil.loadDefaultAsset("noise_fluid2.webp");
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {

        // Titles must match those in getControls exactly, and each cast must match the item type
        // created there, or the cast throws.
        if (item.getTitle().equals("dye_resolution")) {
            // The 1-based slider value is stored 0-based: slider 1 is stored as 0 and slider 4 as
            // 3.
            final int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidVor1Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("sim_resolution")) {
            final int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidVor1Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("density_dissipation")) {
            final float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidVor1Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            final float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidVor1Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("pressure")) {
            final float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidVor1Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("vorticity")) {
            final int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidVor1Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("splat_radius")) {
            final float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidVor1Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("colorful")) {
            final ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidVor1Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
        }
        else
            super.onControlChanged(item);

        // Runs after every branch, including changes passed to the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(FrameBufferTexture src, FrameBufferTexture dest) {
        // The program is bound before any glUniform call, because those calls apply to the
        // currently bound program; iTime is then set from timeValues[0].
        vorticityProgram2.bind();
        updateTimeUniform();
        // iResolution is the intermediate target size, which equals the dye size, not the size of
        // dest.
        GLES20.glUniform2f(uniformLocations.get("iResolution"), vorticityTarget.getWidth(), vorticityTarget.getHeight());
        GLES20.glUniform1f(uniformLocations.get("iTime"), timeValues[0]);
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), src.bind(0));
        GLES20.glUniform1i(uniformLocations.get("iChannel1"), noiseTexture3.bind(1));
        drawQuad(vorticityTarget);

        // Unit 0 is rebound to the intermediate result for the copy, replacing src, which was
        // bound there for the pass above.
        copyProgram.bind();
        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), vorticityTarget.bind(0));
        drawQuad(dest);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check and reset prevent a double delete and let createSimulationTextures
        // allocate a new target.
        if(vorticityTarget != null) {
            vorticityTarget.deleteTexture();
            vorticityTarget = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Each channel of the colour hsvToRgb writes is scaled to 15 percent, so 0.5 becomes
        // 0.075.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // The intermediate matches the dye size and rgba16f format, starts cleared to zero, and
        // uses linear filtering only when formats.halfFloat is set.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        GlUtil.Size format = formats.rgba16f;
        int filtering = formats.halfFloat ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        vorticityTarget = new FrameBufferTexture(dyeSize[0], dyeSize[1], format.internalFormat, format.format, type, filtering, new float[] {0, 0, 0, 0});
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        final List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        // The mirror controls come from the base class and are added first, so they lead the list.
        super.addMirrorControls(items);
        // Stored 0-based indices are shown plus one, giving slider ranges 1..4 for dye and 1..8
        // for sim.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidVor1Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true)); // dye res
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidVor1Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true)); // sim res
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidVor1Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true)); // density dissipation
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidVor1Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true)); // velocity dissipation
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidVor1Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true)); // pressure
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidVor1Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true)); // vorticity
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidVor1Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true)); // splat_radius

        return items;
    }

    @Override
    protected void loadAllSettings() {
        final Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidVor1Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidVor1Settings.getSimResolutionSize(context);
        settings.densityDissipation = FluidVor1Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidVor1Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidVor1Settings.getPressure(context);
        settings.curlAmount = FluidVor1Settings.getVorticity(context); // vorticity
        // The 1..100 slider value becomes 0.01..1.0; for example, 50 becomes 0.5.
        settings.splatRadius = FluidVor1Settings.getSplatRadius(context) / 100.0f;
        // These effects are forced off and the background forced black, whatever the stored
        // preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidVor1Settings.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // The program is released once and nulled, then the shader compiled in the field
        // initializer is deleted.
        if(vorticityProgram2 != null) {
            vorticityProgram2.release();
            vorticityProgram2 = null;
        }
        GLES20.glDeleteShader(vorticityShader2);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Gives callers the FluidVor1Settings store instead of the base class's.
        return FluidVor1Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
