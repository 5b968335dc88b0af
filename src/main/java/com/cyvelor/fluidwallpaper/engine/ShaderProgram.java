/*
 * Builds and drives GL shader programs for full-screen passes. Vertex shaders come from built-in
 * sources that map a clip-space quad to texture coordinates. Fragment shaders come either from the
 * built-in passthrough or mix sources or from raw resources read by readShaderResource, which runs
 * them through GlUtil.decryptStream and inlines #include lines. Each init path compiles two
 * shaders, links them and caches the program's uniform locations; the constructors differ only in
 * which path they take. At draw time callers call use, then applyUniforms with values keyed by
 * uniform name, and call release when done.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.cyvelor.common.Log2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.Regex;

public class ShaderProgram {
    public final static int VERTEX_SHADER_VERSION_A = 82;
    public final static int VERTEX_SHADER_VERSION_B = 42;
    public final static String UNIFORM_INPUT_TEXTURE = "inputImageTexture";
    /**
     * Maps each clip-space corner to texture space with position * 0.5 + 0.5, so -1 becomes 0 and
     * 1 becomes 1 on each axis.
     */
    public final static String VERTEX_SHADER_MEDIUMP = "" +
            "precision mediump float;\n" +
            "attribute vec2 position;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    textureCoordinate = position * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(position, 0.0, 1.0);\n" +
            "}";
    /**
     * GLSL ES 3.00 form of the same shader; the version directive has to be the first line of the
     * source.
     */
    public final static String VERTEX_SHADER_ES3 = "" +
            "# version 300 es\n" +
            "precision mediump float;\n" +
            "in vec2 position;\n" +
            "out vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    textureCoordinate = position * 0.5 + 0.5;;\n" +
            "    gl_Position = vec4(position, 0.0, 1.0);\n" +
            "}";
    /**
     * Divides position by ratio and flips y before mapping to 0..1: with ratio (2, 1), position
     * (1, 1) gives ((1 + 0.5) / 2, (1 - 1) / 2) = (0.75, 0).
     */
    public final static String VERTEX_SHADER_ES3_RATIO = "" +
            "# version 300 es\n" +
            "precision mediump float;\n" +
            "uniform vec2 ratio;\n" +
            "in vec2 position;\n" +
            "out vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    textureCoordinate = (1.0+vec2(position.x, -position.y) / ratio) / 2.0;\n" +
            "    gl_Position = vec4(position, 0.0, 1.0);\n" +
            "}";
    /**
     * ES 2.0 form of the ratio shader, using highp precision.
     */
    public final static String VERTEX_SHADER_RATIO = "" +
            "precision highp float;\n" +
            "uniform vec2 ratio;\n" +
            "attribute vec2 position;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    textureCoordinate = (1.0+vec2(position.x, -position.y) / ratio) / 2.0;\n" +
            "    gl_Position = vec4(position, 0.0, 1.0);\n" +
            "}";

    public final static String FRAGMENT_SHADER_PASSTHROUGH = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate; \n" +
            "uniform sampler2D inputImageTexture; \n" +
            "void main() \n" +
            "{\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate); \n" +
            "}";

    /**
     * mixFlag 0 samples the texture; 1 blends from mixColor toward the sample by mixLevel, where 0
     * gives mixColor, 1 gives the sample and 0.25 keeps 75% of mixColor; any other value outputs
     * mixColor's rgb fully opaque.
     */
    public final static String FRAGMENT_SHADER_MIX = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate; \n" +
            "uniform sampler2D inputImageTexture; \n" +
            "uniform vec4 mixColor; \n" +
            "uniform float mixLevel; \n" +
            "uniform int mixFlag; \n" +
            "void main() \n" +
            "{\n" +
            "   if (mixFlag == 0) {\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);} \n" +
            "   else if (mixFlag == 1) { gl_FragColor = mix(mixColor, texture2D(inputImageTexture, textureCoordinate), mixLevel);} \n" +
            "   else {gl_FragColor = vec4(mixColor.xyz, 1.0);}\n" +
            "}";
    /**
     * The input name textureCoordinate matches the vertex shaders' output, which is how the two
     * stages connect at link time.
     */
    public final static String FRAGMENT_SHADER_ES3_PASSTHROUGH = "" +
            "# version 300 es\n" +
            "precision highp float;\n" +
            "in vec2 textureCoordinate; \n" +
            "uniform sampler2D inputImageTexture; \n" +
            "out vec4 fragColor;\n" +
            "void main() \n" +
            "{\n" +
            "   fragColor = texture(inputImageTexture, textureCoordinate); \n" +
            "}";

    public final static String FRAGMENT_SHADER_ES3_MIX = "" +
            "# version 300 es\n" +
            "precision highp float;\n" +
            "in vec2 textureCoordinate; \n" +
            "uniform sampler2D inputImageTexture; \n" +
            "uniform vec4 mixColor; \n" +
            "uniform float mixLevel; \n" +
            "uniform int mixFlag; \n" +
            "out vec4 fragColor;\n" +
            "void main() \n" +
            "{\n" +
            "   if (mixFlag == 0) {\n" +
            "   fragColor = texture(inputImageTexture, textureCoordinate);} \n" +
            "   else  if (mixFlag == 1) { fragColor = mix(mixColor, texture(inputImageTexture, textureCoordinate), mixLevel);} \n" +
            "   else {fragColor = vec4(mixColor.xyz, 1.0f);}\n" +
            "}";

    /**
     * Maps uniform name to location and is replaced on each init by GlUtil.getUniformLocations;
     * applyUniforms walks these keys.
     */
    protected Map<String, Integer> uniformLocations = new ConcurrentHashMap<>();
    /**
     * Stays 0 until an init path runs, as with the no-argument constructor.
     */
    protected int programId;
    protected int vertexShaderId;
    protected int fragmentShaderId;

    /**
     * Set before any resource read because #include names are resolved against these.
     */
    protected Resources resources;
    protected String packageName;

    static final String LOG_TAG = "Fluid Framework Shader";
    /**
     * Must match a whole line; group 1 takes the name up to the first dot or quote, so #include
     * "noise.glsl" yields noise.
     */
    private static final Regex INCLUDE_PATTERN = new Regex("#include \"([^\".]+).*\"");

    /**
     * Throws a RuntimeException naming op and the first pending GL error code.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error;
            Log.e(LOG_TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    private String readShaderResource(int shaderResourceId) {
        try {
            final InputStream inputStream = resources.openRawResource(shaderResourceId);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The whole raw resource is passed through GlUtil.decryptStream into memory, and lines
            // are read from that output rather than from the resource itself.
            GlUtil.decryptStream(inputStream, outputStream, "YOUR_16_BYTE_KEY");
            byte[] buffer1 = outputStream.toByteArray();
            InputStream inputStream1 = new ByteArrayInputStream(buffer1);
            outputStream.close();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream1));
            String line;
            final StringBuilder body = new StringBuilder();
            line = reader.readLine();
            while (line != null) {
                // An #include line that fails the pattern is dropped: it is neither inlined nor
                // kept.
                if (line.startsWith("#include")) {
                    // Inline the raw resource named by the include directive
                    if (INCLUDE_PATTERN.matchEntire(line) != null &&
                            INCLUDE_PATTERN.matchEntire(line).getGroupValues() != null &&
                            INCLUDE_PATTERN.matchEntire(line).getGroupValues().size() > 1) {
                        String resName = INCLUDE_PATTERN.matchEntire(line).getGroupValues().get(1);
                        // Recurses, so includes can nest. A name with no raw resource makes
                        // getIdentifier return 0, the nested read throws, and its catch makes the
                        // include add an empty string.
                        body.append(readShaderResource(resources.getIdentifier(
                                resName, "raw", packageName)));
                    }
                } else
                    body.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();
            inputStream1.close();
            return body.toString();
        } catch(Exception e) {
            // Any failure yields an empty source, which the following compile rejects; the report
            // is wrapped so that a Crashlytics failure cannot escape this method.
            try {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("readShaderRes err:\n" + e));
            } catch (Throwable t) {
                Log2.log("firebase crashlytics thrown");
            }
            return "";
        }
    }

    /**
     * Compiles both resources as read, links them into a new program and caches its uniform
     * locations.
     */
    void initFromResources(final Context context, final int vertexShaderResourceId,
                           final int fragmentShaderResourceId) {
        // Stored first because readShaderResource resolves #include names with them.
        resources = context.getResources();
        packageName = context.getPackageName();

        String vertexSourceCode = readShaderResource(vertexShaderResourceId);
        String fragmentSourceCode = readShaderResource(fragmentShaderResourceId);

        vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                vertexSourceCode);
        fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentSourceCode);

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);

        uniformLocations = GlUtil.getUniformLocations(programId);
    }

    /**
     * Like initFromResources, but prepends one #define line per entry to the fragment source only:
     * ["A", "N 4"] gives "#define A\n#define N 4\n", and an empty list leaves the source
     * unchanged.
     */
    void initWithDefines(final Context context, final int vertexShaderResourceId,
                         final int fragmentShaderResourceId, List<String> defines) {
        resources = context.getResources();
        packageName = context.getPackageName();

        String vertexSourceCode = readShaderResource(vertexShaderResourceId);
        String fragmentSourceCode = readShaderResource(fragmentShaderResourceId);

        String defineStr = "";
        for (String define : defines) {
            defineStr += "#define " + define + "\n";
        }
        fragmentSourceCode = defineStr + fragmentSourceCode;

        vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                vertexSourceCode);

        fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentSourceCode);

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);

        uniformLocations = GlUtil.getUniformLocations(programId);
    }

    /**
     * Uses only built-in sources, so no Context is needed. A versionNum of 3 or more picks the ES3
     * pair. hasRatio picks the ratio vertex shader together with the mix fragment shader; without
     * it the plain vertex shader is paired with passthrough.
     */
    void initStandard(boolean hasRatio, int versionNum) {
        if (versionNum >= 3) {
            if (hasRatio)
                vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                        VERTEX_SHADER_ES3_RATIO);
            else
                vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                        VERTEX_SHADER_ES3);
        } else {
            if (hasRatio)
                vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                        VERTEX_SHADER_RATIO);
            else
                vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER,
                        VERTEX_SHADER_MEDIUMP);
        }

        if (versionNum >= 3) {
            if (hasRatio)
                fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                        FRAGMENT_SHADER_ES3_MIX);
            else
                fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                        FRAGMENT_SHADER_ES3_PASSTHROUGH);
        } else {
            if (hasRatio)
                fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                        FRAGMENT_SHADER_MIX);
            else
                fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                        FRAGMENT_SHADER_PASSTHROUGH);
        }

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);

        uniformLocations = GlUtil.getUniformLocations(programId);
    }

    /**
     * The built-in vertex shader is chosen as in initStandard, and the fragment shader is read
     * from a raw resource.
     */
    void initWithOptions(boolean hasRatio, int versionNum, final Context context, final int fragmentShaderResourceId) {
        resources = context.getResources();
        packageName = context.getPackageName();

        if (hasRatio)
            vertexShaderId = versionNum >= 3 ? loadShader(GLES20.GL_VERTEX_SHADER,
                    VERTEX_SHADER_ES3_RATIO) : loadShader(GLES20.GL_VERTEX_SHADER,
                    VERTEX_SHADER_RATIO);
        else
            vertexShaderId = versionNum >= 3 ? loadShader(GLES20.GL_VERTEX_SHADER,
                    VERTEX_SHADER_ES3) : loadShader(GLES20.GL_VERTEX_SHADER,
                    VERTEX_SHADER_MEDIUMP);

        String fragmentSourceCode = readShaderResource(fragmentShaderResourceId);
        fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentSourceCode);

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);
        // A link failure is only logged; the program id is kept and uniform locations are still
        // queried.
        final int[] linked = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log2.logError("compile shader errer");
        }

        uniformLocations = GlUtil.getUniformLocations(programId);
    }

    /**
     * Returns the compiled shader id, or 0 when compilation fails, after reporting the info log
     * and full source to Crashlytics.
     */
    protected int loadShader(int type, String sourceCode) {

        final int shaderId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderId, sourceCode);
        GLES20.glCompileShader(shaderId);
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS,
                compileStatus, 0);
        if (compileStatus[0] == 0) {
            try {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("Compile shader err in Shader.loadShader:\n"
                        + GLES20.glGetShaderInfoLog(shaderId) + "\n"
                        + sourceCode));
            } catch (Throwable t) {
                Log2.log("firebase cashly throwed");
            }
            return 0;
        }

        return shaderId;
    }

    /**
     * Detaches up to 32 attached shaders, then deletes the program and the shader ids held in
     * fields. Every init method sets those fields, and GL ignores a request to delete 0.
     */
    public void release() {
        int[] shaders = new int[32];
        int[] count = {0};
        // GL writes the real number of attached shaders into count[0].
        GLES20.glGetAttachedShaders(programId, 32, count, 0, shaders, 0);
        for (int i = 0; i < count[0]; ++i) {
            GLES20.glDetachShader(programId, shaders[i]);
        }
        GLES20.glDeleteProgram(programId);
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);
    }

    /**
     * Asks GL on each call instead of using the cached map; GL returns -1 for a name that is not
     * an active uniform.
     */
    public int getUniformLocation(final String uniformName) {
        return GLES20.glGetUniformLocation(programId, uniformName);

    }

    /**
     * Must come before applyUniforms, since glUniform calls act on the program currently in use.
     */
    public void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Only names in the cached map are set, so extra map entries are ignored and uniforms missing
     * from the map keep their last value.
     */
    void applyUniforms(Map<String, UniformValue> uniformValueMap) {
        for (String uniformName : uniformLocations.keySet()) {
            final int uniformLocation = uniformLocations.get(uniformName);
            if (uniformLocation == -1) {
                Log2.logError("uniform not found:" + uniformName);
                continue;
            }
            UniformValue uniformValue = uniformValueMap.get(uniformName);
            if (uniformValue == null) {
                continue;
            }
            // A texture takes priority over arrays, and floats over ints; the texture must be
            // bound first so its unit is not -1.
            if (uniformValue.texture != null) {
                uniformValue.texture.setUniform(uniformLocation);
            } else if (uniformValue.floatValues != null) {
                // Length picks the call: {0.5, 1.0} gives glUniform2f, and four or more entries
                // send only the first four. An empty float array sets nothing and does not fall
                // through to the ints.
                if (uniformValue.floatValues.length > 0) {
                    if (uniformValue.floatValues.length == 1)
                        GLES20.glUniform1f(uniformLocation, uniformValue.floatValues[0]);
                    else if (uniformValue.floatValues.length == 2)
                        GLES20.glUniform2f(uniformLocation, uniformValue.floatValues[0],
                                uniformValue.floatValues[1]);
                    else if (uniformValue.floatValues.length == 3)
                        GLES20.glUniform3f(uniformLocation, uniformValue.floatValues[0],
                                uniformValue.floatValues[1],
                                uniformValue.floatValues[2]);
                    else
                        GLES20.glUniform4f(uniformLocation, uniformValue.floatValues[0],
                                uniformValue.floatValues[1],
                                uniformValue.floatValues[2],
                                uniformValue.floatValues[3]);
                }
            } else if (uniformValue.intValues != null && uniformValue.intValues.length > 0) {
                if (uniformValue.intValues.length == 1)
                    GLES20.glUniform1i(uniformLocation, uniformValue.intValues[0]);
                else if (uniformValue.intValues.length == 2)
                    GLES20.glUniform2i(uniformLocation, uniformValue.intValues[0],
                            uniformValue.intValues[1]);
                else if (uniformValue.intValues.length == 3)
                    GLES20.glUniform3i(uniformLocation, uniformValue.intValues[0],
                            uniformValue.intValues[1],
                            uniformValue.intValues[2]);
                else
                    GLES20.glUniform4i(uniformLocation, uniformValue.intValues[0],
                            uniformValue.intValues[1],
                            uniformValue.intValues[2],
                            uniformValue.intValues[3]);
            }
            // Runs for every uniform handled, labelled with its name.
            GlUtil.clearGlErrors("uniform error:" + uniformName);
        }
    }

    /**
     * One uniform's value, as a texture, a float array or an int array; the arrays are reused
     * across set calls.
     */
    public static class UniformValue {
        public GlTexture texture = null;
        public float[] floatValues = null;
        public int[] intValues = null;

        public UniformValue(GlTexture texture0, float[] floatValues0, int[] intValues0) {
            texture = null;
            floatValues = null;
            intValues = null;
            set(texture0, floatValues0, intValues0);
        }

        /**
         * The array is allocated on the first non-null input, with that input's length, and reused
         * afterwards. Later calls must therefore pass an array of the same kind at least that
         * long. If both arrays are given on the first call, only the floats are kept.
         */
        public void set(GlTexture texture0, float[] floatValues0, int[] intValues0) {
            texture = texture0;
            if (floatValues == null && floatValues0 != null)
                floatValues = new float[floatValues0.length];
            else if (intValues == null && intValues0 != null)
                intValues = new int[intValues0.length];
            if (floatValues != null) {
                for (int i = 0; i < floatValues.length; ++i)
                    floatValues[i] = floatValues0[i];
            } else if (intValues != null) {
                for (int i = 0; i < intValues.length; ++i)
                    intValues[i] = intValues0[i];
            }
        }
    }

    /**
     * Leaves programId at 0, with no shaders, until an init method is called.
     */
    public ShaderProgram() {
    }

    public ShaderProgram(final Context context, final int vertexId,
                         final int fragId) {
        initFromResources(context, vertexId, fragId);
    }

    public ShaderProgram(final Context context, final int vertexId,
                         final int fragId, List<String> defines) {
        initWithDefines(context, vertexId, fragId, defines);
    }

    /**
     * Uses ES 2.0 built-in vertex shaders with no ratio; the fragment shader comes from a raw
     * resource.
     */
    public ShaderProgram(final Context context, int fragId) {
        initWithOptions(false, 2, context, fragId);
    }

    public ShaderProgram(int glVersion, final Context context, int fragId) {
        initWithOptions(false, glVersion, context, fragId);
    }

    /**
     * Uses built-in shaders only; initStandard picks among four combinations.
     */
    public ShaderProgram(boolean needRatio, int glVersion) {
        initStandard(needRatio, glVersion);
    }

    public ShaderProgram(boolean needRatio, int glVersion, final Context context, int fragId) {
        initWithOptions(needRatio, glVersion, context, fragId);
    }
}
