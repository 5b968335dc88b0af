/*
 * Renders the dye field through a tile fragment shader into an offscreen texture, then draws a
 * background and composites that texture over it. Its settings live in FluidShader10Prefs.
 * loadAllSettings copies them into the base settings and the two tile fields, getControls builds
 * the editing UI from the same prefs, and onControlChanged writes edits back and sets the
 * force-resize flag. createSimulationTextures sizes renderTarget, which drawFrame needs before it
 * can run. releaseTextures and releaseResources free the target, programs and shaders.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader10Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidEffect2 extends FluidBase {
    protected int mainShader;
    /**
     * A field initializer runs after super() returns but before the constructor body, so the tile
     * shader is compiled before mainShader.
     */
    protected int tileShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10_1), null);
    protected ShaderProgram mainProgram;
    protected ShaderProgram tileProgram;
    /**
     * Filled in the constructor from mainProgram's linked program, not from tileProgram.
     */
    Map<String, Integer> uniformLocations;

    FrameBufferTexture renderTarget;
    /**
     * Read from prefs in loadAllSettings and pushed to the tile shader as uniforms on every frame.
     */
    float tileSize;
    float sizeVariety;

    public FluidEffect2() {
        super();
        mainShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10), null);
        mainProgram = new ShaderProgram(vertexShader, mainShader);
        tileProgram = new ShaderProgram(vertexShader, tileShader);
        // Needs mainProgram to be linked first, which is why it comes after the two ShaderProgram
        // constructions.
        uniformLocations = GlUtil.getUniformLocations(mainProgram.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem configItem) {
        if (configItem.getTitle().equals("dye_resolution")) {
            // The slider is 1-based and the prefs hold a 0-based index, so a slider value of 3 is
            // stored as index 2; getControls adds the 1 back.
            int dyeResolution = ((ShaderControlsAdapter.IntSliderItem) configItem).getValue() - 1;
            FluidShader10Prefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), dyeResolution);
        } else if (configItem.getTitle().equals("sim_resolution")) {
            int simResolution = ((ShaderControlsAdapter.IntSliderItem) configItem).getValue() - 1;
            FluidShader10Prefs.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), simResolution);
        } else if (configItem.getTitle().equals("density_dissipation")) {
            FluidShader10Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else if (configItem.getTitle().equals("VELOCITY_DISSIPATION")) {
            FluidShader10Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else if (configItem.getTitle().equals("pressure")) {
            FluidShader10Prefs.setPressure(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else if (configItem.getTitle().equals("vorticity")) {
            // Vorticity is an IntSliderItem while pressure and splat radius are FloatSliderItems,
            // and each cast must match the item type that getControls creates for that title.
            FluidShader10Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.IntSliderItem) configItem).getValue());
        } else if (configItem.getTitle().equals("splat_radius")) {
            FluidShader10Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else if (configItem.getTitle().equals("colorful")) {
            FluidShader10Prefs.setColorful(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.CheckboxItem) configItem).isChecked());
        } else if (configItem.getTitle().equals("tile_size")) {
            FluidShader10Prefs.setTileSize(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else if(configItem.getTitle().equals("tile_variety")) {
            FluidShader10Prefs.setTileVariety(FluidWallpaperApplication.getAppContext(), ((ShaderControlsAdapter.FloatSliderItem) configItem).getValue());
        } else {
            // Any title not matched above is left to the base class.
            super.onControlChanged(configItem);
        }
        // Runs after every branch, including the delegated one, so each control edit sets the
        // flag.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check makes a call before createSimulationTextures, or a repeated call, do
        // nothing extra.
        if (renderTarget != null) {
            renderTarget.deleteTexture();
            renderTarget = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // The hue is random in [0, 1), with saturation 1 and value 0.5.
        GlUtil.hsvToRgb(
            (float) Math.random(),
            1.0f, 0.5f,
            color);

        // The double product is narrowed back to float by the compound assignment; for example, a
        // channel of 0.5 becomes 0.075.
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // The target is sized from the dye resolution rather than the simulation resolution, so
        // the tile pass runs at the dye texture's scale.
        int[] renderResolution = computeTextureSize(settings.dyeResolution);

        FluidEngine.TextureFormats formats = this.formats;
        int type = formats.type;
        GlUtil.Size fmt = formats.rgba16f;
        // Linear filtering is used only when formats.ready is set; otherwise nearest sampling is
        // used.
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        renderTarget = new FrameBufferTexture(
                renderResolution[0],
                renderResolution[1],
                fmt.internalFormat,
                fmt.format,
                type,
                filtering,
                new float[] { 0,0,0,0 });
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();
        addMirrorControls(controls);
        // Tile size ranges from 1 to 10 and variety from 0 to 10, stored as the raw slider values.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("tile_size", R.string.tile_size, FluidShader10Prefs.getTileSize(FluidWallpaperApplication.getAppContext()), 1, 10, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("tile_variety", R.string.tile_variety, FluidShader10Prefs.getTileVariety(FluidWallpaperApplication.getAppContext()), 0, 10, true));
        // The slider range is 1 to 4, which maps to stored indices 0 to 3; the simulation slider's
        // 1 to 8 maps to indices 0 to 7.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader10Prefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader10Prefs.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader10Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader10Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader10Prefs.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader10Prefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // The radius is edited as 1 to 100 percent, and loadAllSettings divides it by 100, so 25
        // becomes 0.25.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader10Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader10Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return controls;
    }

    // Renders the tiled pass into renderTarget, draws the background and then composites both.
    @Override
    protected void drawFrame(FrameBufferTexture baseBackbuffer) {
        // Updated before any pass binds a program, so this frame's time is current.
        updateTimeUniform();

        ShaderProgram pro = tileProgram;
        tileProgram.bind();
        FrameBufferTexture target = renderTarget;

        // The size comes from renderTarget, so createSimulationTextures must have run already or
        // these calls throw on null.
        int width = renderTarget.getWidth();
        int height = renderTarget.getHeight();

        // bind(0) returns the unit number that the sampler uniform is set to. Each name looked up
        // here must be an active uniform of the tile shader, or intValue() throws on null.
        GLES20.glUniform1i(pro.uniforms.get("iChannel0").intValue(), dye.front.bind(0));
        GLES20.glUniform2f(pro.uniforms.get("iResolution").intValue(), width, height);
        GLES20.glUniform1f(pro.uniforms.get("tileSize").intValue(), tileSize);
        GLES20.glUniform1f(pro.uniforms.get("sizeVariety").intValue(), sizeVariety);

        // This pass writes into renderTarget, not into the backbuffer.
        drawQuad(target);

            // When drawing into a supplied backbuffer with a transparent background, blending is
            // off. Otherwise the factors ONE and ONE_MINUS_SRC_ALPHA give src + dst × (1 −
            // srcAlpha), which is premultiplied-alpha blending.
            if(baseBackbuffer != null && settings.transparentBackground)
                GLES20.glDisable(GLES20.GL_BLEND);
            else {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glEnable(GLES20.GL_BLEND);
            }

                if(backgroundTexture == null) {
                // loadAllSettings always sets backgroundColor to {0, 0, 0}, so this branch fills
                // with black.
                float[] rgb = normalizeColor(settings.backgroundColor);
                drawColor(baseBackbuffer, rgb);
            } else {
                // copyProgram comes from the base class and copies backgroundTexture onto the
                // backbuffer.
                ShaderProgram sp = copyProgram;
                sp.bind();
                // Unit 0 is reused here because the tile pass no longer needs dye.front.
                GLES20.glUniform1i(sp.uniforms.get("uTexture").intValue(), backgroundTexture.bind(0));
                drawQuad(baseBackbuffer);
            }
        // Runs last so the tiled result lands on top of whichever background was just drawn.
        drawFinal(renderTarget, baseBackbuffer);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Reads the resolution value itself, not the slider index that onControlChanged stores.
        settings.dyeResolution = FluidShader10Prefs.getDyeResolution(context);
        settings.simResolution = FluidShader10Prefs.getSimResolution(context);
        settings.densityDissipation = FluidShader10Prefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader10Prefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader10Prefs.getPressure(context);
        settings.curlAmount = FluidShader10Prefs.getVorticity(context);
        //splat radius is stored as a percentage
        settings.splatRadius = FluidShader10Prefs.getSplatRadius(context) / 100.0f;
        // Shading, bloom and sunrays are forced off here whatever the prefs hold, and getControls
        // offers no controls for them.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader10Prefs.isColorful(context);
        // A fresh array is made on each load, so no other holder shares it.
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;

        tileSize = FluidShader10Prefs.getTileSize(context);
        sizeVariety = FluidShader10Prefs.getTileVariety(context);
    }

    @Override
    public void releaseResources() {
        // The base resources are released first; then this class's two programs are released, and
        // after them the shaders that were attached to them.
        super.releaseResources();

        if(mainProgram != null) {
            mainProgram.release();
            mainProgram = null;
        }

        if(tileProgram != null) {
            tileProgram.release();
            tileProgram = null;
        }
        GLES20.glDeleteShader(mainShader);
        GLES20.glDeleteShader(tileShader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // This is the same prefs store that getControls, onControlChanged and loadAllSettings use.
        return FluidShader10Prefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
