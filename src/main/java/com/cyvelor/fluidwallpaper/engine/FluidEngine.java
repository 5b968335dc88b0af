/*
 * Base class for a fluid wallpaper renderer that keeps the state shared by all engines: normalized
 * touch points keyed by pointer id, the view size, one-element uniform arrays for time and frame
 * count, a background texture and a framebuffer holding the rendered background. Settings flow
 * through SharedPreferences: the add*Controls methods build control items seeded from stored
 * values, and onControlChanged writes edits back by matching each item's title. create builds a
 * subclass and keeps it only if isSupported says yes. setSize must store a nonzero size before
 * touch coordinates mean anything, and the GL work in renderBlurredBackground and
 * loadBackgroundTexture needs a current GL context.
 */
package com.cyvelor.fluidwallpaper.engine;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES30.GL_HALF_FLOAT;
import static android.opengl.GLES30.GL_R16F;
import static android.opengl.GLES30.GL_RED;
import static android.opengl.GLES30.GL_RG;
import static android.opengl.GLES30.GL_RG16F;
import static android.opengl.GLES30.GL_RGBA16F;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyvelor.common.Log2;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FluidEngine {
    /**
     * One pointer's state in normalized view space: x runs 0..1 left to right, and y is flipped so
     * 0 is the bottom edge. prev holds the position before the latest update. onTouchDown sets
     * delta equal to the new position, and onTouchUp zeroes it.
     */
    public static class TouchPoint {
        public float posX, posY;
        public float deltaX, deltaY;
        public float prevX, prevY;
        public TouchPoint(float x, float y, float dx, float dy) {
            this.posX = x;
            this.posY = y;
            this.deltaX = dx;
            this.deltaY = dy;
            this.prevX = x;
            this.prevY = y;
        }
    }

    // render target formats: half float when supported, otherwise 8-bit RGBA
    public static class TextureFormats {
        public boolean ready = true;
        public boolean halfFloat = true;
        public boolean formatsValid = true;

        /**
         * The field initializers run before the constructor body, so the three half-float probes
         * below always happen first, and the constructor may replace their results.
         */
        public int type = GL_HALF_FLOAT;
        public GlUtil.Size rgba16f = GlUtil.findTextureFormat(GL_RGBA16F, GL_RGBA, type);
        public GlUtil.Size rg16f = GlUtil.findTextureFormat(GL_RG16F, GL_RG, type);
        public GlUtil.Size r16f = GlUtil.findTextureFormat(GL_R16F, GL_RED, type);

        public TextureFormats() {
            // If any one of the three half-float formats is missing, all three fall back together
            // to 8-bit GL_RGBA. The two- and one-channel targets therefore become four-channel
            // textures in that mode.
            if (rgba16f == null || rg16f == null || r16f == null) {
                type = GL_UNSIGNED_BYTE;
                rgba16f = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);
                rg16f = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);
                r16f = GlUtil.findTextureFormat(GL_RGBA, GL_RGBA, type);

                halfFloat = false;
            }

            // Reached only when even the 8-bit fallback cannot be found. isReady then returns
            // false, which turns touch handling, setSize and background rendering into no-ops.
            if (rgba16f == null || rg16f == null || r16f == null)
                formatsValid = false;
        }
    }

    protected SharedPreferences preferences;
    /**
     * ConcurrentHashMap, so touch callbacks can write while another thread reads. This class only
     * adds and updates entries. A lifted pointer keeps its entry with zero delta.
     */
    protected Map<Integer, TouchPoint> touches;
    protected int width, height;
    protected long lastFrameTime;
    protected GlTexture backgroundTexture;
    protected FrameBufferTexture fluidBuffer;

    /**
     * Uniform names in the style used by Shadertoy shaders (resolution, time, mouse, frame, time
     * delta), shared by subclasses when filling uniform maps.
     */
    protected final String resolutionUniform = "iResolution";
    protected final String timeUniform = "iTime";
    protected final String mouseUniform = "iMouse";
    protected final String frameUniform = "iFrame";
    protected final String timeDeltaUniform = "iTimeDelta";

    /**
     * One-element array so the same array object can be passed to setIntArrayUniform while
     * resetTime rewrites element 0 in place.
     */
    protected int[] frameCounter = new int[]{0};

    protected FluidEngine() {
        lastFrameTime = System.currentTimeMillis();
        timeOffset = new float[]{0};
        // Milliseconds are reduced modulo 1,000,000 before converting to seconds, so the value
        // wraps every 1000 s and stays small enough for float precision. Example: 1,234,567,890 ms
        // gives 567,890, which becomes 567.89 s.
        timeValues = new float[]{System.currentTimeMillis() % 1000000L / 1000.0f}; // seconds
        pointerValues = new float[]{0, 0, 0, 0};
        mouseValues = new float[]{0, 0};
        width = height = 0;
        backgroundTexture = null;
        fluidBuffer = null;
        touches = new ConcurrentHashMap<>();

        formats = new TextureFormats();

        // The base getPreferences returns null, so this field stays null unless a subclass
        // overrides that method.
        preferences = getPreferences();
    }

    /**
     * Needs a no-argument constructor that newInstance can call. Any exception during construction
     * is logged, and the method returns null, the same result as when isSupported rejects the
     * device. The cast to T is unchecked.
     */
    public static <T extends FluidEngine> T create(Class<T> t) {
        try {
            FluidEngine engine = t.newInstance();
            return engine.isSupported() ? (T)engine : null;
        } catch (Exception e) {
            Log2.log("" + e);
        }
        return null;
    }

    protected float timeOffset[];
    protected float timeValues[];
    protected float pointerValues[];
    protected float mouseValues[];

    /**
     * Adds a new entry for key, or repoints the existing UniformValue at values, so a map can be
     * refreshed every frame without allocating entries. The lock is on the values array itself,
     * which serializes callers that synchronize on the same array.
     */
    public void setIntArrayUniform(Map<String, ShaderProgram.UniformValue> uniforms, String key, int[] values) {
        synchronized (values) {
            ShaderProgram.UniformValue value = uniforms.get(key);
            if(value == null)
                uniforms.put(key, new ShaderProgram.UniformValue(null, null, values));
            else
                value.set(null, null, values);
        }
    }

    /**
     * Float counterpart of setIntArrayUniform with the same create-or-update logic and the same
     * lock on the values array.
     */
    public void setFloatArrayUniform(Map<String, ShaderProgram.UniformValue> uniforms, String key, float[] values) {
        synchronized (values) {
            ShaderProgram.UniformValue value = uniforms.get(key);
            if (value == null)
                uniforms.put(key, new ShaderProgram.UniformValue(null, values, null));
            else
                value.set(null, values, null);
        }
    }

    /**
     * True unless even the 8-bit fallback texture formats were unavailable when the engine was
     * constructed.
     */
    public boolean isReady() {
        return formats.formatsValid;
    }

    /**
     * Turns custom background color on and stores the color, each through its own asynchronous
     * apply. Nothing is written when preferences are null.
     */
    public void setBackgroundColor(int color) {
        SharedPreferences preferences = getPreferences();
        if(preferences == null)
            return;

        preferences.edit().putBoolean("custom_background_color", true).apply();
        preferences.edit().putInt("background_color", color).apply();

        // change background color, need to reset time
        resetTime();
    }

    /**
     * The old file is deleted only when the previous entry was stored as a file path and differs
     * from the new uri. Passing the same uri again keeps the file, and entries stored as non-paths
     * are never deleted here.
     */
    public void setBackgroundImage(boolean isPath, String uri) {
        SharedPreferences preferences = getPreferences();
        if(preferences == null)
            return;

        // remove old file if necessary
        if(preferences.getBoolean("is_path", false)) {
            String oldUri = preferences.getString("background_uri", null);
            if(oldUri != null && !oldUri.equals(uri)) {
                File file = new File(oldUri);
                file.delete(); // remove old background
            }

        }

        preferences.edit().putBoolean("custom_background_image", true).apply();

        preferences.edit().putBoolean("is_path", isPath).apply();
        preferences.edit().putString("background_uri", uri).apply();
    }

    public void setFluidColor(int color) {
        SharedPreferences preferences = getPreferences();
        if(preferences == null)
            return;

        preferences.edit().putInt("fluid_color", color).apply();

        // change fluid color, need to reset time
        resetTime();
    }

    /**
     * Dispatches on the item title, and each cast must match the item type the add*Controls
     * methods create for that title; a mismatch throws ClassCastException. Titles with no branch,
     * such as the pattern item, are ignored.
     */
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if(item.getTitle().equals("custom_background_image")) {
            boolean checked = ((ShaderControlsAdapter.ImageToggleItem)item).isChecked();
            WallpaperSettings.setCustomBackgroundImage(getPreferences(), checked);
        } else if(item.getTitle().equals("custom_background_color")) {
            boolean checked = ((ShaderControlsAdapter.ColorToggleItem)item).isChecked();
            WallpaperSettings.setCustomBackgroundColor(getPreferences(), checked);
        } else if(item.getTitle().equals("background_color_mix_level")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setBackgroundColorMixLevel(getPreferences(), value);
        } else if(item.getTitle().equals("background_blur")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setBackgroundBlur(getPreferences(), value);
        } else if(item.getTitle().equals("vertical_mirror")) {
            boolean checked = ((ShaderControlsAdapter.CheckboxItem)item).isChecked();
            WallpaperSettings.setVerticalMirror(getPreferences(), checked);
        } else if(item.getTitle().equals("horizontal_mirror")) {
            boolean checked = ((ShaderControlsAdapter.CheckboxItem)item).isChecked();
            WallpaperSettings.setHorizontalMirror(getPreferences(), checked);
        } else if(item.getTitle().equals("diagonal_mirror")) {
            boolean checked = ((ShaderControlsAdapter.CheckboxItem)item).isChecked();
            WallpaperSettings.setDiagonalMirror(getPreferences(), checked);
        } else if(item.getTitle().equals("bloom")) {
            boolean checked = ((ShaderControlsAdapter.CheckboxItem)item).isChecked();
            WallpaperSettings.setBloom(getPreferences(), checked);
        } else if(item.getTitle().equals("BLOOM_INTENSITY")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setBloomIntensity(getPreferences(), value);
        } else if(item.getTitle().equals("BLOOM_THRESHOLD")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setBloomThreshold(getPreferences(), value);
        } else if(item.getTitle().equals("SUNRAYS")) {
            boolean checked = ((ShaderControlsAdapter.CheckboxItem)item).isChecked();
            WallpaperSettings.setSunrays(getPreferences(), checked);
        } else if(item.getTitle().equals("SUNRAYS_WEIGHT")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setSunraysWeight(getPreferences(), value);
        } else if(item.getTitle().equals("particle_quantity")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)item).getValue();
            WallpaperSettings.setParticleQuantity(getPreferences(), value);
        } else if(item.getTitle().equals("particle_size")) {
            float percent = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            // Percent-based sliders convert through fromPercent with the same bounds
            // addParticleControls passes to toPercent. For particle size these bounds are 0.003 to
            // 0.1.
            WallpaperSettings.setParticleSize(getPreferences(), WallpaperSettings.fromPercent(percent, 0.003f, 0.1f));
        } else if(item.getTitle().equals("particle_size_variety")) {
            float percent = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setParticleSizeVariety(getPreferences(), WallpaperSettings.fromPercent(percent, 0.0f, 0.9f));
        } else if(item.getTitle().equals("particle_speed")) {
            float percent = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setParticleSpeed(getPreferences(), WallpaperSettings.fromPercent(percent, 0.01f, 2.0f));
        } else if(item.getTitle().equals("particle_speed_variety")) {
            // Stored as the raw slider value, without percent conversion, because its slider
            // already spans 0 to 0.9.
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue(); // 0 ~ 0.9
            WallpaperSettings.setParticleSpeedVariety(getPreferences(), value);
        } else if(item.getTitle().equals("particle_life")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            WallpaperSettings.setParticleLife(getPreferences(), value);
        } else if(item.getTitle().equals("particle_life_variety")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue(); // 0 ~ 0.9
            WallpaperSettings.setParticleLifeVariety(getPreferences(), value);

        } else if(item.getTitle().equals("particle_rotation")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue(); // -720 ~ 720
            WallpaperSettings.setParticleRotation(getPreferences(), value);
        } else if(item.getTitle().equals("particle_direction_variety")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)item).getValue(); // 0 ~ PI
            WallpaperSettings.setParticleDirectionVariety(getPreferences(), value);

        } else if(item.getTitle().equals("particle_spiral_movement")) {
            float percent = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            // 6.283184 is about 2π, so the stored spiral value spans roughly one full turn.
            WallpaperSettings.setParticleSpiralMovement(getPreferences(), WallpaperSettings.fromPercent(percent, 0.0f, 6.283184f));
        } else if(item.getTitle().equals("particle_zoom_speed")) {
            float percent = ((ShaderControlsAdapter.FloatSliderItem)item).getValue();
            // Stored as the raw slider value. addParticleControls creates no item with this title.
            WallpaperSettings.setParticleZoomSpeed(getPreferences(), percent);
        }
    }

    /**
     * Two parent toggles, each with a child slider. Blur is kept as 0 to 100, and
     * renderBlurredBackground divides it by 500, so the shader radius spans 0 to 0.2.
     */
    protected void addBackgroundControls(List<ShaderControlsAdapter.ControlItem> controls) {
        SharedPreferences preferences = getPreferences();
        String backgroundUri = WallpaperSettings.getBackgroundUri(preferences);

        ShaderControlsAdapter.ControlItem item = new ShaderControlsAdapter.ImageToggleItem("custom_background_image",
                R.string.background_photo, backgroundUri,
                WallpaperSettings.isCustomBackgroundImage(preferences));
        controls.add(item);

        item.addChild(new ShaderControlsAdapter.FloatSliderItem("background_blur",
                R.string.background_blur, WallpaperSettings.getBackgroundBlur(preferences), 0.0f, 100.0f, false));

        // add color at image
        item = new ShaderControlsAdapter.ColorToggleItem("custom_background_color",
                R.string.backgrund_color, WallpaperSettings.getBackgroundColor(preferences),
                WallpaperSettings.isCustomBackgroundColor(preferences));
        controls.add(item);

        item.addChild(new ShaderControlsAdapter.FloatSliderItem("background_color_mix_level",
                R.string.custom_background_color_opacity, WallpaperSettings.getBackgroundColorMixLevel(preferences), 0.0f, 1.0f, false));
    }

    /**
     * Bloom and sunrays toggles with their tuning sliders as children. showAlways is passed
     * through to WallpaperSettings when reading each toggle's state.
     */
    protected void addBloomControls(List<ShaderControlsAdapter.ControlItem> controls, boolean showAlways) {
        ShaderControlsAdapter.ControlItem item = new ShaderControlsAdapter.CheckboxItem("bloom",
                R.string.fluid_bloom, WallpaperSettings.isBloom(getPreferences(), showAlways), true);
        controls.add(item);
        item.addChild(new ShaderControlsAdapter.FloatSliderItem("BLOOM_INTENSITY",
                R.string.bloom_intensity, WallpaperSettings.getBloomIntensity(getPreferences()), 0.1f, 2.0f, false));
        item.addChild(new ShaderControlsAdapter.FloatSliderItem("BLOOM_THRESHOLD",
                R.string.bloom_threshold, WallpaperSettings.getBloomThreshold(getPreferences()), 0.0f, 1.0f, false));

        item = new ShaderControlsAdapter.CheckboxItem("SUNRAYS",
                R.string.fluid_sunrays, WallpaperSettings.isSunrays(getPreferences(), showAlways), true);
        controls.add(item);
        item.addChild(new ShaderControlsAdapter.FloatSliderItem("SUNRAYS_WEIGHT",
                R.string.sunrays_weight, WallpaperSettings.getSunraysWeight(getPreferences()), 0.3f, 1.0f, false));

    }

    protected void addMirrorControls(List<ShaderControlsAdapter.ControlItem> controls) {
        SharedPreferences preferences = getPreferences();

        ShaderControlsAdapter.ControlItem item = new ShaderControlsAdapter.CheckboxItem("vertical_mirror",
                R.string.vertical_mirror, WallpaperSettings.isVerticalMirror(preferences), true);
        controls.add(item);

        item = new ShaderControlsAdapter.CheckboxItem("horizontal_mirror",
                R.string.horizontal_mirror, WallpaperSettings.isHorizontalMirror(preferences), true);
        controls.add(item);

        item = new ShaderControlsAdapter.CheckboxItem("diagonal_mirror",
                R.string.diagonal_mirror, WallpaperSettings.isDiagonalMirror(preferences), true);
        controls.add(item);
    }

    /**
     * Offers only the color toggle. As a side effect, every call writes a mix level of 0 to
     * preferences.
     */
    protected void addColorControls(List<ShaderControlsAdapter.ControlItem> controls) {
        SharedPreferences preferences = getPreferences();

        ShaderControlsAdapter.ControlItem item = new ShaderControlsAdapter.ColorToggleItem("custom_background_color",
                R.string.backgrund_color, WallpaperSettings.getBackgroundColor(preferences),
                WallpaperSettings.isCustomBackgroundColor(preferences));
        controls.add(item);
        WallpaperSettings.setBackgroundColorMixLevel(preferences, 0);
    }

    protected void addParticleControls(List<ShaderControlsAdapter.ControlItem> controls) {
        SharedPreferences preferences = getPreferences();

        // The pattern item is built under the title particle_resource_id_new, which
        // onControlChanged does not handle.
        int particleResId = WallpaperSettings.getDefaultParticleResourceId(preferences);
        controls.add(new ShaderControlsAdapter.PatternItem("particle_resource_id_new",
                R.string.particle_style, particleResId));

        controls.add(new ShaderControlsAdapter.IntSliderItem("particle_quantity",
                R.string.particle_quantity, WallpaperSettings.getParticleQuantity(preferences), 5, 100, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_size",
                R.string.particle_size, WallpaperSettings.toPercent(WallpaperSettings.getParticleSize(preferences),
                0.003f, 0.1f), 0, 100, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_size_variety",
                R.string.particle_size_variety, WallpaperSettings.toPercent(WallpaperSettings.getParticleSizeVariety(preferences),
                0.0f, 0.9f), 0, 100, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_speed",
                R.string.particle_speed, WallpaperSettings.toPercent(WallpaperSettings.getParticleSpeed(preferences),
                0.01f, 2.0f), 0, 100, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_speed_variety",
                R.string.particle_speed_variety, WallpaperSettings.getParticleSpeedVariety(preferences),
                0, 0.9f, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_life",
                R.string.particle_life, WallpaperSettings.getParticleLife(preferences),
                0.3f, 8.0f, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_life_variety",
                R.string.particle_life_variety, WallpaperSettings.getParticleLifeVariety(preferences),
                0.0f, 0.9f, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_rotation",
                R.string.particle_rotation, WallpaperSettings.getParticleRotation(preferences),
                -720, 720, true));


        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_direction_variety",
                R.string.particle_direction_variety, WallpaperSettings.getParticleDirectionVariety(preferences),
                WallpaperSettings.MIN_PARTICLE_DIRECTION_VARIETY, WallpaperSettings.MAX_PARTICLE_DIRECTION_VARIETY, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("particle_spiral_movement",
                R.string.particle_spiral_movement, WallpaperSettings.toPercent(WallpaperSettings.getParticleSpiralMovement(preferences),
                0.0f, 6.283184f), 0, 100, true));

    }

    // seconds since the last frame, capped at about 1/60 s
    protected float computeDeltaTime() {
        final long now = System.currentTimeMillis();
        // The result is capped at about one 60 fps frame. A 50 ms gap gives 0.05, which clamps to
        // 0.016666, while a 10 ms gap gives 0.01. There is no lower bound, so a clock that steps
        // backward yields a negative value.
        float delta = Math.min((now - lastFrameTime) / 1000.0f, 0.016666f);
        lastFrameTime = now;
        return delta;
    }

    protected void updateTimeUniform() {
        // Same wrapping as in the constructor, but computed in double and then cast to float.
        timeValues[0] = (float) (System.currentTimeMillis() % 1000000L / 1000.0);
    }

    public void onResume() {
        // Synchronizing on the application context makes reading and clearing the force-resize
        // flag one step for any code that locks the same object. resetTime runs only when the flag
        // was set.
        synchronized (FluidWallpaperApplication.getAppContext()) {
            if (AppPrefs.isForceResizeFlag(FluidWallpaperApplication.getAppContext())) {
                AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), false);
                DebugLog.logMessage("fore resize in wallpaper");
                resetTime();
            }
        }

        // Runs on every resume, whether or not the flag was set.
        onInit();
    }

    /**
     * Restarts the frame count and the delta-time baseline. timeValues is not touched, so iTime
     * keeps running.
     */
    public void resetTime() {
        frameCounter[0] = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    public void onCreate() { }

    public void onInit() {}

    /**
     * Touches are ignored until the texture formats are valid. Example: on a 1080x1920 view, a
     * touch at (540, 480) becomes fx = 0.5 and fy = (1920 - 480) / 1920 = 0.75.
     */
    public void onTouchDown(float x, float y, int pointerId) {
        if(!isReady())
            return;

        if(touches.containsKey(pointerId)) {
            TouchPoint point = touches.get(pointerId);
            float fx = x/width, fy = (height-y)/height;
            point.prevX = point.posX;
            point.prevY = point.posY;
            point.posX = fx;
            point.posY = fy;

            // On a down event for a pointer id already in the map, delta is set to the new
            // position itself, not to a difference, matching what a new TouchPoint gets.
            point.deltaX = fx;
            point.deltaY = fy;
        } else {
            // A pointer seen for the first time is stored normalized the same way, with delta
            // equal to pos. prev starts equal to pos.
            float fx = x/width, fy = (height-y)/height;
            touches.put(pointerId, new TouchPoint(fx, fy, fx, fy));
        }
    }

    /**
     * Moves only pointers already registered by onTouchDown, and unknown ids are ignored. Delta
     * keeps whatever value the last down or up event left.
     */
    public void onTouchMove(float x, float y, int pointerId) {
        if(!isReady())
            return;

        if(touches.containsKey(pointerId)) {
            TouchPoint point = touches.get(pointerId);
            float fx = x/width, fy = (height-y)/height;

            point.prevX = point.posX;
            point.prevY = point.posY;
            point.posX = fx;
            point.posY = fy;
        }
    }

    /**
     * Records the final position and zeroes delta, but the entry stays in the map, so a later down
     * event for the same id updates it in place.
     */
    public void onTouchUp(float x, float y, int pointerId) {
        if(!isReady())
            return;

        if(touches.containsKey(pointerId)) {
            TouchPoint point = touches.get(pointerId);
            float fx = x/width, fy = (height-y)/height;

            point.prevX = point.posX;
            point.prevY = point.posY;
            point.posX = fx;
            point.posY = fy;

            point.deltaX = 0;
            point.deltaY = 0;
        }
    }

    /**
     * The base engine has no preferences. Every caller that checks for null returns early until a
     * subclass overrides this.
     */
    public SharedPreferences getPreferences() {
        return null;
    }

    // render the (blurred) background image and/or color into the fluid buffer
    protected void renderBlurredBackground(int viewWidth, int viewHeight) {
        if(viewWidth <= 0 || viewHeight <= 0 || !isReady())
            return ;

        loadBackgroundTexture();

        // background blur
        float backgroundBlur = 0;

        int mixFlag[] = new int[]{0};
        float mixLevel[] = new float[]{0.5f};

        // Example: a stored blur of 50 gives a radius of 0.1.
        backgroundBlur = WallpaperSettings.getBackgroundBlur(getPreferences()) / 500.0f; //scale

        float[] mixColor;
        // mixFlag selects the shader mode. The value is 0 for an image with no custom color, 1 for
        // an image blended with the custom color at the stored mix level, and 2 when there is no
        // texture. With no texture and no custom color, the color is opaque black.
        if(WallpaperSettings.isCustomBackgroundColor(getPreferences())) {
            mixColor = GlUtil.argbToFloats(WallpaperSettings.getBackgroundColor(getPreferences()));
            if(backgroundTexture == null) {
                mixFlag[0] = 2; // only use mixColor
            } else {
                mixFlag[0] = 1;
                mixLevel[0] = WallpaperSettings.getBackgroundColorMixLevel(getPreferences());
            }
        } else {
            mixColor = new float[]{0, 0, 0, 1};

            if(backgroundTexture == null)
                mixFlag[0] = 2;
            else
                mixFlag[0] = 0;
        }

        // Scales one axis so the image covers the view without distortion. Example: a 1080x1920
        // view has aspect 0.5625, and a 1000x1000 image has aspect 1. The screen is narrower, so
        // ratio[0] = 1 / 0.5625 ≈ 1.78.
        float ratio[] = new float[]{1, 1};
        if(backgroundTexture != null) {
            float screenAspect = (float) viewWidth / (float) viewHeight;
            float bitmapAspect = (float) backgroundTexture.getWidth() / (float) backgroundTexture.getHeight();

            if (screenAspect > bitmapAspect) { // aligned to view/screen width
                ratio[1] = screenAspect / bitmapAspect;
            } else { // aligned to view/screen height
                ratio[0] = bitmapAspect / screenAspect;
            }
        }

        Quad quad = new Quad();
        ShaderProgram bgProgram = new ShaderProgram(true, 2, FluidWallpaperApplication.getAppContext(), R.raw.fsh_blur_bg);
        Map<String, ShaderProgram.UniformValue> bgUniforms = new ConcurrentHashMap<>();
        if(backgroundTexture != null)
            bgUniforms.put("inputImageTexture", new ShaderProgram.UniformValue(backgroundTexture, null, null));
        bgUniforms.put("ratio", new ShaderProgram.UniformValue(null, ratio, null));
        bgUniforms.put("mixColor", new ShaderProgram.UniformValue(null, mixColor, null));
        bgUniforms.put("mixFlag", new ShaderProgram.UniformValue(null, null, mixFlag));
        bgUniforms.put("mixLevel", new ShaderProgram.UniformValue(null, mixLevel, null));
        bgUniforms.put("radius", new ShaderProgram.UniformValue(null, new float[]{backgroundBlur}, null));
        bgUniforms.put(resolutionUniform, new ShaderProgram.UniformValue(null, new float[]{viewWidth, viewHeight}, null));
        // Any previous buffer is deleted before a new one replaces it, so repeated calls do not
        // accumulate GL textures.
        if(fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
        // Uses whichever RGBA format TextureFormats settled on, half float or 8-bit. The isReady
        // check at the top guarantees that format is non-null.
        fluidBuffer = new FrameBufferTexture(viewWidth, viewHeight, formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, GL_LINEAR, new float[]{0f, 0f, 0f, 1f}, GL_CLAMP_TO_EDGE);
        RenderPass renderPass = new RenderPass(bgProgram, quad, bgUniforms, fluidBuffer);
        renderPass.draw();
        // The program and pass are torn down right after one draw. Only fluidBuffer, holding the
        // result, outlives the call.
        renderPass.destroy();
    }


    protected boolean hasDefaultImage() {
        return false;
    }

    /**
     * The old texture is always deleted first, so with null preferences the engine is left with no
     * background texture at all.
     */
    protected void loadBackgroundTexture() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        SharedPreferences preferences = getPreferences();
        if(preferences == null)
            return;

        boolean isCustomImage = WallpaperSettings.isCustomBackgroundImage(preferences);
        // Without a custom image, the bundled sample loads only if the subclass reports a default
        // image. With a custom image, the sample is used when the uri is empty or the bitmap fails
        // to load.
        if(!isCustomImage) {
            if(hasDefaultImage())
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image.webp"); //load default image
        } else {
            boolean isPath = WallpaperSettings.isPath(preferences);
            String backgroundUri = WallpaperSettings.getBackgroundUri(preferences);
            if(TextUtils.isEmpty(backgroundUri)) {
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image.webp"); //no bitmap?, load default image
            } else {
                Bitmap bitmap = GlUtil.loadBitmap(backgroundUri, isPath);
                if(bitmap == null || bitmap.isRecycled()) {
                    backgroundTexture = GlUtil.loadDefaultAsset("sample_image.webp"); //no bitmap?, load default image
                } else {
                    glDisable(GL_BLEND);
                    backgroundTexture = new GlTexture(bitmap, GL_RGBA, GL_UNSIGNED_BYTE, GL_LINEAR, GL_CLAMP_TO_EDGE);
                    // The bitmap is recycled right after the GlTexture is constructed from it, so
                    // it must not be used after this point.
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Nonpositive sizes, or calls made while formats are invalid, leave the old size and timing
     * untouched.
     */
    public void setSize(int width, int height) {
        if(width > 0 && height > 0 && isReady()) {
            this.width = width;
            this.height = height;

            resetTime();
        }
    }

    /**
     * Deletes both GL textures and nulls the fields, so a second call does nothing and later
     * rendering recreates them.
     */
    public void releaseResources() {
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }

        if(fluidBuffer != null) {
            fluidBuffer.deleteTexture();
            fluidBuffer = null;
        }
    }

    protected abstract boolean isSupported();

    protected TextureFormats formats;
    public int getParticleResourceId() {
        return 0;
    }
    /**
     * Same create-or-update logic as the array setters, but for a texture and without any lock.
     */
    public void setTextureUniform(Map<String, ShaderProgram.UniformValue> uniforms, String key, GlTexture texture) {
        ShaderProgram.UniformValue value = uniforms.get(key);
        if(value == null)
            uniforms.put(key, new ShaderProgram.UniformValue(texture, null, null));
        else
            value.set(texture, null, null);
    }

    public List<ShaderControlsAdapter.ControlItem> getControls() {
        return new ArrayList<>(); //return empty list
    }


    /**
     * False when the 8-bit fallback was chosen, even if formatsValid is still true.
     */
    public boolean supportsHighPrecision() {
        return formats.halfFloat;
    }
}
