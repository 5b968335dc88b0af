/*
 * Unit checks of the engine layer under Robolectric: texture-format fallback, uniform lookups,
 * particle motion and lifetime, and particle texture loading. A nested GLES20 shadow decides
 * framebuffer completeness from the internal format of the latest glTexImage2D, so a test can
 * choose which formats count as renderable. That choice is static state, cleared after every test.
 * PlainEngine is a FluidEngine whose isSupported answers true, so what create returns here turns
 * on the format probes.
 */
package com.cyvelor.fluidwallpaper.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Config registers the shadow for every test in this class, so all GLES20 calls here pass
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineTest.ShadowRenderableFormats.class)
public class EngineTest {

    /**
     * GL whose framebuffers are complete only for the internal formats listed in renderable
     * (every format when it is null), judged by the last glTexImage2D.
     */
    @Implements(GLES20.class)
    public static class ShadowRenderableFormats extends ShadowGLES20 {
        /**
         * Null means every format is renderable. The field is static like the shadowed methods, so
         * it carries into later tests unless cleared.
         */
        static Set<Integer> renderable;
        /**
         * Only the last upload counts, so a completeness check is right only when it follows the
         * glTexImage2D of the texture being attached.
         */
        static int lastInternalFormat;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                           int border, int format, int type, Buffer pixels) {
            // Only the format is recorded; no pixels are kept.
            lastInternalFormat = internalformat;
        }

        @Implementation
        protected static int glCheckFramebufferStatus(int target) {
            // For example, with renderable holding RGBA, RGBA16F and RG16F, an R16F texture gets
            // INCOMPLETE_ATTACHMENT, which drives the fallback in the second case below.
            return renderable == null || renderable.contains(lastInternalFormat)
                    ? GLES20.GL_FRAMEBUFFER_COMPLETE : GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
        }
    }

    public static class PlainEngine extends FluidEngine {
        @Override
        protected boolean isSupported() {
            return true;
        }
    }

    @After
    public void allFormats() {
        ShadowRenderableFormats.renderable = null;
    }

    /**
     * With no arguments this builds an empty set, so no format is renderable.
     */
    private static void renderable(Integer... formats) {
        ShadowRenderableFormats.renderable = new HashSet<>(Arrays.asList(formats));
    }

    @Test
    public void engineTakesHalfFloatTargetsWhenRenderableElseEightBitElseIsNotReady() {
        // With every format renderable, the engine picks the three half-float formats.
        PlainEngine engine = FluidEngine.create(PlainEngine.class);
        assertTrue(engine.supportsHighPrecision());
        assertTrue(engine.isReady());
        assertEquals(GLES30.GL_RGBA16F, engine.formats.rgba16f.internalFormat);
        assertEquals(GLES30.GL_RG16F, engine.formats.rg16f.internalFormat);
        assertEquals(GLES30.GL_R16F, engine.formats.r16f.internalFormat);
        assertEquals(GLES30.GL_HALF_FLOAT, engine.formats.type);

        // one half-float format missing: all three fall back to 8-bit RGBA
        renderable(GLES20.GL_RGBA, GLES30.GL_RGBA16F, GLES30.GL_RG16F);
        engine = FluidEngine.create(PlainEngine.class);
        assertFalse(engine.supportsHighPrecision());
        assertTrue(engine.isReady());
        assertEquals(GLES20.GL_RGBA, engine.formats.r16f.internalFormat);
        assertEquals(GLES20.GL_RGBA, engine.formats.rgba16f.internalFormat);
        assertEquals(GLES20.GL_UNSIGNED_BYTE, engine.formats.type);

        // An empty set fails even plain RGBA, so neither format set can be used.
        renderable();
        engine = FluidEngine.create(PlainEngine.class);
        assertFalse(engine.isReady());
        // not ready: sizes are not taken
        engine.setSize(100, 200);
        assertEquals(0, engine.width);
    }

    @Test
    public void uniformLocationsAnswerEveryName() {
        ShaderProgram program = new ShaderProgram(false, 2);
        Map<String, Integer> uniforms = GlUtil.getUniformLocations(program.programId);
        // callers unbox these straight into glUniform*
        assertNotNull(uniforms.get("iResolution"));
        // Even a name the shader never declares gets a non-null entry, so unboxing it cannot
        // throw.
        assertNotNull(program.uniformLocations.get("anyNameAtAll"));
    }

    @Test
    public void particlesLeaveAtTheStoredSpeedAndDieAfterTheStoredLife() {
        // Every variety is zero, so each particle moves by exactly the stored speed and lives
        // exactly the stored life.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("particles", 0);
        WallpaperSettings.setParticleLife(prefs, 1.0f);
        WallpaperSettings.setParticleLifeVariety(prefs, 0f);
        WallpaperSettings.setParticleSpeed(prefs, 0.4f);
        WallpaperSettings.setParticleSpeedVariety(prefs, 0f);
        WallpaperSettings.setParticleSize(prefs, 0.05f);
        WallpaperSettings.setParticleSizeVariety(prefs, 0f);
        WallpaperSettings.setParticleDirectionVariety(prefs, 0f);
        WallpaperSettings.setParticleSpiralMovement(prefs, 0f);

        // The target is 200 wide and 100 tall, so clip space spans 2 units over 200 pixels across
        // and 2 over 100 down.
        FrameBufferTexture target = new FrameBufferTexture(200, 100, GLES20.GL_RGBA, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR);
        Map<String, ShaderProgram.UniformValue> uniforms = new ConcurrentHashMap<>();
        ParticleSystem particles = new ParticleSystem(uniforms, target, 2.0f, false);
        float[] rgb = {1, 0.5f, 0};
        // Angle π/2 points up and 0 points right.
        particles.emit(0, 0, (float) Math.PI / 2, rgb, prefs);
        particles.emit(0, 0, 0, rgb, prefs);
        // The asserts below expect each particle to keep red at 1 after this change, so emit must
        // copy the colour.
        rgb[0] = 0;
        assertEquals(2, particles.particles.size());

        // Half a second at speed 0.4 moves the upward particle 0.4 × 0.5 = 0.2 in y.
        particles.update(0.5f);
        particles.draw();
        Particle up = particles.particles.get(0);
        Particle right = particles.particles.get(1);
        assertEquals(1f, up.color[0], 0f);
        // The magnitude equals the stored size of 0.05.
        assertEquals(0.05f, up.magnitude, 1e-6f);
        assertEquals(0.2f, up.position[1], 1e-5f);
        assertEquals(0f, up.position[0], 1e-5f);
        // across a target twice as wide, the same pixels are half the clip-space distance
        assertEquals(0.1f, right.position[0], 1e-5f);

        // The total age of 1.1 exceeds the life of 1.0, so both particles are removed.
        particles.update(0.6f);
        assertEquals(0, particles.particles.size());
        particles.release();
    }

    @Test
    public void particleTexturesBlendTheChosenImageOrFallBackToTheStar() {
        FluidEngine.TextureFormats formats = new FluidEngine.TextureFormats();
        GlTexture star = GlUtil.loadDefaultAsset("star.webp");
        GlTexture particle = GlUtil.loadResourceTexture(R.drawable.particle_7, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        // A resource image is chosen, so the blend takes that image's width.
        GlTexture blended = GlUtil.blendWithDefault(R.drawable.particle_7, "particle_texture_1.webp", formats);
        assertEquals(particle.getWidth(), blended.getWidth());
        // Resource id 0 chooses no image and gives the star's width.
        blended = GlUtil.blendWithDefault(0, "particle_texture_1.webp", formats);
        assertEquals(star.getWidth(), blended.getWidth());
        // a resource that is no image falls back to the star
        blended = GlUtil.blendWithDefault(R.drawable.horizontal_divider, "particle_texture_1.webp", formats);
        assertEquals(star.getWidth(), blended.getWidth());
        // An asset that does not exist gives null rather than throwing.
        assertNull(GlUtil.loadDefaultAsset("missing.webp"));
    }
}
