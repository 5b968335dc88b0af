/*
 * A single draw of a shader program over a quad, with named uniform inputs and an optional target
 * framebuffer called hook. draw binds the target and sets the viewport to its size, binds texture
 * inputs to units, activates the program, uploads uniforms, draws, then unbinds textures and
 * target. With a null hook it renders into whatever framebuffer is already bound. drawWithTexture
 * does the same with one extra raw texture id, but leaves the viewport unchanged.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

import java.util.Map;

public class RenderPass {
    ShaderProgram program;
    Quad quad;
    Map<String, ShaderProgram.UniformValue> inputs;
    FrameBufferTexture hook;

    public RenderPass(ShaderProgram program, Quad quad, Map<String, ShaderProgram.UniformValue> inputs, FrameBufferTexture hook) {
        this.program = program;
        this.quad = quad;
        this.inputs = inputs;
        this.hook = hook;
    }

    /**
     * Releases the program and quad this pass holds, so neither may still be shared with another
     * pass.
     */
    public void destroy() {
        program.release();
        quad.release();
    }

    public void draw() {
        if (hook != null) {
            hook.bindFramebuffer();
            GLES20.glViewport(0, 0, hook.width, hook.height);
        }

        // Units are handed out from 0 only to textures not yet flagged bound; a bound texture is
        // skipped without advancing the counter, so with three texture inputs where the second is
        // already bound, the others get units 0 and 1.
        int textureUnit = 0;
        for (ShaderProgram.UniformValue uniform : inputs.values()) {
            if (uniform.texture != null) {
                GlTexture texture = uniform.texture;
                if (!texture.bound) {
                    texture.bind(textureUnit);
                    textureUnit++;
                }
            }
        }
        program.use();
        program.applyUniforms(inputs);
        quad.drawQuad(program.programId);
        // Only textures flagged bound are unbound, mirroring the bind loop above.
        for (ShaderProgram.UniformValue uniform : inputs.values()) {
            if (uniform.texture != null) {
                GlTexture texture = uniform.texture;
                if (texture.bound) {
                    texture.unbind();
                }
            }
        }

        if (hook != null) {
            hook.unbindFramebuffer();
        }
    }

    public void drawWithTexture(int texture_id, String uniformName) {
        if (hook != null) {
            hook.bindFramebuffer();
        }
        int textureUnit = 0;
        for (ShaderProgram.UniformValue uniform : inputs.values()) {
            if (uniform.texture != null) {
                GlTexture texture = uniform.texture;
                if (!texture.bound) {
                    texture.bind(textureUnit);
                    textureUnit++;
                }
            }
        }
        // The raw texture goes on the first unit after the input textures; with two input textures
        // it lands on unit 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
        program.use();
        program.applyUniforms(inputs);
        // The sampler is set after applyUniforms so an input with the same name cannot overwrite
        // it, and after program.use because glUniform1i affects the current program.
        int customLocation = program.getUniformLocation(uniformName);
        GLES20.glUniform1i(customLocation, textureUnit);
        quad.drawQuad(program.programId);
        for (ShaderProgram.UniformValue uniform : inputs.values()) {
            if (uniform.texture != null) {
                GlTexture texture = uniform.texture;
                if (texture.bound) {
                    texture.unbind();
                }
            }
        }
        // Reactivating the same unit is needed because unbinding the inputs may have changed the
        // active unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (hook != null) {
            hook.unbindFramebuffer();
        }
    }

    /**
     * Merges into the map object already held, which may be the caller's own map; entries with an
     * existing name replace the old value.
     */
    public void addInputs(Map<String, ShaderProgram.UniformValue> inputs) {
        this.inputs.putAll(inputs);
    }

    public void setHook(FrameBufferTexture hook) {
        this.hook = hook;
    }

    public void setProgram(ShaderProgram program) {
        this.program = program;
    }

    public void setInputs(Map<String, ShaderProgram.UniformValue> inputs) {
        this.inputs = inputs;
    }
}
