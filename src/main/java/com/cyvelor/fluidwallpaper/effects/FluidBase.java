/*
 * Runs a GPU fluid simulation on OpenGL ES 2.0 and draws it as a wallpaper effect, with optional
 * shading, bloom, sunrays and a background color or image underneath. The constructor builds a
 * shared full-screen quad, loads the dithering noise, and compiles and links every pass. resetTime
 * then loads the user settings, picks the display shader variant that matches them and allocates
 * the simulation textures at sizes derived from the surface. Each frame, onInit advances the color
 * cycle, injects queued random splats and pointer splats, steps the solver unless paused, and
 * composites the result to the screen. Touch callbacks only record pointer state in the shared
 * pointers map, under a lock on that map, and updateSplats later turns that state into splats.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidShaderSettings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.BufferUtils;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.Regex;

public class FluidBase extends FluidEngine {
    /**
     * Matches a whole line such as #include "noise.glsl". Group 1 captures the name up to the
     * first dot or quote, here noise, and that name is looked up as a raw resource. A line with
     * anything after the closing quote does not match.
     */
    public static final Regex INCLUDE_PATTERN = new Regex("#include \"([^\".]+).*\"");

    /**
     * Single-element arrays because glGenBuffers writes the generated handle into an array. They
     * hold the quad's four corners and its six indices, which every draw in drawQuadFlipped uses.
     */
    protected int[] vertexBuffer = new int[1];
    protected int[] indexBuffer = new int[1];

    protected int vertexShader;
    protected int blurVertexShader;
    protected int blurShader;
    protected int copyShader;
    protected int clearShader;
    protected int colorShader;
    protected int checkerboardShader;
    /**
     * Kept as source text and not compiled here, because finalProgram compiles a separate variant
     * of it for each keyword set.
     */
    protected String displayShaderSource;
    protected int bloomPrefilterShader;
    protected int bloomBlurShader;
    protected int bloomFinalShader;
    protected int sunraysMaskShader;
    protected int sunraysShader;
    protected int splatShader;
    protected int advectionShader;
    protected int divergenceShader;
    protected int curlShader;
    protected int vorticityShader;
    protected int pressureShader;
    protected int gradientSubtractShader;

    /**
     * Each pair has a front texture that passes read and a back texture that they write; swap
     * makes the freshly written result the new front. The pairs are null until
     * createSimulationTextures runs from resetTime.
     */
    protected PingPongPair dye = null;
    protected PingPongPair velocity = null;

    protected FrameBufferTexture divergence = null;
    protected FrameBufferTexture curl = null;
    /**
     * Reused between frames: the clear pass scales the previous pressure as a starting guess
     * before the iterations.
     */
    protected PingPongPair pressure = null;
    protected FrameBufferTexture bloom = null;
    /**
     * Downsampled targets for bloom, each half the size of the one before. The list is cleared and
     * refilled, never replaced, so the field stays non-null.
     */
    protected List<FrameBufferTexture> bloomFrames = new ArrayList<>();
    protected FrameBufferTexture sunrays = null;
    protected FrameBufferTexture sunraysTemp = null;
    protected GlTexture noiseTexture = null;
    /**
     * Grows by dt times colorCycleSpeed and wraps past 1; each wrap gives every pointer a new
     * random color.
     */
    protected float colorTimer = 0f;
    /**
     * Counts of random splats still to inject. updateSplats consumes one entry per frame.
     */
    protected List<Integer> pendingSplats = new ArrayList<>();
    /**
     * Scratch color buffer reused by splatRandom for each splat.
     */
    protected float[] splatColor = new float[3];
    protected SimSettings settings = new SimSettings();
    /**
     * Keyed by pointer id, with mirrored copies under offset ids. Touch handlers, updateSplats and
     * updateColorCycle all synchronize on this map object before they read or change the entries.
     */
    protected Map<Integer,PointerState> pointers = new ConcurrentHashMap<>();
    protected ShaderProgram blurProgram;
    protected ShaderProgram copyProgram;
    protected ShaderProgram clearProgram;
    protected ShaderProgram colorProgram;
    protected ShaderProgram checkerboardProgram;
    protected ShaderProgram bloomPrefilterProgram;
    protected ShaderProgram bloomBlurProgram;
    protected ShaderProgram bloomFinalProgram;
    protected ShaderProgram sunraysMaskProgram;
    protected ShaderProgram sunraysProgram;
    protected ShaderProgram splatProgram;
    protected ShaderProgram advectionProgram;
    protected ShaderProgram divergenceProgram;
    protected ShaderProgram curlProgram;
    protected ShaderProgram vorticityProgram;
    protected ShaderProgram pressureProgram;
    protected ShaderProgram gradientSubtractProgram;
    /**
     * Display program compiled on demand per combination of SHADING, BLOOM and SUNRAYS defines,
     * since those switch code paths inside one fragment source.
     */
    protected KeywordProgram finalProgram;

    /**
     * Prepends one "#define NAME" line per entry, so ["SHADING","BLOOM"] gives "#define
     * SHADING\n#define BLOOM\n" followed by the source. A null list returns the source unchanged,
     * and an empty list has the same effect.
     */
    protected static String addDefines(String source, List<String> defines) {
        String result;
        if(defines == null) {
            result = source;
        }else {
            result = "";
            for (String define : defines) {
                result += "#define " + define + "\n";
            }
            result += source;
        }

        return result;
    }

    /**
     * Compiles a shader with the given defines prepended and always returns the handle, even when
     * compilation fails. Callers go on to link it, so a failure shows up later as a link error or
     * as missing uniforms.
     */
    protected static int compileShader(int type, String source, List<String> defines) {
        String finalSource = addDefines(source, defines);

        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, finalSource);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The report carries both the driver's info log and the full source after defines, so the
        // failing line can be located.
        if (status[0] != GLES20.GL_TRUE) {
            String info = GLES20.glGetShaderInfoLog(shader);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Compile shader err:\n" + info + "\n" + finalSource));
        }

        return shader;
    }

    /**
     * Attaches the two shaders, links them and returns the program handle whether or not linking
     * succeeded. A failed link is only logged.
     */
    protected static int linkProgram(int vertex, int fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            DebugLog.logMessage("Link program error");
        }

        return program;
    }

    /**
     * Computes 31·hash + c for each character with 32-bit wraparound, because (hash << 5) − hash
     * equals 31·hash. Example: "AB" gives 65, then 65·31 + 66 = 2081. An empty string returns 0.
     */
    protected static int hashString(String s) {
        if(s.length() == 0) {
            return 0;
        }
        int hash = 0;
        for(int i = 0; i < s.length(); i++) {
            char c= s.charAt(i);
            hash = ((hash << 5) - hash) + c;
            hash = hash | 0;
        }
        return hash;
    }

    /**
     * Pairs one linked program with its uniform locations, looked up once at construction.
     * setIntUniform can refresh that map.
     */
    public static class ShaderProgram {
        int program = 0;
        Map<String, Integer> uniforms;

        protected ShaderProgram(int vertexShader, int fragmentShader) {
            program = linkProgram(vertexShader, fragmentShader);
            uniforms = GlUtil.getUniformLocations(program);
        }

        /**
         * Detaches up to 32 attached shaders and deletes the program. The shader objects
         * themselves are deleted separately in releaseResources, because the base vertex shader is
         * attached to many programs.
         */
        public void release() {
            final int maxShaders = 32;
            int[] shaders = new int[maxShaders];
            int[] count = {0};
            GLES20.glGetAttachedShaders(program, maxShaders, count, 0, shaders, 0);
            for (int i = 0; i < count[0]; i++) {
                GLES20.glDetachShader(program, shaders[i]);
            }
            GLES20.glDeleteProgram(program);
        }

        void bind() {
            GLES20.glUseProgram(program);
        }
    }

    /**
     * Caches one linked program per keyword set, keyed by the summed hashStrings of the keywords.
     * The vertex shader is shared with the other programs. Every fragment shader compiled for a
     * variant is kept so that release can delete it.
     */
    public static class KeywordProgram {
        Map<Integer, Integer> programsByKey = new ConcurrentHashMap<>();
        /**
         * Zero until setKeywords runs, so bind before that call selects no program.
         */
        int currentProgram = 0;
        Map<String, Integer> uniforms = new ConcurrentHashMap<>();
        List<Integer> fragmentShaders = new ArrayList<Integer>();
        int vertexShader;
        String fragmentSource;

        KeywordProgram(int vertexShader, String fragmentSource) {
            this.vertexShader = vertexShader;
            this.fragmentSource = fragmentSource;
        }

        /**
         * Deletes every cached variant program and every fragment shader compiled for them. The
         * shared vertex shader is left for releaseResources to delete.
         */
        public void release() {
            for (Integer key : programsByKey.keySet())
            {
                if(key == null) {
                    continue;
                }
                Integer program = programsByKey.get(key);
                if(program == null) {
                    continue;
                }
                final int maxShaders = 32;
                int[] shaders = new int[maxShaders];
                int[] count = {0};
                GLES20.glGetAttachedShaders(program, maxShaders, count, 0, shaders, 0);
                for (int i = 0; i < count[0]; i++) {
                    GLES20.glDetachShader(program, shaders[i]);
                }
                GLES20.glDeleteProgram(program);
            }
            for(Integer shader : fragmentShaders) {
                if(shader == null) {
                    continue;
                }
                GLES20.glDeleteShader(shader);
            }
        }

        /**
         * Selects the variant for the given keywords, compiling and linking it the first time its
         * hash is seen. The uniform map is reloaded only when the selected program changes, so
         * repeated calls with the same set cost just the hashing.
         */
        void setKeywords(List<String> keywords) {
            int hash = 0;
            // Summing makes the key independent of order: ["BLOOM","SHADING"] and
            // ["SHADING","BLOOM"] map to the same program. The empty list maps to key 0.
            for(int i = 0; i < keywords.size(); i ++) {
                hash += FluidBase.hashString(keywords.get(i));
            }
            DebugLog.logMessage("set key word:" + hash);
            Integer program = programsByKey.get(hash);
            if(program == null) {
                int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, keywords);
                fragmentShaders.add(fragmentShader);
                program = linkProgram(vertexShader, fragmentShader);
                programsByKey.put(hash, program);
            }
            if(program == currentProgram) {
                return;
            }
            uniforms = GlUtil.getUniformLocations(program);
            currentProgram = program;
        }

        void bind() {
            GLES20.glUseProgram(currentProgram);
        }
    }

    /**
     * Writes the changed control's value to FluidShaderSettings by its title; any other title goes
     * to the engine's own handler. The values are only stored here and reach the simulation after
     * the next resize rebuild, which the flag at the end requests.
     */
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if(item.getTitle().equals("dye_resolution")) {
            // The slider shows a one-based level, as built in getControls, while the setting
            // stores a zero-based index: slider 3 is stored as 2.
            int val = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShaderSettings.setDyeResolution(FluidWallpaperApplication.getAppContext(), val);
        }else if(item.getTitle().equals("sim_resolution")) {
            int val = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShaderSettings.setSimResolution(FluidWallpaperApplication.getAppContext(), val);
        }else if(item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShaderSettings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        }else if(item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShaderSettings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        }else if(item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShaderSettings.setPressure(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        }else if(item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem sliderItem = (ShaderControlsAdapter.IntSliderItem) item;
            FluidShaderSettings.setVorticity(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        }else if(item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem sliderItem = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShaderSettings.setSplatRadius(FluidWallpaperApplication.getAppContext(), sliderItem.getValue());
        }else if(item.getTitle().equals("shading")) {
            ShaderControlsAdapter.CheckboxItem checkBoxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidShaderSettings.setShading(FluidWallpaperApplication.getAppContext(), checkBoxItem.isChecked());
        }else if(item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkBoxItem = (ShaderControlsAdapter.CheckboxItem) item;
            FluidShaderSettings.setColorful(FluidWallpaperApplication.getAppContext(), checkBoxItem.isChecked());
        }else {
            super.onControlChanged(item);
        }
        // Runs after every branch, including the superclass one, so any control change triggers a
        // rebuild that rereads the settings.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    /**
     * Per-pointer touch state. x and y are normalized to 0..1 with y pointing up, and deltaX and
     * deltaY are the aspect-corrected motion since the previous event. moved marks a splat for
     * updateSplats to inject.
     */
    protected static class PointerState {
        int pointerId = -1;
        float x = 0;
        float y = 0;
        float prevX = 0;
        float prevY = 0;
        float deltaX = 0;
        float deltaY = 0;
        boolean down = false;
        boolean moved = false;
        /**
         * Placeholder value that initPointer overwrites with a random color on every touch-down.
         */
        float[] color = new float[] { 30, 0, 300 };
    }

    /**
     * Queues one burst of random splats so a new instance does not start empty.
     */
    @Override
    public void onCreate() {
        pendingSplats.clear();
        // Math.random() is in [0,1), so the burst size is 5 to 24 splats.
        pendingSplats.add((int)(Math.random() * 20) + 5);
    }

    /**
     * Live simulation parameters. The defaults only apply until resetTime calls loadAllSettings
     * and loadEffectFlags, which overwrite the user-adjustable ones.
     */
    protected static class SimSettings {
        float simResolution = 64;
        float dyeResolution = 256;
        int bloomResolution = 512;
        float densityDissipation = 1;
        float velocityDissipation = .2f;
        float pressureAmount = .8f;
        float pressureIterations = 20;
        float curlAmount = 30;
        /**
         * A fraction of the screen, not the 1–100 slider value; loadAllSettings divides the stored
         * value by 100.
         */
        float splatRadius = .26f;
        float splatForce = 6000;
        boolean shadingEnabled = false;
        boolean colorfulEnabled = true;
        float colorCycleSpeed = 10;
        boolean paused = false;
        int[] backgroundColor = new int[]{0,0,0};
        boolean transparentBackground = false;
        boolean bloomEnabled = false;
        int bloomIterations = 8;
        int sunraysResolution = 256;
        float bloomIntensity = 0.8f;
        float bloomThreshold = 0.6f;
        float bloomKnee = 0.7f;
        boolean sunraysEnabled = false;
        int sunraysSteps = 196;
        float sunraysWeight = 1f;
    }

    /**
     * Needs a current GL context on the calling thread, since it creates buffers, a texture,
     * shaders and programs right away. It builds everything that does not depend on the surface
     * size; size-dependent textures wait for resetTime.
     */
    public FluidBase() {
        // Without the formats flagged ready, the costlier effects start off and the advection
        // shader gets the manual filtering path below.
        if(!formats.ready){
            settings.dyeResolution = 512;
            settings.shadingEnabled = false;
            settings.bloomEnabled = false;
            settings.sunraysEnabled = false;
        }
        // The quad spans the whole clip space from (-1,-1) to (1,1), so one draw covers the entire
        // render target.
        GLES20.glGenBuffers(1, vertexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        Buffer vbo = BufferUtils.createFloatBuffer(new float[]{
            -1, -1,
            -1,  1,
             1,  1,
             1, -1
        });
        // The byte size is floats × 4: eight coordinates give 32 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vbo.capacity() * 4, vbo, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glGenBuffers(1, indexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        // Two triangles, 0-1-2 and 0-2-3, split the quad along its diagonal. At 2 bytes per short,
        // the six indices take 12 bytes.
        Buffer ibo = BufferUtils.createShortBuffer(new short[]{ 0, 1, 2, 0, 2, 3 });
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo.capacity() * 2, ibo, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        try
        {
            InputStream stream = FluidWallpaperApplication.getAppContext().getAssets().open("noise_fluid2.webp");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // Converting to ARGB_8888 makes the pixels match the RGBA, unsigned-byte upload below.
            // The old bitmap is recycled once copied.
            if(bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap temp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = temp;
            }
            noiseTexture = new GlTexture(bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
            bitmap.recycle();
            stream.close();
        }catch(Exception e)
        {
            // If loading fails, noiseTexture stays null and the effect runs without the dithering
            // texture.
            DebugLog.logMessage(e.toString());
        }

        // Gives the map one entry from the start, under key -1, so the non-empty checks in
        // onTouchMove and onTouchUp pass before the first touch. That entry's moved flag is never
        // set here, so it does not splat.
        pointers.put(-1, new PointerState());

        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, loadShaderSource(R.raw.vsh_fluid_base), null);
        blurVertexShader = compileShader(GLES20.GL_VERTEX_SHADER, loadShaderSource(R.raw.vsh_fluid_blur), null);
        blurShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_blur), null);
        copyShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_copy), null);
        clearShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_clear), null);
        colorShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_color), null);
        checkerboardShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_checkerboard), null);
        // Loaded but not compiled; finalProgram builds the variants it needs from this text.
        displayShaderSource = loadShaderSource(R.raw.fsh_fluid_display);
        bloomPrefilterShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_prefilter), null);
        bloomBlurShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_blur), null);
        bloomFinalShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_bloom_final), null);
        sunraysMaskShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_sunrays_mask), null);
        sunraysShader  = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_sunrays), null);
        splatShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_splat), null);
        // Adds the MANUAL_FILTERING define to the advection shader only, matching the dyeTexelSize
        // uniform that stepSimulation sets only when formats.ready is false.
        List<String> keywords = null;
        if(!formats.ready) {
            keywords = new ArrayList<>();
            keywords.add("MANUAL_FILTERING");
        }
        advectionShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_advection), keywords);
        divergenceShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_divergence), null);
        curlShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_curl), null);
        vorticityShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_vorticity), null);
        pressureShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_pressure), null);
        gradientSubtractShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_gradient_subtract), null);

        // Every pass except blur shares the one base vertex shader; blur uses its own vertex
        // shader, which supplies neighbor coordinates.
        blurProgram = new ShaderProgram(blurVertexShader, blurShader);
        copyProgram = new ShaderProgram(vertexShader, copyShader);
        clearProgram = new ShaderProgram(vertexShader, clearShader);
        colorProgram = new ShaderProgram(vertexShader, colorShader);
        checkerboardProgram = new ShaderProgram(vertexShader, checkerboardShader);
        bloomPrefilterProgram = new ShaderProgram(vertexShader, bloomPrefilterShader);
        bloomBlurProgram = new ShaderProgram(vertexShader, bloomBlurShader);
        bloomFinalProgram = new ShaderProgram(vertexShader, bloomFinalShader);
        sunraysMaskProgram = new ShaderProgram(vertexShader, sunraysMaskShader);
        sunraysProgram = new ShaderProgram(vertexShader, sunraysShader);
        splatProgram = new ShaderProgram(vertexShader, splatShader);
        advectionProgram = new ShaderProgram(vertexShader, advectionShader);
        divergenceProgram = new ShaderProgram(vertexShader, divergenceShader);
        curlProgram = new ShaderProgram(vertexShader, curlShader);
        vorticityProgram = new ShaderProgram(vertexShader, vorticityShader);
        pressureProgram = new ShaderProgram(vertexShader, pressureShader);
        gradientSubtractProgram = new ShaderProgram(vertexShader, gradientSubtractShader);
        finalProgram = new KeywordProgram(vertexShader, displayShaderSource);
    }

    /**
     * Renders bloom from source into destination in four steps: a soft-threshold prefilter, a blur
     * down the chain of halving bloomFrames, additive blurs back up the chain, and a final pass
     * that writes the scaled result to destination. Destination also serves as the first input of
     * the chain before the final pass overwrites it.
     */
    protected void applyBloom(FrameBufferTexture source, FrameBufferTexture destination) {
        // With fewer than two frames there is no level to upsample into, so nothing is drawn and
        // destination keeps its previous contents.
        if(bloomFrames.size() < 2) {
            return;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        bloomPrefilterProgram.bind();
        // The small constant keeps 0.25 / knee finite when the threshold or knee is 0. Example:
        // threshold 0.6 and knee 0.7 give knee 0.4201 and curve (0.1799, 0.8402, about 0.595).
        float knee = settings.bloomThreshold * settings.bloomKnee + 0.0001f;
        float curve0 = settings.bloomThreshold - knee;
        float curve1 = knee * 2;
        float curve2 = 0.25f / knee;
        GLES20.glUniform3f(bloomPrefilterProgram.uniforms.get("curve"), curve0, curve1, curve2);
        GLES20.glUniform1f(bloomPrefilterProgram.uniforms.get("threshold"), settings.bloomThreshold);
        GLES20.glUniform1i(bloomPrefilterProgram.uniforms.get("uTexture"), source.bind(0));
        drawQuad(destination);

        FrameBufferTexture last = destination;

        // Each step reads the previous level and writes the next smaller frame, using the source's
        // texel size for sampling offsets.
        bloomBlurProgram.bind();
        for (int i = 0; i < bloomFrames.size(); i++) {
            FrameBufferTexture baseTex = last;
            FrameBufferTexture dest = bloomFrames.get(i);
            GLES20.glUniform2f(bloomBlurProgram.uniforms.get("texelSize"), baseTex.getTexelWidth(), baseTex.getTexelHeight());
            GLES20.glUniform1i(bloomBlurProgram.uniforms.get("uTexture"), baseTex.bind(0));
            drawQuad(dest);
            last = dest;
        }

        // With ONE, ONE blending, each upsampled blur is added onto the larger frame's downsampled
        // content instead of replacing it. The loop starts at size-2 because the last frame is
        // already the source.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);
        for (int i = bloomFrames.size() - 2; i >= 0; i--) {
            FrameBufferTexture baseTex = last;
            FrameBufferTexture dest = bloomFrames.get(i);
            GLES20.glUniform2f(bloomBlurProgram.uniforms.get("texelSize"), baseTex.getTexelWidth(), baseTex.getTexelHeight());
            GLES20.glUniform1i(bloomBlurProgram.uniforms.get("uTexture"), baseTex.bind(0));
            drawQuad(dest);
            last = dest;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        // After the upward loop, last is bloomFrames[0], the largest frame, which holds the
        // combined result.
        bloomFinalProgram.bind();
        GLES20.glUniform2f(bloomFinalProgram.uniforms.get("texelSize"), last.getTexelWidth(), last.getTexelHeight());
        GLES20.glUniform1i(bloomFinalProgram.uniforms.get("uTexture"), last.bind(0));
        GLES20.glUniform1f(bloomFinalProgram.uniforms.get("intensity"), settings.bloomIntensity);
        drawQuad(destination);
    }

    /**
     * Injects at most one queued random burst per frame, then one splat for each pointer that
     * moved since the last frame. moved is cleared first so the same motion is not applied twice.
     */
    protected void updateSplats(float dt) {
        if(pendingSplats.size() > 0) {
            splatRandom(pendingSplats.get(0));
            pendingSplats.remove(0);
        }
        // Holds the same lock as the touch handlers, so a pointer's position and delta are not
        // read while a touch event is changing them.
        synchronized (pointers) {
            for (Integer key : pointers.keySet()) {
                PointerState p = pointers.get(key);
                if (p.moved) {
                    p.moved = false;
                    applyPointerSplat(p);
                }
            }
        }
    }

    /**
     * Builds a mask from fromTexture into firstTempTexture, then runs the ray pass from that mask
     * into toTexture with weight sunraysWeight.
     */
    protected void blurSunrays(FrameBufferTexture fromTexture, FrameBufferTexture firstTempTexture, FrameBufferTexture toTexture) {
        GLES20.glDisable(GLES20.GL_BLEND);
        sunraysMaskProgram.bind();
        GLES20.glUniform1i(sunraysMaskProgram.uniforms.get("uTexture"), fromTexture.bind(0));
        drawQuad(firstTempTexture);

        sunraysProgram.bind();
        GLES20.glUniform1f(sunraysProgram.uniforms.get("weight"), settings.sunraysWeight);
        GLES20.glUniform1i(sunraysProgram.uniforms.get("uTexture"), firstTempTexture.bind(0));
        drawQuad(toTexture);
    }

    /**
     * Each iteration blurs horizontally from inTexture into midTexture, then vertically back into
     * inTexture, so the result always ends in inTexture. Both textures must be the same size,
     * because both passes use inTexture's texel size.
     */
    protected void gaussianBlur(FrameBufferTexture inTexture, FrameBufferTexture midTexture, int iterations) {
        FrameBufferTexture baseTex = inTexture;
        FrameBufferTexture dest = midTexture;

        blurProgram.bind();
        for (int iter = 0; iter < iterations; iter++) {
            GLES20.glUniform2f(blurProgram.uniforms.get("texelSize"), baseTex.getTexelWidth(), 0f);
            GLES20.glUniform1i(blurProgram.uniforms.get("uTexture"), baseTex.bind(0));
            drawQuad(dest);

            GLES20.glUniform2f(blurProgram.uniforms.get("texelSize"), 0f, baseTex.getTexelHeight());
            GLES20.glUniform1i(blurProgram.uniforms.get("uTexture"), dest.bind(0));
            drawQuad(baseTex);
        }
    }

    /**
     * Allocates two identical render textures and wraps them as a front/back pair for passes that
     * cannot read and write the same texture.
     */
    protected PingPongPair createDoubleBuffer(int width, int height, int internalFormat, int format, int type, int param) {
        FrameBufferTexture fbo1 = new FrameBufferTexture(width, height, internalFormat, format, type, param);
        FrameBufferTexture fbo2 = new FrameBufferTexture(width, height, internalFormat, format, type, param);

        return new PingPongPair(fbo1,fbo2);
    }

    /**
     * The aspect ratio lets the shader keep the checker squares square on non-square surfaces.
     */
    protected void drawCheckerboard(FrameBufferTexture destinationFbo) {
        checkerboardProgram.bind();
        GLES20.glUniform1f(checkerboardProgram.uniforms.get("aspectRatio"), width / (float)height);
        drawQuad(destinationFbo);
    }

    /**
     * Fills the target with an opaque color; alpha is always 1.
     */
    protected void drawColor(FrameBufferTexture destinationFbo, float[] color) {
        colorProgram.bind();
        GLES20.glUniform4f(colorProgram.uniforms.get("color"), color[0], color[1], color[2], 1);
        drawQuad(destinationFbo);
    }

    /**
     * Composites the dye through the selected display variant. Textures use units 0 (dye), 1
     * (bloom), 2 (dither noise) and 3 (sunrays). The variant must have been chosen by
     * updateKeywords with the same flags as settings, because a missing uniform location is a null
     * Integer that throws NullPointerException on unboxing.
     */
    protected void drawFinal(FrameBufferTexture sourceTex, FrameBufferTexture destinationFbo) {
        // A null destination stands for the screen, so the surface size is used for texel and
        // dither sizes.
        int w = destinationFbo == null ? width : destinationFbo.getWidth();
        int h = destinationFbo == null ? height : destinationFbo.getHeight();
        finalProgram.bind();
        GLES20.glUniform1i(finalProgram.uniforms.get("uTexture"), sourceTex.bind(0));

        // Only the SHADING variant has texelSize. Example: a 1080×1920 target gives (1/1080,
        // 1/1920).
        if(settings.shadingEnabled) {
            GLES20.glUniform2f(finalProgram.uniforms.get("texelSize"), 1.f / (float)w, 1.f / (float)h);
        }
        // Dithering is bound only with bloom; the noise tiles the target at the scale computed
        // from their sizes.
        if(settings.bloomEnabled) {
            GLES20.glUniform1i(finalProgram.uniforms.get("uBloom"), bloom.bind(1));
            GLES20.glUniform1i(finalProgram.uniforms.get("uDithering"), noiseTexture.bind(2));
            float[] scale = computeDitherScale(noiseTexture, w, h);
            GLES20.glUniform2f(finalProgram.uniforms.get("ditherScale"), scale[0], scale[1]);
        }
        if (settings.sunraysEnabled) {
            GLES20.glUniform1i(finalProgram.uniforms.get("uSunrays"), sunrays.bind(3));
        }
        drawQuad(destinationFbo);
    }

    /**
     * Advances one frame: it measures dt, cycles colors, applies splats, steps the solver unless
     * paused and draws to the screen. Splats are applied even while paused, so touches still
     * change the picture.
     */
    @Override
    public void onInit() {
        super.onInit();
        // Computed once and shared by the color cycle, the splats and the solver, so they all
        // advance by the same time step.
        float dt = computeDeltaTime();
        updateColorCycle(dt);
        updateSplats(dt);
        // An exception in the solver returns before drawing, so that frame shows nothing new.
        if(!settings.paused) {
            try {
                stepSimulation(dt);
            }catch(Exception e) {
                return;
            }
        }
        // Any Throwable from drawing is swallowed, so a failed frame does not end the render loop.
        try {
            drawFrame(null);
        }catch(Throwable t) {
        }
    }

    /**
     * Frees every size-dependent texture and nulls each field, so repeated calls do nothing more
     * and createSimulationTextures can rebuild from scratch. Buffers, programs and the noise
     * texture are kept.
     */
    protected void releaseTextures() {

        if(fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        if(backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        DebugLog.logMessage("freeResizableTextures");
        if(dye != null) {
            dye.release();
            dye = null;
        }
        if(velocity != null) {
            velocity.release();
            velocity = null;
        }
        if(divergence != null) {
            divergence.deleteTexture();
            divergence = null;
        }
        if(curl != null) {
            curl.deleteTexture();
            curl = null;
        }
        if(pressure != null) {
            pressure.release();
            pressure = null;
        }

        if(bloom != null) {
            bloom.deleteTexture();
            bloom = null;
        }

        // The bloom frames are deleted but the list itself is kept, since createBloomFrames
        // refills it.
        if(bloomFrames != null) {
            for (FrameBufferTexture fbo : bloomFrames) {
                fbo.deleteTexture();
            }
            bloomFrames.clear();
        }

        if(sunrays != null) {
            sunrays.deleteTexture();
            sunrays = null;
        }

        if(sunraysTemp != null) {
            sunraysTemp.deleteTexture();
            sunraysTemp = null;
        }
    }

    /**
     * Rebuilds the simulation for the current surface. It does nothing while either dimension is
     * 0, because texture sizes are computed from width and height.
     */
    @Override
    public void resetTime() {
        if(width > 0 && height > 0) {
            releaseTextures();
            // Resetting the frame clock keeps the first dt after the rebuild from covering the
            // time spent rebuilding.
            lastFrameTime = System.currentTimeMillis();
            loadAllSettings();
            updateKeywords();
            // Settings and keywords must come first: texture sizes come from the loaded
            // resolutions, and bloom and sunrays textures are only created when those flags are
            // on.
            createSimulationTextures();
            pendingSplats.clear();
            pendingSplats.add((int) (Math.random() * 20) + 5);
        }
    }

    /**
     * Injects amount splats, each with a new random color, a random position in [0,1)² and a
     * random push.
     */
    protected void splatRandom(int amount) {
        for (int i = 0; i < amount; i++) {
            randomizeColor(splatColor);
            float x = (float)Math.random();
            float y = (float)Math.random();
            // Each velocity component is in [-500, 500), independent of splatForce.
            float dx = 1000 * (float)(Math.random() - 0.5);
            float dy = 1000 * (float)(Math.random() - 0.5);
            splat(x, y, dx, dy, splatColor);
        }
    }

    /**
     * Builds the settings controls: mirror controls first, then the fluid controls, then bloom and
     * background. Titles must match the strings tested in onControlChanged.
     */
    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        super.addMirrorControls(items);
        // Resolution sliders are one-based: stored dye index 0..3 shows as 1..4, and sim index
        // 0..7 shows as 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShaderSettings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShaderSettings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShaderSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShaderSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShaderSettings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShaderSettings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShaderSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidShaderSettings.isShading(FluidWallpaperApplication.getAppContext()), true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShaderSettings.isColorful(FluidWallpaperApplication.getAppContext()), true));
        super.addBloomControls(items, true);
        super.addBackgroundControls(items);
        return items;
    }

    /**
     * Reads a raw resource through GlUtil.decryptStream into memory, then rebuilds the text line
     * by line and inlines #include lines recursively. On any exception it prints the stack trace
     * and returns an empty string, which compileShader then reports as a compile failure.
     */
    protected String loadShaderSource(int sourceID) {
        String source = "";
        try {
            InputStream in = FluidWallpaperApplication.getAppContext().getResources().openRawResource(sourceID);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole resource is decoded into a byte array before any line is read, so includes
            // are resolved on the decoded text.
            GlUtil.decryptStream(in, out, "SHADER_KEY_PLACEHOLDER");
            byte[] by = out.toByteArray();
            in = new ByteArrayInputStream(by);
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder stringBuilder = new StringBuilder();

            String line = reader.readLine();
            while (line != null) {
                // Include lines are never copied into the output; one that does not fully match
                // INCLUDE_PATTERN is dropped without a replacement.
                if (line.startsWith("#include")) {
                    // Inline the raw resource named by the include directive
                    if (INCLUDE_PATTERN.matchEntire(line) != null && INCLUDE_PATTERN.matchEntire(line).getGroupValues() != null
                            && INCLUDE_PATTERN.matchEntire(line).getGroupValues().size() > 1) {
                        // The captured name is resolved as a raw resource of this package, so
                        // "#include \"common.glsl\"" inlines R.raw.common with its own includes
                        // expanded.
                        String includeFilename = INCLUDE_PATTERN.matchEntire(line).getGroupValues().get(1);
                        stringBuilder.append(loadShaderSource(FluidWallpaperApplication.getAppContext().getResources().getIdentifier(includeFilename, "raw", FluidWallpaperApplication.getAppContext().getPackageName())));
                    }
                } else {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }

                line = reader.readLine();
            }
            reader.close();
            in.close();
            source = stringBuilder.toString();
        } catch (final Exception e) {
            // The exception is not rethrown, and source stays the empty string it started as.
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Draws one frame to destinationTexture, or to the screen when it is null. Bloom and sunrays
     * are rendered first into their own textures, then the background is drawn, and the dye is
     * composited over it by drawFinal.
     */
    protected void drawFrame(FrameBufferTexture destinationTexture) {
        if (settings.bloomEnabled) {
            applyBloom(dye.front, bloom);
        }
        if (settings.sunraysEnabled) {
            // dye.back serves as scratch space for the mask; dye passes only read front and write
            // back, so the displayed dye in front is untouched.
            blurSunrays(dye.front, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        // Rendering to a texture with a transparent background turns blending off so alpha is
        // written as is. Otherwise ONE, ONE_MINUS_SRC_ALPHA blends premultiplied colors over what
        // is already there.
        if (destinationTexture != null && settings.transparentBackground) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        // With no background buffer, a solid background color is drawn; otherwise the buffer is
        // copied as the background.
        if(fluidBuffer == null) {
            drawColor(destinationTexture, normalizeColor(settings.backgroundColor));
        }
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), fluidBuffer.bind(0));
            drawQuad(destinationTexture);
        }
        // Reads the front dye, which holds the latest result after the splat and advection swaps.
        drawFinal(dye.front, destinationTexture);
    }

    /**
     * Starts or restarts a pointer at pixel coordinates (x, y), plus one mirrored pointer for each
     * enabled mirror mode. Existing entries are reused and reinitialized, so the map grows only on
     * the first touch of each id.
     */
    @Override
    public void onTouchDown(float x, float y, int pointerId) {
        synchronized (pointers) {
            if (width <= 0 || height <= 0)
                return;
            PointerState pointer = findPointer(pointerId);
            if (pointer == null) {
                pointer = new PointerState();
                pointers.put(pointerId, pointer);
            }
            // initPointer clears moved, so a touch-down alone never splats.
            initPointer(pointer, pointerId, x, y);
            // Mirrored touches use offset pointer ids: +40 vertical, +20 horizontal, +60 diagonal
            if (WallpaperSettings.isVerticalMirror(getPreferences())) {
                float mirrorY = height - y;
                // A vertical mirror reflects y about the surface height: y 480 on a 1920-pixel
                // surface becomes 1440.
                int mirrorId = pointerId + 40;
                pointer = findPointer(mirrorId);
                if (pointer == null) {
                    pointer = new PointerState();
                    pointers.put(mirrorId, pointer);
                }
                initPointer(pointer, mirrorId, x, mirrorY);
            }
            if (WallpaperSettings.isHorizontalMirror(getPreferences())) {
                float mirrorX = width - x;
                int mirrorId = pointerId + 20;
                pointer = findPointer(mirrorId);
                if (pointer == null) {
                    pointer = new PointerState();
                    pointers.put(mirrorId, pointer);
                }
                initPointer(pointer, mirrorId, mirrorX, y);
            }
            if (WallpaperSettings.isDiagonalMirror(getPreferences())) {
                float mirrorX = width - x;
                float mirrorY = height - y;
                int mirrorId = pointerId + 60;
                pointer = findPointer(mirrorId);
                if (pointer == null) {
                    pointer = new PointerState();
                    pointers.put(mirrorId, pointer);
                }
                initPointer(pointer, mirrorId, mirrorX, mirrorY);
            }
        }
    }

    /**
     * Adds a Gaussian-style splat at normalized (x, y): first the push (dx, dy) into velocity,
     * then color into dye. Both writes go to the back texture and are swapped, so the next reader
     * sees them at front.
     */
    protected void splat(float x, float y, float dx, float dy, float[] color) {
        splatProgram.bind();
        // The program stays bound for both writes, so aspectRatio, point and radius set for the
        // velocity pass still apply to the dye pass; only the target and color change.
        setIntUniform(splatProgram, "uTarget", velocity.front.bind(0));
        setFloatUniform(splatProgram, "aspectRatio", width / (float)height);
        setVec2Uniform(splatProgram, "point", x, y);
        setVec3Uniform(splatProgram, "color", dx, dy, 0f);
        // settings.splatRadius has already been divided by 100 in loadAllSettings, so a stored 26
        // is 0.26 before aspect correction.
        setFloatUniform(splatProgram, "radius", correctAspectRadius(settings.splatRadius));
        drawQuadFlipped(velocity.back, false);
        velocity.swap();

        // Binding dye.front to unit 0 replaces the velocity texture bound there for the first
        // pass.
        setIntUniform(splatProgram, "uTarget", dye.front.bind(0));
        setVec3Uniform(splatProgram, "color", color[0], color[1], color[2]);
        drawQuad(dye.back);
        dye.swap();
    }

    /**
     * Scales the normalized, aspect-corrected motion into a velocity push: a deltaX of 0.01 with
     * splatForce 6000 becomes 60.
     */
    protected void applyPointerSplat(PointerState pointer) {
        float dx = pointer.deltaX * settings.splatForce;
        float dy = pointer.deltaY * settings.splatForce;
        splat(pointer.x, pointer.y, dx, dy, pointer.color);
    }

    /**
     * Moves an active pointer and its mirrored copies. It ignores ids that were never pressed or
     * have been lifted. The first mirrored pointer that is missing or lifted ends the method, so
     * the mirrors after it are not updated.
     */
    @Override
    public void onTouchMove(float x, float y, int pointerId) {
        synchronized (pointers) {
            if (width <= 0 || height <= 0)
                return;
            // The map always holds the -1 entry from the constructor, so this returns only if that
            // entry has been removed.
            if (pointers.size() <= 0) {
                return;
            }
            PointerState pointer = findPointer(pointerId);
            // An id whose pointer is lifted is ignored until the next touch-down reinitializes it.
            if (pointer == null || !pointer.down)
                return;
            updatePointer(pointer, x, y);

            if (WallpaperSettings.isVerticalMirror(getPreferences())) {
                float mirrorY = height - y;
                pointer = findPointer(pointerId + 40);
                if (pointer == null || !pointer.down)
                    return;
                updatePointer(pointer, x, mirrorY);
            }
            if (WallpaperSettings.isHorizontalMirror(getPreferences())) {
                float mirrorX = width - x;
                pointer = findPointer(pointerId + 20);
                if (pointer == null || !pointer.down)
                    return;
                updatePointer(pointer, mirrorX, y);
            }
            if (WallpaperSettings.isDiagonalMirror(getPreferences())) {
                float mirrorX = width - x;
                float mirrorY = height - y;
                pointer = findPointer(pointerId + 60);
                if (pointer == null || !pointer.down)
                    return;
                updatePointer(pointer, mirrorX, mirrorY);
            }
        }
    }

    /**
     * Marks the pointer and its enabled mirrors as lifted. The entries stay in the map, and a
     * moved flag set before the lift still produces one splat in the next updateSplats.
     */
    @Override
    public void onTouchUp(float x, float y, int pointerId) {
        synchronized (pointers) {
            if (width <= 0 || height <= 0)
                return;
            if (pointers.size() <= 0) {
                return;
            }
            PointerState pointer = findPointer(pointerId);
            if (pointer != null) {
                // Each mirror is handled on its own, so a missing mirror entry does not stop the
                // others from being lifted.
                deactivatePointer(pointer);
            }
            if (WallpaperSettings.isVerticalMirror(getPreferences())) {
                pointer = findPointer(pointerId + 40);
                if (pointer != null) {
                    deactivatePointer(pointer);
                }
            }
            if (WallpaperSettings.isHorizontalMirror(getPreferences())) {
                pointer = findPointer(pointerId + 20);
                if (pointer != null) {
                    deactivatePointer(pointer);
                }
            }
            if (WallpaperSettings.isDiagonalMirror(getPreferences())) {
                pointer = findPointer(pointerId + 60);
                if (pointer != null) {
                    deactivatePointer(pointer);
                }
            }
        }
    }

    /**
     * Advances the fluid by dt in this order: curl, vorticity, divergence, pressure clear,
     * pressure iterations, gradient subtraction, then advection of velocity and of dye. Each pass
     * that updates a pair writes back and swaps, so the next pass reads the new state from front.
     */
    protected void stepSimulation(float dt) {
        // Blending is off so every pass overwrites its target instead of adding to it.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Curl depends only on the current velocity, so it goes into a single texture that
        // vorticity reads immediately.
        curlProgram.bind();
        GLES20.glUniform2f(curlProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        GLES20.glUniform1i(curlProgram.uniforms.get("uVelocity"), velocity.front.bind(0));
        drawQuad(curl);

        // Vorticity reads velocity on unit 0 and curl on unit 1, scales the curl force by
        // curlAmount and dt, and writes corrected velocity to back.
        vorticityProgram.bind();
        GLES20.glUniform2f(vorticityProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        GLES20.glUniform1i(vorticityProgram.uniforms.get("uVelocity"), velocity.front.bind(0));
        GLES20.glUniform1i(vorticityProgram.uniforms.get("uCurl"), curl.bind(1));
        GLES20.glUniform1f(vorticityProgram.uniforms.get("curl"), settings.curlAmount);
        GLES20.glUniform1f(vorticityProgram.uniforms.get("dt"), dt);
        drawQuad(velocity.back);
        velocity.swap();

        // Divergence is measured after vorticity, so the pressure solve removes the divergence
        // that vorticity added too.
        divergenceProgram.bind();
        GLES20.glUniform2f(divergenceProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        GLES20.glUniform1i(divergenceProgram.uniforms.get("uVelocity"), velocity.front.bind(0));
        drawQuad(divergence);

        // Writes the previous pressure through the clear shader with value pressureAmount, which
        // gives the iterations their starting guess.
        clearProgram.bind();
        GLES20.glUniform1i(clearProgram.uniforms.get("uTexture"), pressure.front.bind(0));
        GLES20.glUniform1f(clearProgram.uniforms.get("value"), settings.pressureAmount);
        drawQuad(pressure.back);
        pressure.swap();

        // Divergence stays on unit 0 for the whole loop, because no other pass binds unit 0 until
        // the loop ends; only the pressure on unit 1 is rebound each iteration.
        pressureProgram.bind();
        GLES20.glUniform2f(pressureProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        GLES20.glUniform1i(pressureProgram.uniforms.get("uDivergence"), divergence.bind(0));

        // pressureIterations is a float; with 20, exactly 20 read-front/write-back/swap steps run.
        for (int i = 0; i < settings.pressureIterations; i++) {
            GLES20.glUniform1i(pressureProgram.uniforms.get("uPressure"), pressure.front.bind(1));
            drawQuad(pressure.back);
            pressure.swap();
        }

        // Subtracts the pressure gradient from velocity to remove its divergence, writing to back
        // before the swap.
        gradientSubtractProgram.bind();
        GLES20.glUniform2f(gradientSubtractProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        GLES20.glUniform1i(gradientSubtractProgram.uniforms.get("uPressure"), pressure.front.bind(0));
        GLES20.glUniform1i(gradientSubtractProgram.uniforms.get("uVelocity"), velocity.front.bind(1));
        drawQuad(velocity.back);
        velocity.swap();

        // Velocity is advected by itself first; the same velocity texture is bound once and used
        // for both the field and the quantity moved.
        advectionProgram.bind();
        GLES20.glUniform2f(advectionProgram.uniforms.get("texelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        // dyeTexelSize exists only in the MANUAL_FILTERING build chosen in the constructor, so it
        // is set only under the same condition.
        if(!formats.ready)
            GLES20.glUniform2f(advectionProgram.uniforms.get("dyeTexelSize"), velocity.front.getTexelWidth(), velocity.front.getTexelHeight());
        int velocityId = velocity.front.bind(0);
        GLES20.glUniform1i(advectionProgram.uniforms.get("uVelocity"), velocityId);
        GLES20.glUniform1i(advectionProgram.uniforms.get("uSource"), velocityId);
        GLES20.glUniform1f(advectionProgram.uniforms.get("dt"), dt);
        GLES20.glUniform1f(advectionProgram.uniforms.get("dissipation"), settings.velocityDissipation);
        drawQuad(velocity.back);
        velocity.swap();

        // The dye pass reuses the bound advection program, so texelSize and dt from the velocity
        // pass still apply; only dyeTexelSize, the sources and the dissipation change.
        if (!formats.ready)
            GLES20.glUniform2f(advectionProgram.uniforms.get("dyeTexelSize"), dye.front.getTexelWidth(), dye.front.getTexelHeight());
        GLES20.glUniform1i(advectionProgram.uniforms.get("uVelocity"), velocity.front.bind(0));
        GLES20.glUniform1i(advectionProgram.uniforms.get("uSource"), dye.front.bind(1));
        GLES20.glUniform1f(advectionProgram.uniforms.get("dissipation"), settings.densityDissipation);
        drawQuad(dye.back);
        dye.swap();
    }

    /**
     * Frees all GL objects this class created: buffers, the noise texture, size-dependent
     * textures, programs and then shaders. Programs are released before their shaders are deleted,
     * and the shared vertex shader goes last, after everything using it is detached.
     */
    @Override
    public void releaseResources() {
        DebugLog.logMessage("release");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDeleteBuffers(1, vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, indexBuffer, 0);
        if(noiseTexture != null) {
            noiseTexture.deleteTexture();
            noiseTexture = null;
        }
        releaseTextures();
        // Releasing a program only detaches its shaders, and finalProgram also deletes its own
        // variant fragment shaders; the shared ones are deleted below.
        blurProgram.release();
        copyProgram.release();
        clearProgram.release();
        colorProgram.release();
        checkerboardProgram.release();
        bloomPrefilterProgram.release();
        bloomBlurProgram.release();
        bloomFinalProgram.release();
        sunraysMaskProgram.release();
        sunraysProgram.release();
        splatProgram.release();
        advectionProgram.release();
        divergenceProgram.release();
        curlProgram.release();
        vorticityProgram.release();
        pressureProgram.release();
        gradientSubtractProgram.release();
        finalProgram.release();

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(blurVertexShader);
        GLES20.glDeleteShader(blurShader);
        GLES20.glDeleteShader(copyShader);
        GLES20.glDeleteShader(clearShader);
        GLES20.glDeleteShader(colorShader);
        GLES20.glDeleteShader(checkerboardShader);
        GLES20.glDeleteShader(bloomPrefilterShader);
        GLES20.glDeleteShader(bloomBlurShader);
        GLES20.glDeleteShader(bloomFinalShader);
        GLES20.glDeleteShader(sunraysMaskShader);
        GLES20.glDeleteShader(sunraysShader);
        GLES20.glDeleteShader(splatShader);
        GLES20.glDeleteShader(advectionShader);
        GLES20.glDeleteShader(divergenceShader);
        GLES20.glDeleteShader(curlShader);
        GLES20.glDeleteShader(vorticityShader);
        GLES20.glDeleteShader(pressureShader);
        GLES20.glDeleteShader(gradientSubtractShader);
    }

    /**
     * Cycles pointer colors over time when colorful mode is on. With colorCycleSpeed 10 and dt
     * 0.016, the timer grows by 0.16 per frame and wraps about every seventh frame, giving each
     * pointer a new random color.
     */
    protected void updateColorCycle(float dt) {
        if (!settings.colorfulEnabled)
            return;
        colorTimer = colorTimer + dt * settings.colorCycleSpeed;
        if (colorTimer >= 1) {
            colorTimer = wrapFloat(colorTimer, 0, 1);
            // Locked like the touch handlers, since initPointer also writes pointer colors.
            synchronized (pointers) {
                for (Integer key : pointers.keySet()) {
                    PointerState p = pointers.get(key);
                    randomizeColor(p.color);
                }
            }
        }
    }

    /**
     * Copies the stored user settings into settings. Resolution levels are converted to sizes by
     * the getters, and the splat radius is scaled to a fraction. Must run before
     * createSimulationTextures, which sizes textures from these values.
     */
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShaderSettings.getDyeResolutionSize(context);
        settings.simResolution = FluidShaderSettings.getSimResolutionSize(context);
        settings.densityDissipation = FluidShaderSettings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShaderSettings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShaderSettings.getPressure(context);
        settings.curlAmount = FluidShaderSettings.getVorticity(context);
        settings.splatRadius = FluidShaderSettings.getSplatRadius(context) / 100.f;
        settings.shadingEnabled = FluidShaderSettings.isShading(context);
        settings.colorfulEnabled = FluidShaderSettings.isColorful(context);
        // Read from getPreferences(), where the background color control stores it.
        int backgroundColor = WallpaperSettings.getBackgroundColor(getPreferences());
        // Splits a packed color into 0–255 channels: 0xFF3366CC gives {51, 102, 204}. The top byte
        // is ignored.
        settings.backgroundColor = new int[]{(backgroundColor >> 16) & 0xff,(backgroundColor >> 8) & 0xff,backgroundColor & 0xff};

        // Bloom and sunrays are read from getPreferences with their own defaults, such as 0.5
        // intensity and 1.0 threshold when unset.
        loadEffectFlags();
    }

    protected void loadEffectFlags() {
        settings.bloomEnabled = WallpaperSettings.isBloom(getPreferences(), true);
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 1.f);
        settings.sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), true);
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences());
    }

    /**
     * Chooses the display variant from the current flags. It must run after the flags are loaded,
     * since drawFinal sets only the uniforms that the chosen variant declares.
     */
    protected void updateKeywords() {
        List<String> keywords = new ArrayList<String>();
        if (settings.shadingEnabled) keywords.add("SHADING");
        if (settings.bloomEnabled) keywords.add("BLOOM");
        if (settings.sunraysEnabled) keywords.add("SUNRAYS");

        finalProgram.setKeywords(keywords);
    }

    /**
     * Resets a pointer for a new touch. Pixel coordinates become 0..1 with y flipped, so (540,
     * 480) on a 1080×1920 surface gives (0.5, 0.75). Previous position and delta are set to match,
     * so the first move measures from this point.
     */
    protected void initPointer(PointerState pointer, int pointerId, float x, float y) {
        pointer.pointerId = pointerId;
        pointer.down = true;
        pointer.moved = false;
        pointer.x = x / width;
        pointer.y = 1f - y / height;
        pointer.prevX = pointer.x;
        pointer.prevY = pointer.y;
        pointer.deltaX = 0;
        pointer.deltaY = 0;

        randomizeColor(pointer.color);
    }

    /**
     * Returns the entry for pointerId by scanning the keys, comparing each unboxed key to the id,
     * or null if none matches.
     */
    protected PointerState findPointer(int pointerId) {
        for (Integer key : pointers.keySet()) {
            if (key == pointerId) {
                return pointers.get(key);
            }
        }
        return null;
    }

    /**
     * Stores the new normalized position and the aspect-corrected step from the last one. Example
     * on a 1080×1920 surface: x from 0.5 to 0.6 gives deltaX 0.1 × 0.5625 = 0.05625. moved becomes
     * true when either component is nonzero.
     */
    protected void updatePointer(PointerState pointer, float x, float y) {
        pointer.prevX = pointer.x;
        pointer.prevY = pointer.y;
        pointer.x = x / width;
        pointer.y = 1f - y / height;
        pointer.deltaX = correctAspectX(pointer.x - pointer.prevX);
        pointer.deltaY = correctAspectY(pointer.y - pointer.prevY);
        pointer.moved = Math.abs(pointer.deltaX) > 0 || Math.abs(pointer.deltaY) > 0;
    }

    /**
     * Only clears down; position, delta and color stay until the next initPointer.
     */
    protected void deactivatePointer(PointerState pointer) {
        pointer.down = false;
    }

    /**
     * Gives how many times the noise tiles across the target: a 1080×1920 target with a 256-pixel
     * square texture gives (4.21875, 7.5).
     */
    protected float[] computeDitherScale(GlTexture texture, float width, float height) {
        float[] scale = new float[2];
        scale[0] = width / texture.getWidth();
        scale[1] = height / texture.getHeight();
        return scale;
    }

    /**
     * The modulo is taken in floating point, so the fractional part is kept.
     * With the 0..1 range used by updateColorCycle, 1.3 gives about 0.3. A range of 0
     * returns minValue, which avoids a modulo by zero.
     */
    protected float wrapFloat(float value, float minValue, float maxValue) {
        float range = maxValue - minValue;
        if (range == 0) return minValue;
        return (value - minValue) % range + minValue;
    }

    /**
     * Integer counterpart of wrapFloat. Java's % keeps the dividend's sign, so wrapInt(-1, 0, 3)
     * returns -1, not 2; a zero range returns min.
     */
    protected int wrapInt(int value, int min, int max) {
        int range = max - min;
        if (range == 0) return min;
        return (value - min) % range + min;
    }

    /**
     * Picks a random fully saturated, full-value hue and scales it to 15 percent, so pure red
     * becomes (0.15, 0, 0). This keeps each splat from saturating the dye at once.
     */
    protected void randomizeColor(float[] color) {
        GlUtil.hsvToRgb((float)Math.random(), 1F, 1F, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    /**
     * Draws the shared quad into destinationFbo, or into the screen when it is null, without
     * flipping.
     */
    protected void drawQuad(FrameBufferTexture destinationFbo) {
        drawQuadFlipped(destinationFbo, false);
    }

    /**
     * Passes the quad buffers and the surface size to GlUtil, which binds the target and issues
     * the indexed draw.
     */
    protected void drawQuadFlipped(FrameBufferTexture destinationFbo, boolean flip) {
        GlUtil.drawIndexedQuad(destinationFbo, flip, width, height, vertexBuffer[0], indexBuffer[0]);
    }

    /**
     * Shrinks horizontal motion on portrait surfaces: at 1080×1920 the aspect ratio is 0.5625, so
     * 0.1 becomes 0.05625. Landscape values pass through.
     */
    protected float correctAspectX(float value) {
        float aspectRatio = width / (float)height;
        return aspectRatio < 1 ? value * aspectRatio : value;
    }

    /**
     * Shrinks vertical motion on landscape surfaces: at 1920×1080 the aspect ratio is 1.778, so
     * 0.1 becomes about 0.05625. Portrait values pass through.
     */
    protected float correctAspectY(float value) {
        float aspectRatio = width / (float)height;
        return aspectRatio > 1 ? value / aspectRatio : value;
    }

    /**
     * Widens the radius on landscape surfaces, so 0.26 at 1920×1080 becomes about 0.462; portrait
     * keeps the value.
     */
    protected float correctAspectRadius(float value) {
        float aspectRatio = width / (float)height;
        return aspectRatio > 1 ? value * aspectRatio : value;
    }

    /**
     * A name missing from the uniform map is skipped without error; the same holds for the vec2
     * and vec3 setters below.
     */
    protected void setFloatUniform(ShaderProgram program, String name, float value) {
        Integer uLocation = program.uniforms.get(name);
        if (uLocation == null) return;
        GLES20.glUniform1f(uLocation, value);
    }

    /**
     * Unlike the other setters, a missing name is reported and the location map is reloaded from
     * the program. The method then returns without setting the value for this call, even when the
     * reload finds the name; a second report follows when it still does not.
     */
    protected void setIntUniform(ShaderProgram program, String name, int value) {
        Integer uLocation = program.uniforms.get(name);
        if (uLocation == null)
        {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("uniform not found1:"+name));
            try
            {
                // Any exception from the reload is swallowed; the null check below then covers
                // both a failed reload and a missing name.
                program.uniforms = GlUtil.getUniformLocations(program.program);
            }catch(Exception e)
            {}
            uLocation = program.uniforms == null ? null : program.uniforms.get(name);
            if(uLocation == null)
            {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("uniform not found2:"+program.uniforms));
            }
            return;
        }
        GLES20.glUniform1i(uLocation, value);
    }

    protected void setVec2Uniform(ShaderProgram program, String name, float x, float y) {
        Integer uLocation = program.uniforms.get(name);
        if (uLocation == null) return;
        GLES20.glUniform2f(uLocation, x, y);
    }

    protected void setVec3Uniform(ShaderProgram program, String name, float x, float y, float z) {
        Integer uLocation = program.uniforms.get(name);
        if (uLocation == null) return;
        GLES20.glUniform3f(uLocation, x, y, z);
    }

    /**
     * Turns a resolution into texture dimensions: the short side gets resolution and the long side
     * grows by the aspect ratio. Resolutions below 32 are raised to 32. Example: 256 on 1080×1920
     * gives (256, 455).
     */
    protected int[] computeTextureSize(float resolution) {
        int[] r = new int[2];
        if(resolution < 32) resolution = 32;
        int w = width;
        int h = height;
        float aspectRatio = w / (float)h;
        int min = (int)resolution;
        // The cast truncates, so 256 × 1.7778 = 455.1 becomes 455.
        int max = (int)(resolution * (aspectRatio < 1 ? 1F / aspectRatio : aspectRatio));
        // A square surface takes the else branch, where min and max are equal anyway.
        if (w > h) {
            r[0] = max;
            r[1] = min;
        }
        else {
            r[0] = min;
            r[1] = max;
        }
        return r;
    }

    /**
     * Maps 0–255 channels to 0..1, so 51 becomes 0.2.
     */
    protected float[] normalizeColor(int[] color) {
        return new float[] { color[0] / 255F, color[1] / 255F, color[2] / 255F };
    }

    /**
     * All settings for this effect, including mirror, bloom and background, are read from the
     * FluidShaderSettings preferences.
     */
    @Override
    public SharedPreferences getPreferences() {
        return FluidShaderSettings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    /**
     * Allocates every size-dependent texture from the loaded settings. Dye uses RGBA, velocity
     * uses RG, and divergence, curl and pressure use single-channel textures, all in formats.type.
     * Bloom and sunrays targets are created only when enabled, matching the passes drawFrame runs.
     */
    protected void createSimulationTextures() {
        int[] simSize = computeTextureSize(settings.simResolution);
        int[] dyeSize = computeTextureSize(settings.dyeResolution);

        int texType = formats.type;
        GlUtil.Size rgba = formats.rgba16f;
        GlUtil.Size rg = formats.rg16f;
        GlUtil.Size r = formats.r16f;
        // Hardware linear filtering is used only when formats.ready; otherwise textures use
        // nearest sampling and advection filters in the shader.
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        // Runs at the dye size before the dye buffers are created.
        renderBlurredBackground(dyeSize[0], dyeSize[1]);
        dye = createDoubleBuffer(dyeSize[0], dyeSize[1], rgba.internalFormat, rgba.format, texType, filtering);
        velocity = createDoubleBuffer(simSize[0], simSize[1], rg.internalFormat, rg.format, texType, filtering);

        // Divergence, curl and pressure always sample nearest, since their passes read exact
        // neighboring texels.
        divergence = new FrameBufferTexture(simSize[0], simSize[1], r.internalFormat, r.format, texType, GLES20.GL_NEAREST);
        curl = new FrameBufferTexture(simSize[0], simSize[1], r.internalFormat, r.format, texType, GLES20.GL_NEAREST);
        pressure = createDoubleBuffer(simSize[0], simSize[1], r.internalFormat, r.format, texType, GLES20.GL_NEAREST);

        if (settings.bloomEnabled) {
            createBloomFrames();
        }
        if(settings.sunraysEnabled) {
            createSunraysTextures();
        }
    }

    /**
     * Reports half-float support as detected in formats.
     */
    @Override
    public boolean supportsHighPrecision()
    {
        return formats.halfFloat;
    }

    /**
     * Creates the bloom target at the sunrays resolution and a chain of frames each half the size
     * of the last, stopping at bloomIterations or before either side drops below 2. Example: (256,
     * 455) gives 128×227 down to 2×3, seven frames.
     */
    protected void createBloomFrames() {
        int[] res = computeTextureSize(settings.sunraysResolution);
        int texType = formats.type;
        GlUtil.Size rgba = formats.rgba16f;
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        bloom = new FrameBufferTexture(res[0], res[1], rgba.internalFormat, rgba.format, texType, filtering);
        bloomFrames.clear();

        for (int i = 0; i < settings.bloomIterations; i++) {
            // The shift halves per level: level i is res >> (i + 1), so 455 becomes 227, 113, 56
            // and so on.
            int width = res[0] >> (i + 1);
            int height = res[1] >> (i + 1);
            if (width < 2 || height < 2) break;
            FrameBufferTexture fbo = new FrameBufferTexture(width, height, rgba.internalFormat, rgba.format, texType, filtering);
            bloomFrames.add(fbo);
        }
    }

    /**
     * Creates two equal single-channel textures: sunrays for the result and sunraysTemp for
     * gaussianBlur's intermediate pass. Their size is computed from settings.sunraysSteps through
     * computeTextureSize.
     */
    protected void createSunraysTextures() {
        int[] res = computeTextureSize(settings.sunraysSteps);
        int texType = formats.type;
        GlUtil.Size r = formats.r16f;
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        // Deletes any existing texture before replacing it, so calling this again does not leave
        // the old texture allocated.
        if(sunrays!=null)sunrays.deleteTexture();
        sunrays = new FrameBufferTexture(res[0], res[1], r.internalFormat, r.format, texType, filtering);
        if(sunraysTemp!=null)sunraysTemp.deleteTexture();
        sunraysTemp = new FrameBufferTexture(res[0], res[1], r.internalFormat, r.format, texType, filtering);
    }
}
