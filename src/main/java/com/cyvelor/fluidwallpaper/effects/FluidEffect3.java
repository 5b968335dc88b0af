/*
 * Renders a fluid wallpaper effect that layers emitted particles over the base fluid dye and runs
 * the result through two feedback shader passes before a final composite. Settings are read from
 * FluidParticle7Prefs in loadAllSettings and edited through getControls and onControlChanged,
 * which raises the force-resize flag after every edit. stepSimulation draws particles into
 * bufferTextureA. drawFrame then merges that buffer with the dye, sends it through secondPass into
 * dyeTexture and through thirdPass into a ping-pong pair, and drawFinal blends both onto the
 * target. createSimulationTextures builds every offscreen texture and the particle system that
 * these draws use, and releaseTextures frees them again.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidParticle7Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.CheckboxItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.FloatSliderItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.IntSliderItem;
import com.cyvelor.fluidwallpaper.engine.AlphaBlendProgram;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.cyvelor.fluidwallpaper.engine.ParticleSystem;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram.UniformValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FluidEffect3 extends FluidBase {
    protected ShaderProgram mainPass;
    protected ShaderProgram secondPass;
    protected ShaderProgram thirdPass;

    /**
     * Uniform locations looked up once from mainPass's linked program in the constructor.
     * drawFinal unboxes entries from this map, so every name it asks for must be present here.
     */
    Map<String, Integer> uniformLocations;
    FrameBufferTexture bufferTextureA;
    FrameBufferTexture bufferTextureB;
    /**
     * Uniform values for the alpha-blend filter. drawFrame rewrites both alpha and
     * inputImageTexture before each of its two filter draws, so nothing carries over between them.
     */
    Map<String, UniformValue> filterUniforms = new ConcurrentHashMap<>();
    GlTexture particleTexture;
    /**
     * One-element array passed to setFloatArrayUniform as the filter alpha. The same array is
     * refilled on each use.
     */
    float[] alphaValue = new float[1];
    /**
     * Seconds of frame time carried over while too little time has passed to emit even one
     * particle. It is reset to zero whenever a frame emits particles or no pointer moved.
     */
    float spawnAccumulator = 0f;
    /**
     * After each swap, front holds the newest thirdPass output. That output is read by drawFinal
     * in the same frame and by both secondPass and thirdPass in the next frame.
     */
    PingPongPair pingPongBuffer;
    FrameBufferTexture dyeTexture;
    ParticleSystem particleSystem;
    /**
     * One-element array used as the particle "ratio" uniform. stepSimulation sets it to 1 before
     * every particle draw.
     */
    float[] ratioValue = new float[1];
    protected Map<String, UniformValue> particleUniforms = new ConcurrentHashMap<>();
    RenderPass filterChain;
    @Override
    public SharedPreferences getPreferences() {
        return FluidParticle7Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public int getParticleResourceId() {
        return WallpaperSettings.getParticleResourceId(getPreferences(), R.drawable.particle_7);
    }

    /**
     * Field initializers run before this body, so passShaderA and passShaderB are already compiled
     * when the programs are built. Uniform locations can only be read once mainPass exists.
     */
    public FluidEffect3() {
        mainShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7), null);
        mainPass = new ShaderProgram(vertexShader, mainShader);
        secondPass = new ShaderProgram(vertexShader, passShaderA);
        thirdPass = new ShaderProgram(vertexShader, passShaderB);

        uniformLocations = GlUtil.getUniformLocations(mainPass.program);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();

        settings.dyeResolution = FluidParticle7Prefs.getDyeResolutionValue(context);
        settings.simResolution = FluidParticle7Prefs.getSimResolutionValue(context);
        settings.densityDissipation = FluidParticle7Prefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle7Prefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle7Prefs.getPressure(context);
        settings.curlAmount = FluidParticle7Prefs.getVorticity(context);
        // The stored radius uses the 1-100 slider scale. A stored 25 becomes 0.25 here.
        settings.splatRadius = FluidParticle7Prefs.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = FluidParticle7Prefs.isShading(context);
        settings.colorfulEnabled = FluidParticle7Prefs.isColorful(context);

        // The background is fixed to black, and bloom and sunrays are switched off for this
        // effect. Their intensity, threshold and weight are still read, with defaults of 0.5, 0.5
        // and 1.0.
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Each title must match the key given to the same control in getControls, including its
        // case. Titles not matched here go to the base class.
        if(item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem)item;
            // getControls shows the stored index plus one, so this undoes that offset. A slider
            // showing 3 stores index 2.
            int value = slider.getValue();
            value --; // changes range to 0 - 3
            FluidParticle7Prefs.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if(item.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem)item;
            int value = slider.getValue();
            value --; // changes range to 0 - 7
            FluidParticle7Prefs.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        } else if(item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle7Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(),
                slider.getValue());
        } else if(item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle7Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(),
                slider.getValue());
        } else if(item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle7Prefs.setPressure(FluidWallpaperApplication.getAppContext(),
                slider.getValue());
        } else if(item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem slider = (ShaderControlsAdapter.IntSliderItem)item;
            FluidParticle7Prefs.setVorticity(FluidWallpaperApplication.getAppContext(),
                slider.getValue());
        }else if(item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem slider = (ShaderControlsAdapter.FloatSliderItem)item;
            FluidParticle7Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(),
                slider.getValue());
        } else if(item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem)item;
            FluidParticle7Prefs.setColorful(FluidWallpaperApplication.getAppContext(),
                checkbox.isChecked());
        } else if(item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem)item;
            FluidParticle7Prefs.setShading(FluidWallpaperApplication.getAppContext(),
                checkbox.isChecked());
        } else {
            super.onControlChanged(item);
        }

        // This runs for every title, including those handled by the base class, so any control
        // edit forces a resize.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    public List<ControlItem> getControls() {
        List<ControlItem> list = new ArrayList<>();
        // The base class's particle and mirror controls come first in the list, followed by this
        // effect's own controls.
        super.addParticleControls(list);
        super.addMirrorControls(list);

        // The stored 0-3 index is shown as 1-4, and onControlChanged subtracts the one again. The
        // same offset maps sim_resolution's stored 0-7 to 1-8.
        list.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution",
            R.string.fluid_quality, 1 +
            FluidParticle7Prefs.getDyeResolution(FluidWallpaperApplication.getAppContext()),
            1, 4, true));
        list.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution",
            R.string.simulaiton_resolution, 1 +
            FluidParticle7Prefs.getSimResolution(FluidWallpaperApplication.getAppContext()),
            1, 8, true));
        list.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation",
            R.string.density_difussion,
            FluidParticle7Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
            0.0f, 4.0f, true));
        list.add(new FloatSliderItem("VELOCITY_DISSIPATION",
            R.string.velocity_diffusion, FluidParticle7Prefs.getVelocityDissipation(
            FluidWallpaperApplication.getAppContext()),
            0.0f, 4.0f, true));
        list.add(new FloatSliderItem("pressure",
            R.string.fluid_pressure,
            FluidParticle7Prefs.getPressure(FluidWallpaperApplication.getAppContext()),
            0.0f, 1.0f, true));
        list.add(new IntSliderItem("vorticity",
            R.string.fluid_vorticity,
            FluidParticle7Prefs.getVorticity(FluidWallpaperApplication.getAppContext()),
            0, 50, true));
        // The radius is offered as 1-100, and loadAllSettings divides it by 100 before use.
        list.add(new FloatSliderItem("splat_radius",
            R.string.splat_radius,
            FluidParticle7Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()),
            1.0f, 100.0f, true));
        list.add(new CheckboxItem("shading",
            R.string.fluid_shading,
            FluidParticle7Prefs.isShading(FluidWallpaperApplication.getAppContext()), true));
        list.add(new CheckboxItem("colorful",
            R.string.fluid_colorful,
            FluidParticle7Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return list;
    }

    @Override
    protected void updateSplats(float dt) {
        // At most one queued random-splat request is handled per call, oldest first, so several
        // queued requests are spread over successive frames.
        if(pendingSplats.size() > 0) {
            int amount = pendingSplats.get(0);
            splatRandom(amount);
            pendingSplats.remove(0);
        }

        boolean resetAccumulator = true;
        // The pointers lock is held across both counting and emitting, so the moved flags seen by
        // the two loops agree.
        synchronized (pointers) {
            int moveCount = 0;
            for(int id : pointers.keySet()) {
                PointerState pointer = pointers.get(id);
                if(pointer.moved)
                    moveCount++;
            }
            // moveCount divides the particle budget evenly among the pointers that moved this
            // frame.
            if(moveCount > 0) {
                for(int id : pointers.keySet()) {
                    PointerState pointer = pointers.get(id);
                    if (pointer.moved) {
                        pointer.moved = false;
                        applyPointerSplat(pointer);
                        // Once one pointer finds the budget too small, resetAccumulator turns
                        // false. Later pointers in this frame still get their splat but emit no
                        // particles, and the carried time grows by dt only once.
                        if(resetAccumulator) {
                            float particleQuantity = WallpaperSettings.getParticleQuantity(preferences);
                            // The cast truncates the product before the integer division by
                            // moveCount. With quantity 30, dt 0.016 and nothing carried, (int)0.48
                            // gives 0, so 0.016 is carried. Two frames later 30 × 0.048 gives
                            // (int)1.44 = 1 particle.
                            int generatedNum = (int) (particleQuantity * (dt + spawnAccumulator)) / moveCount;
                            // Keep the elapsed time until it is enough to emit at least one particle
                            if (generatedNum <= 0) {
                                resetAccumulator = false;
                                spawnAccumulator += dt;
                            }

                            for (int i = 0; i < generatedNum; i++) {
                                float angle;
                                // A stationary pointer gets a random direction between zero and
                                // twice HALF_TURN_RADIANS. A moving pointer gets its direction of
                                // movement from atan2 of its deltas.
                                if (pointer.deltaX == 0 && pointer.deltaY == 0)
                                    angle = (float) Math.random() * 2.0f * WallpaperSettings.HALF_TURN_RADIANS;
                                else
                                    angle = (float) Math.atan2(pointer.deltaY, pointer.deltaX);
                                DebugLog.logMessage("angle=" + angle / WallpaperSettings.HALF_TURN_RADIANS + "PI");
                                // Dividing each channel by 0.15 scales the pointer's color up by
                                // about 6.7 before it is handed to the particles.
                                splatColor[0] = pointer.color[0] / 0.15f;
                                splatColor[1] = pointer.color[1] / 0.15f;
                                splatColor[2] = pointer.color[2] / 0.15f;
                                // x*2-1 maps the 0..1 range onto -1..1. For example, 0.25 becomes
                                // -0.5.
                                particleSystem.emit(pointer.x * 2f - 1f, pointer.y * 2f - 1f, angle,
                                    splatColor, getPreferences());
                            }
                        }
                    }
                }
            }

            // This is also reached when no pointer moved, so carried time is dropped rather than
            // kept for the next touch.
            if(resetAccumulator)
                spawnAccumulator = 0;
        }
    }

    @Override
    protected void releaseTextures() {
        // Base textures are freed first. Each field below is nulled after release, so a repeated
        // call skips it and createSimulationTextures can rebuild it.
        super.releaseTextures();

        if(particleTexture != null) {
            particleTexture.deleteTexture();
            particleTexture = null;
        }

        if(bufferTextureA != null) {
            bufferTextureA.deleteTexture();
            bufferTextureA = null;
        }
        if(bufferTextureB != null) {
            bufferTextureB.deleteTexture();
            bufferTextureB = null;
        }

        if(particleSystem != null) {
            particleSystem.release();
            particleSystem = null;
        }
        if(filterChain != null) {
            filterChain.destroy();
            filterChain = null;
        }
        if(pingPongBuffer != null) {
            pingPongBuffer.release();
            pingPongBuffer = null;
        }

        if(dyeTexture != null) {
            dyeTexture.deleteTexture();
            dyeTexture = null;
        }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // Every buffer made here uses the same dye-resolution size, so the full-quad copies
        // between them in drawFrame line up.
        int[] size = computeTextureSize(settings.dyeResolution);

        particleTexture = GlUtil.blendWithDefault(WallpaperSettings.getDefaultParticleResourceId(getPreferences()),
            "particle_texture_2.webp", formats);

        bufferTextureA = new FrameBufferTexture(size[0], size[1], formats.rgba16f.internalFormat,
            formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        bufferTextureB = new FrameBufferTexture(size[0], size[1], formats.rgba16f.internalFormat,
            formats.rgba16f.format, formats.type, GLES20.GL_LINEAR);
        setTextureUniform(particleUniforms,"inputImageTexture", particleTexture);
        // Particles render into bufferTextureA. The system is given width divided by height, so
        // 1080 by 1920 gives 0.5625.
        particleSystem = new ParticleSystem(particleUniforms, bufferTextureA,
            ((float)size[0]) / ((float)size[1]), false);

        AlphaBlendProgram filterProgram = new AlphaBlendProgram();
        Quad mesh = new Quad();

        // The filter chain draws the alpha-blend program over a single quad, with its uniforms
        // taken from filterUniforms.
        filterChain = new RenderPass(filterProgram, mesh, filterUniforms, null);

        // Ping, pong and dyeTexture are created with a zero RGBA color. This differs from
        // bufferTextureA and bufferTextureB, which get no color argument.
        FrameBufferTexture pingTexture = new FrameBufferTexture(size[0], size[1],
            formats.rgba16f.internalFormat,
            formats.rgba16f.format,
            formats.type, GLES20.GL_LINEAR, new float[]{0, 0, 0, 0});
        FrameBufferTexture pongTexture = new FrameBufferTexture(size[0], size[1],
            formats.rgba16f.internalFormat,
            formats.rgba16f.format,
            formats.type, GLES20.GL_LINEAR, new float[]{0, 0, 0, 0});
        pingPongBuffer = new PingPongPair(pingTexture, pongTexture);
        dyeTexture = new FrameBufferTexture(size[0], size[1],
            formats.rgba16f.internalFormat,
            formats.rgba16f.format,
            formats.type, GLES20.GL_LINEAR, new float[] {0f, 0f, 0f, 0f});
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();

        // With blending off, the filter draw overwrites its hook. Here it copies the particles in
        // bufferTextureA into bufferTextureB, because A is reused for the dye next.
        GLES20.glDisable(GLES20.GL_BLEND);
        alphaValue[0] = 1.0f;
        setFloatArrayUniform(filterUniforms,"alpha", alphaValue);

        setTextureUniform(filterUniforms,"inputImageTexture", bufferTextureA);
        filterChain.setHook(bufferTextureB);
        filterChain.draw();

        dye.front.unbind();
        alphaValue[0] = 1.0f;
        setFloatArrayUniform(filterUniforms,"alpha", alphaValue);
        // bufferTextureA is now filled with the current dye, so the saved particles can be layered
        // back on top of it.
        setTextureUniform(filterUniforms,"inputImageTexture", dye.front);
        filterChain.setHook(bufferTextureA);
        filterChain.draw();

        copyProgram.bind();
        // The saved particles in B are blended over the dye in A using ONE and
        // ONE_MINUS_SRC_ALPHA. After this, A holds the combined image that both passes read.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), bufferTextureB.bind(0));
        drawQuad(bufferTextureA);

        // Blending is switched off so the two shader passes below write their outputs directly
        // instead of mixing with old contents.
        GLES20.glDisable(GLES20.GL_BLEND);

        // pass1
        secondPass.bind();
        int pass1Width = dyeTexture.getWidth();
        int pass1Height = dyeTexture.getHeight();
        // secondPass combines the merged image with the previous frame's feedback from
        // pingPongBuffer.front and writes the result into dyeTexture.
        GLES20.glUniform1i(secondPass.uniforms.get("iChannel0"),
            bufferTextureA.bind(0));
        GLES20.glUniform1i(secondPass.uniforms.get("iChannel1"), pingPongBuffer.front.bind(1));
        GLES20.glUniform2f(secondPass.uniforms.get("iResolution"), pass1Width, pass1Height);
        GLES20.glUniform1f(secondPass.uniforms.get("iTime"), timeValues[0]);
        drawQuad(dyeTexture);
        // pass2
        thirdPass.bind();
        int secondPassWidth = pingPongBuffer.front.getWidth();
        int secondPassHeight = pingPongBuffer.front.getHeight();
        // thirdPass reads the same feedback, the new dyeTexture and the merged image, and writes
        // into back. It has to run after secondPass, because it samples dyeTexture.
        GLES20.glUniform1i(thirdPass.uniforms.get("iChannel0"), pingPongBuffer.front.bind(0));
        GLES20.glUniform1i(thirdPass.uniforms.get("iChannel1"), dyeTexture.bind(1));
        GLES20.glUniform1i(thirdPass.uniforms.get("iChannel2"), bufferTextureA.bind(2));
        GLES20.glUniform2f(thirdPass.uniforms.get("iResolution"), secondPassWidth, secondPassHeight);
        drawQuad(pingPongBuffer.back);

        // Swapping makes this frame's output the front, which drawFinal reads now and both passes
        // read next frame.
        pingPongBuffer.swap();

        // A transparent background on a non-null target leaves blending off. Otherwise the
        // background and final layers are composited with ONE and ONE_MINUS_SRC_ALPHA.
        if (target != null && settings.transparentBackground) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        if (backgroundTexture == null) {
            drawColor(target, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(target);
        }
        // The blend state chosen above stays in force for this final composite over the
        // background.
        drawFinal(null, target);

        bufferTextureA.unbind();
        bufferTextureB.unbind();
    }

    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture view) {
        mainPass.bind();

        int textureUnit = 0;
        // The view's size is used when a view is given. When view is null, the size falls back to
        // this effect's width and height.
        int viewWidth = width;
        int viewHeight = height;
        if (view != null) {
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();
        }

        int location = 0;
        location = uniformLocations.get("iResolution");
        GLES20.glUniform2f(location, viewWidth, viewHeight);
        location = uniformLocations.get("iChannel0");
        // The post-increment assigns texture unit 0 to dyeTexture and unit 1 to the ping-pong
        // front.
        GLES20.glUniform1i(location, dyeTexture.bind(textureUnit++));
        location = uniformLocations.get("iChannel1");
        GLES20.glUniform1i(location, pingPongBuffer.front.bind(textureUnit++));

        drawQuad(view);
    }

    @Override
    protected void stepSimulation(float dt) {
        super.stepSimulation(dt);

        // Particles are advanced by dt before drawing and then drawn into bufferTextureA.
        // drawFrame copies them out of that buffer before reusing it for the dye.
        particleSystem.update(dt);
        setTextureUniform(particleUniforms,"inputImageTexture", particleTexture);
        ratioValue[0] = 1f;
        setFloatArrayUniform(particleUniforms, "ratio", ratioValue);
        particleSystem.setTarget(bufferTextureA);
        particleSystem.draw();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // The programs are released first, and the shader objects they were built from are deleted
        // below.
        if (mainPass != null) {
            mainPass.release();
            mainPass = null;
        }
        if (secondPass != null) {
            secondPass.release();
            secondPass = null;
        }
        if (thirdPass != null) {
            thirdPass.release();
            thirdPass = null;
        }
        // This deletes the three fragment shaders compiled by the field initializers and the
        // constructor.
        GLES20.glDeleteShader(mainShader);
        GLES20.glDeleteShader(passShaderA);
        GLES20.glDeleteShader(passShaderB);
    }
    protected int mainShader;
    /**
     * Instance initializers run after the superclass constructor and before this class's
     * constructor body, which builds secondPass and thirdPass from these two shaders.
     */
    protected int passShaderA = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7_1), null);
    protected int passShaderB = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7_2), null);
}
