/*
 * Runs the fluid simulation from FluidBase and adds a feedback pass on top of it. Each frame, the
 * main fragment shader reads its own previous output from a pair of dye-sized targets, together
 * with the current dye texture. It writes into the other target, the pair is swapped, and the
 * newest result is composited over a background. Control edits persist values through
 * FluidShader14Settings and set the force-resize flag. loadAllSettings copies the stored values
 * into the shared settings object. GL programs and shaders are built in field initializers and the
 * constructor, and freed by releaseTextures and releaseResources.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader14Settings;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DyeFluidEffect2 extends FluidBase {

    // 主着色器
    protected int mainShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_14_1), null);
    // 辅助着色器
    protected int auxShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_9), null);

    //  辅助着色器
    protected ShaderProgram auxProgram;
    // 主着色器
    protected ShaderProgram mainProgram;
    Map<String, Integer> uniformLocations;
    // 用于双缓冲渲染
    PingPongPair pingPongTargets;

    // 用已编译的着色器创建着色器程序
    public DyeFluidEffect2(){
        super();
        auxProgram = new ShaderProgram(vertexShader, auxShader);
        mainProgram = new ShaderProgram(vertexShader, mainShader);
        this.uniformLocations = GlUtil.getUniformLocations(auxProgram.program); // 获取辅助着色器的uniform变量位置
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Titles match exactly and are case-sensitive. Each branch casts to the slider or checkbox
        // type that getControls creates for that title, so a title or item type changed in one
        // method must change in the other or the cast throws.
        if (item.getTitle().equals("dye_resolution")) {//如果是分辨率变化
            // Sliders show 1-based levels while storage is 0-based: slider 1 is stored as 0 and
            // slider 4 as 3; getControls adds the 1 back.
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;//获取新的值
            FluidShader14Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);//调整配置
        }
        else if (item.getTitle().equals("sim_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShader14Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("density_dissipation")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader14Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader14Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("pressure")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader14Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("vorticity")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader14Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("splat_radius")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader14Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkboxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidShader14Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkboxItem.isChecked());
        }
        else {
            super.onControlChanged(item);//父类FluidBase中的onControlChanged方法
        }
        // Runs after every branch, including the one handled by the base class, so any control
        // change sets the resize flag.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    //pingPongTargets主要用于迭代，因此比较特殊
    @Override
    protected void releaseTextures() {
        super.releaseTextures();

        // The null check and reset keep a second call from releasing the pair twice, and let
        // createSimulationTextures build a fresh pair.
        if (pingPongTargets != null) {
            pingPongTargets.release();
            pingPongTargets = null;
        }
    }

    //  返回较暗的颜色
    @Override
    protected void randomizeColor(float[] color) {
        // Each channel of the colour hsvToRgb writes is scaled to 15 percent, so 0.5 becomes
        // 0.075; the products are computed in double and narrowed back to float.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        //初始化pingPong
        final int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        final GlUtil.Size rgbaSize = formats.rgba16f;
        // Linear filtering only when formats.halfFloat is set, nearest otherwise.
        int filtering = formats.halfFloat ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        FrameBufferTexture a = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgbaSize.internalFormat, rgbaSize.format, type, filtering, new float[] {0, 0, 0, 0});
        FrameBufferTexture b = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgbaSize.internalFormat, rgbaSize.format, type, filtering, new float[] {0, 0, 0, 0});
        pingPongTargets = new PingPongPair(a, b);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        final List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        // Stored 0-based indices are shown plus one: dye levels 0..3 appear as 1..4 and sim levels
        // 0..7 as 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader14Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true)); // dye res
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader14Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true)); // sim res
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader14Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true)); // density dissipation
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader14Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true)); // velocity dissipation
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader14Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true)); // pressure
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader14Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true)); // vorticity
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader14Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true)); // splat_radius
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader14Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return items;
    }

    @Override
    protected void drawFrame(FrameBufferTexture dest) {
        updateTimeUniform();

        // Feedback pass: front holds the previous result and is read as iChannel0, the current dye
        // is iChannel1, and the output goes into back.
        mainProgram.bind();

        int w = pingPongTargets.front.getWidth();
        int h = pingPongTargets.front.getHeight();
        //texture0 = texture+0
        GLES20.glUniform1i(mainProgram.uniforms.get("iChannel0"), pingPongTargets.front.bind(0));
        GLES20.glUniform1i(mainProgram.uniforms.get("iChannel1"), dye.front.bind(1));
        // iResolution is the feedback target size, which equals the dye size rather than the
        // destination size.
        GLES20.glUniform2f(mainProgram.uniforms.get("iResolution"), w, h);
        GLES20.glUniform1i(mainProgram.uniforms.get("iFrame"), frameCounter[0]);
        drawQuad(pingPongTargets.back);
        // After the swap, front holds the frame just drawn, for compositing below and as next
        // frame's input.
        pingPongTargets.swap();

        // With no destination or an opaque background, blending composites premultiplied alpha
        // over what is already drawn; when drawing into a destination with a transparent
        // background, blending is off so the written alpha is kept unchanged.
        if(dest == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else
            GLES20.glDisable(GLES20.GL_BLEND);

        // The background is drawn before drawFinal so the fluid lands on top; a background
        // texture, when present, is copied through copyProgram instead of the solid colour.
        if(backgroundTexture == null)
            drawColor(dest, normalizeColor(settings.backgroundColor));
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(dest);
        }

        drawFinal(pingPongTargets.front, dest);

        frameCounter[0]++;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // These use getDyeSize and getSimSize, not the 0-based indices that the controls edit.
        settings.dyeResolution = FluidShader14Settings.getDyeSize(context);
        settings.simResolution = FluidShader14Settings.getSimSize(context);
        settings.densityDissipation = FluidShader14Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader14Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader14Settings.getPressure(context);
        settings.curlAmount = FluidShader14Settings.getVorticity(context); // vorticity
        // The 1..100 slider value becomes 0.01..1.0; for example, 25 becomes 0.25.
        settings.splatRadius = FluidShader14Settings.getSplatRadius(context) / 100.0f;
        // Shading, bloom and sunrays are forced off and the background forced black, whatever the
        // stored preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader14Settings.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Each program is released once and its field nulled; the shader objects compiled in the
        // field initializers are deleted afterwards.
        if(auxProgram != null) {
            auxProgram.release();
            auxProgram = null;
        }
        if(mainProgram != null) {
            mainProgram.release();
            mainProgram = null;
        }
        GLES20.glDeleteShader(auxShader);
        GLES20.glDeleteShader(mainShader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Gives callers the FluidShader14Settings store instead of the base class's.
        return FluidShader14Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
