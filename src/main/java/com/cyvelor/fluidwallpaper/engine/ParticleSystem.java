package com.cyvelor.fluidwallpaper.engine;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.WallpaperSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Sprites emitted at touch points, moved and aged each frame and drawn into a target texture with
 * the "inputImageTexture" of the shared uniform map. Size, speed, life, rotation, direction
 * spread, spiral movement and zoom speed come from the particle preferences (WallpaperSettings)
 * passed to emit. Every method makes GL calls or must run on the GL thread.
 */
public class ParticleSystem {
    static final String VERTEX_SHADER =
            "precision highp float;\n" +
                    "attribute vec2 position;\n" +
                    "attribute vec2 vTexture;\n" +
                    "uniform float rotation;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "    vec2 centered = vTexture - 0.5;\n" +
                    "    float c = cos(rotation);\n" +
                    "    float s = sin(rotation);\n" +
                    "    textureCoordinate = vec2(c * centered.x - s * centered.y, s * centered.x + c * centered.y) + 0.5;\n" +
                    "    gl_Position = vec4(position, 0.0, 1.0);\n" +
                    "}";

    /**
     * The sprite's texel tinted by the particle color and scaled, alpha included, by its alpha.
     */
    static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform vec3 color;\n" +
                    "uniform float alpha;\n" +
                    "void main() {\n" +
                    "    vec4 texel = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    gl_FragColor = vec4(texel.rgb * color, texel.a) * alpha;\n" +
                    "}";

    final List<Particle> particles = new ArrayList<>();
    private final Map<String, ShaderProgram.UniformValue> uniforms;
    private final ShaderProgram program;
    private final QuadRenderer renderer;
    private final float aspect;
    private final boolean additive;
    private final Random random = new Random();
    private FrameBufferTexture target;
    private float alpha = 1.0f;

    /**
     * aspect is the target's width over height. additive adds the sprites onto the target
     * (GL_ONE, GL_ONE); otherwise they are blended over it by their alpha.
     */
    public ParticleSystem(Map<String, ShaderProgram.UniformValue> uniforms, FrameBufferTexture target,
                          float aspect, boolean additive) {
        this.uniforms = uniforms;
        this.target = target;
        this.aspect = aspect;
        this.additive = additive;
        program = new GlUtil.SourceProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        renderer = new QuadRenderer(aspect);
    }

    public ParticleSystem(Map<String, ShaderProgram.UniformValue> uniforms, FrameBufferTexture target,
                          float aspect) {
        this(uniforms, target, aspect, false);
    }

    /**
     * Adds one particle at (x, y) in -1..1 heading along angle (radians), spread by the direction
     * variety; size, speed and life vary around their stored values by their variety, each
     * fraction up or down. rgb is copied.
     */
    public void emit(float x, float y, float angle, float[] rgb, SharedPreferences prefs) {
        Particle p = new Particle();
        p.position[0] = x;
        p.position[1] = y;
        p.color[0] = rgb[0];
        p.color[1] = rgb[1];
        p.color[2] = rgb[2];
        p.startSize = vary(WallpaperSettings.getParticleSize(prefs), WallpaperSettings.getParticleSizeVariety(prefs));
        p.magnitude = p.startSize;
        p.speed = vary(WallpaperSettings.getParticleSpeed(prefs), WallpaperSettings.getParticleSpeedVariety(prefs));
        p.life = vary(WallpaperSettings.getParticleLife(prefs), WallpaperSettings.getParticleLifeVariety(prefs));
        p.direction = angle + WallpaperSettings.getParticleDirectionVariety(prefs) * (random.nextFloat() * 2 - 1);
        p.spiral = WallpaperSettings.getParticleSpiralMovement(prefs);
        // stored in degrees per second
        p.spin = (float) Math.toRadians(WallpaperSettings.getParticleRotation(prefs));
        p.zoomSpeed = WallpaperSettings.getParticleZoomSpeed(prefs);
        particles.add(p);
    }

    // value * (1 +- variety), uniformly
    private float vary(float value, float variety) {
        return value * (1 + variety * (random.nextFloat() * 2 - 1));
    }

    /**
     * Moves every particle by dt seconds and drops those past their life.
     */
    public void update(float dt) {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.update(dt, aspect);
            if (!p.isAlive())
                it.remove();
        }
    }

    /**
     * Draws the live particles into the target over its full size; blending is left disabled.
     */
    public void draw() {
        if (particles.isEmpty())
            return;
        target.bindFramebuffer();
        GLES20.glViewport(0, 0, target.width, target.height);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (additive)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        else
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int unit = 0;
        for (ShaderProgram.UniformValue uniform : uniforms.values()) {
            if (uniform.texture != null && !uniform.texture.bound)
                uniform.texture.bind(unit++);
        }
        program.use();
        program.applyUniforms(uniforms);
        int colorLocation = program.uniformLocations.get("color");
        int alphaLocation = program.uniformLocations.get("alpha");
        int rotationLocation = program.uniformLocations.get("rotation");
        for (Particle p : particles) {
            GLES20.glUniform3f(colorLocation, p.color[0], p.color[1], p.color[2]);
            GLES20.glUniform1f(alphaLocation, alpha * p.fade());
            GLES20.glUniform1f(rotationLocation, p.rotation);
            renderer.draw(program.programId, p);
        }
        for (ShaderProgram.UniformValue uniform : uniforms.values()) {
            if (uniform.texture != null && uniform.texture.bound)
                uniform.texture.unbind();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        target.unbindFramebuffer();
    }

    /**
     * Deletes the program and buffers; the target and the textures in the map stay with the
     * caller.
     */
    public void release() {
        particles.clear();
        program.release();
        renderer.release();
    }

    /**
     * The texture later draws go into.
     */
    public void setTarget(FrameBufferTexture target) {
        this.target = target;
    }

    /**
     * Scales every sprite's alpha (1 by default) on later draws.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
