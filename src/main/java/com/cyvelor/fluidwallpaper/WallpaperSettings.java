/*
 * Static accessors for the wallpaper's stored options: particle appearance and motion, background
 * color and image, mirroring, fluid color, bloom and sunrays. Most methods work on a
 * SharedPreferences passed in by the caller, while the purchase flag is read and written in the
 * default preferences obtained from a Context. Getters for ranged values clamp to their MIN/MAX
 * constants on read, but several setters write values unbounded, so for those keys the getter's
 * clamp is what keeps results in range. The particle image is saved as an index into
 * FluidWallpaperApplication.particleDrawables rather than as a resource id. toPercent and
 * fromPercent convert between a ranged value and a 0..100 scale.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class WallpaperSettings {

    /**
     * The stored value is a position in particleDrawables, not a drawable id.
     * setParticleResourceId converts ids to positions before writing.
     */
    public static final String KEY_PARTICLE_RESOURCE_ID = "particle_resource_id_new";

    // Particle size
    public static final String KEY_PARTICLE_SIZE = "particle_size";
    public static final float MIN_PARTICLE_SIZE = 0.003f;
    public static final float MAX_PARTICLE_SIZE = 0.1f;

    // Particle size variety
    public static final String KEY_PARTICLE_SIZE_VARIETY = "particle_size_variety";
    public static final float MIN_PARTICLE_SIZE_VARIETY = 0.0f;
    public static final float MAX_PARTICLE_SIZE_VARIETY = 0.9f;

    // Particle zoom speed
    public static final String KEY_PARTICLE_ZOOM_SPEED = "particle_zoom_speed";
    public static final float MIN_PARTICLE_ZOOM_SPEED = -0.5f;
    public static final float MAX_PARTICLE_ZOOM_SPEED = 0.5f;
    
    // Particle flight speed
    public static final String KEY_PARTICLE_SPEED = "particle_speed";
    public static final float MIN_PARTICLE_SPEED = 0.01f;
    public static final float MAX_PARTICLE_SPEED = 2.0f;
    
    // Particle flight speed variety
    public static final String KEY_PARTICLE_SPEED_VARIETY = "particle_speed_variety";
    public static final float MIN_PARTICLE_SPEED_VARIETY = 0.0f;
    public static final float MAX_PARTICLE_SPEED_VARIETY = 0.9f;
    
    // Particle quantity
    public static final String KEY_PARTICLE_QUANTITY = "particle_quantity";
    public static final int MIN_PARTICLE_QUANTITY = 5;
    public static final int MAX_PARTICLE_QUANTITY = 100;
    
    // Particle life
    public static final String KEY_PARTICLE_LIFE = "particle_life";
    public static final float MIN_PARTICLE_LIFE = 0.3f;
    public static final float MAX_PARTICLE_LIFE = 8.0f;

    // Particle life variety
    public static final String KEY_PARTICLE_LIFE_VARIETY = "particle_life_variety";
    public static final float MIN_PARTICLE_LIFE_VARIETY = 0.0f;
    public static final float MAX_PARTICLE_LIFE_VARIETY = 0.9f;

    // Particle spiral movement
    public static final String KEY_PARTICLE_SPIRAL_MOVEMENT = "particle_spiral_movement";
    public static final float MIN_PARTICLE_SPIRAL_MOVEMENT = 0.0f;
    /**
     * The upper bound is a full turn (2π) in radians, and the default of 2.0 lies inside it.
     */
    public static final float MAX_PARTICLE_SPIRAL_MOVEMENT = 6.283184f;
    
    // Particle rotation
    public static final String KEY_PARTICLE_ROTATION = "particle_rotation";
    public static final float MIN_PARTICLE_ROTATION = -720.0f;
    public static final float MAX_PARTICLE_ROTATION = 720.0f;
    
    // Particle direction variety
    public static final String KEY_PARTICLE_DIRECTION_VARIETY = "particle_direction_variety";
    public static final float MIN_PARTICLE_DIRECTION_VARIETY = 0.0f;
    /**
     * Half a turn (π) in radians. getParticleDirectionVariety also uses this as its default, so an
     * unset entry reads as the maximum.
     */
    public static final float MAX_PARTICLE_DIRECTION_VARIETY = 3.141592f;
    
    // Background settings
    public static final String KEY_BACKGROUND_COLOR = "background_color";
    public static final String KEY_BACKGROUND_URI = "background_uri";
    public static final String KEY_BACKGROUND_BLUR = "background_blur";
    public static final String KEY_BACKGROUND_COLOR_MIX_LEVEL = "background_color_mix_level";
    /**
     * The lower bound is above zero. Because both the setter and the getter clamp, the mix level
     * seen through this class is never below 0.01.
     */
    public static final float MIN_BACKGROUND_COLOR_MIX_LEVEL = 0.01f;
    public static final float MAX_BACKGROUND_COLOR_MIX_LEVEL = 1.0f;
    public static final String KEY_CUSTOM_BACKGROUND_COLOR = "custom_background_color";
    public static final String KEY_CUSTOM_BACKGROUND_IMAGE = "custom_background_image";
    
    // General settings
    public static final String KEY_IS_PATH = "is_path";
    public static final String KEY_FLUID_COLOR = "fluid_color";
    public static final String KEY_HORIZONTAL_MIRROR = "horizontal_mirror";
    public static final String KEY_VERTICAL_MIRROR = "vertical_mirror";
    public static final String KEY_DIAGONAL_MIRROR = "diagonal_mirror";

    // Default values
    public static final int DEFAULT_PARTICLE_QUANTITY = 20;
    public static final float DEFAULT_SPIRAL_MOVEMENT = 2.0f; // Default spiral movement
    
    public static final float MIN_PARTICLE_SIZE_LIMIT = 0.1f;
    
    public static final float ONE_FLOAT = 1.0f;
    public static final float ZERO_FLOAT = 0.0f;
    public static final float HALF_TURN_RADIANS = 3.141592f; // Half turn in radians (180 degrees)
    
    public static final float UNIT_SCALE = 1.0f;
    
    public static final float MIN_PARTICLE_LIFE_FLOAT = 0.3f;
    
    // Percentage values
    public static final float MIN_PERCENT = 0.0f;
    /**
     * Full-scale value shared by toPercent and fromPercent.
     */
    public static final float MAX_PERCENT = 100.0f; // 100% maximum for percentage conversions
    
    public static final int QUANTITY_OPTION_40 = 40;
    public static final int QUANTITY_OPTION_60 = 60;
    
    // Bloom settings
    public static final String KEY_BLOOM = "bloom";
    public static final String KEY_BLOOM_THRESHOLD = "BLOOM_THRESHOLD";
    public static final String KEY_BLOOM_INTENSITY = "BLOOM_INTENSITY";
    public static final String KEY_SUNRAYS = "SUNRAYS";
    public static final String KEY_SUNRAYS_WEIGHT = "SUNRAYS_WEIGHT";
    
    /**
     * Private, and used only by isPurchasedBefore and setPurchasedBefore. Both go to the default
     * preferences file rather than a caller-supplied one.
     */
    private static final String KEY_PURCHASED_BEFORE = "purchased_before";

    public static int getParticleResourceId(final SharedPreferences prefs, final int defaultValue) {
        // The default argument is a resource id, so it is first converted to its index. An id not
        // in the table becomes index 0.
        final int particleIndex = prefs.getInt(KEY_PARTICLE_RESOURCE_ID, indexOfParticleResource(defaultValue));
        // The clamp keeps any stored index inside the table. For example, with 8 drawables a
        // stored 12 returns entry 7 and a stored -3 returns entry 0.
        return FluidWallpaperApplication.particleDrawables[ValueClamp.clampInt(particleIndex, 0, FluidWallpaperApplication.particleDrawables.length - 1)];
    }

    public static boolean isPurchasedBefore(final Context context) {
        // Reports false until setPurchasedBefore has stored true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PURCHASED_BEFORE, false);
    }

    public static void setBackgroundColorMixLevel(final SharedPreferences prefs, final float value) {
        // Clamped to 0.01..1.0 on write, matching getBackgroundColorMixLevel, so 0 is saved as
        // 0.01.
        prefs.edit().putFloat(KEY_BACKGROUND_COLOR_MIX_LEVEL, ValueClamp.clampFloat(value, MIN_BACKGROUND_COLOR_MIX_LEVEL, MAX_BACKGROUND_COLOR_MIX_LEVEL)).apply();
    }

    public static void setBloomIntensity(final SharedPreferences prefs, final float value) {
        // Uses the same 0.1..2.0 bounds as both getBloomIntensity overloads.
        prefs.edit().putFloat(KEY_BLOOM_INTENSITY, ValueClamp.clampFloat(value, 0.1f, 2.0f)).apply();
    }

    public static void setBloomThreshold(final SharedPreferences prefs, final float value) {
        // Bounded to 0..1, the same range the threshold getters apply.
        prefs.edit().putFloat(KEY_BLOOM_THRESHOLD, ValueClamp.clampFloat(value, 0.0f, 1.0f)).apply();
    }

    public static void setPurchasedBefore(final Context context, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PURCHASED_BEFORE, value).apply();
    }

    public static void setSunraysWeight(final SharedPreferences prefs, final float weight) {
        // Pinned to 0.3..1.0, so 0.1 is stored as 0.3, matching the getSunraysWeight overloads.
        prefs.edit().putFloat(KEY_SUNRAYS_WEIGHT, ValueClamp.clampFloat(weight, 0.3f, 1.0f)).apply();
    }

    // Helper method to get index of particle resource
    static int indexOfParticleResource(int resourceId) {
        // Linear scan that returns the first matching position, so with duplicate ids the earliest
        // index wins.
        for (int i = 0; i < FluidWallpaperApplication.particleDrawables.length; i++) {
            if (resourceId == FluidWallpaperApplication.particleDrawables[i]) {
                return i;
            }
        }

        // An unknown id falls back to index 0, the first drawable, instead of signalling a
        // failure.
        return 0;
    }

    public static int getDefaultParticleResourceId(SharedPreferences prefs) {
        // particle_7 is used only when no index has been stored. Any saved index takes precedence.
        return WallpaperSettings.getParticleResourceId(prefs, R.drawable.particle_7);
    }

    public static float getParticleRotation(SharedPreferences prefs) {
        // Defaults to 50 and is bounded to ±720 on read, which also limits the unbounded value
        // written by setParticleRotation.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_ROTATION, 50f), MIN_PARTICLE_ROTATION, MAX_PARTICLE_ROTATION);
    }

    public static float getParticleSize(SharedPreferences prefs) {
        // Defaults to 0.06, and any stored size is limited to 0.003..0.1.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_SIZE, 0.06f), MIN_PARTICLE_SIZE, MAX_PARTICLE_SIZE);
    }

    public static float getParticleSizeVariety(final SharedPreferences prefs) {
        // Defaults to 0.9, which is also the maximum variety.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_SIZE_VARIETY, 0.9f), MIN_PARTICLE_SIZE_VARIETY, MAX_PARTICLE_SIZE_VARIETY);
    }

    public static float getParticleSpeed(SharedPreferences prefs) {
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_SPEED, 0.5f), MIN_PARTICLE_SPEED, MAX_PARTICLE_SPEED);
    }

    public static float getParticleSpeedVariety(SharedPreferences prefs) {
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_SPEED_VARIETY, 0.9f), MIN_PARTICLE_SPEED_VARIETY, MAX_PARTICLE_SPEED_VARIETY);
    }

    public static float getParticleSpiralMovement(final SharedPreferences prefs) {
        // Falls back to DEFAULT_SPIRAL_MOVEMENT (2.0) and is bounded to 0..2π.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_SPIRAL_MOVEMENT, DEFAULT_SPIRAL_MOVEMENT), MIN_PARTICLE_SPIRAL_MOVEMENT, MAX_PARTICLE_SPIRAL_MOVEMENT);
    }

    public static float getParticleZoomSpeed(final SharedPreferences prefs) {
        // Defaults to 0 in the symmetric -0.5..0.5 range.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_ZOOM_SPEED, 0.0f), MIN_PARTICLE_ZOOM_SPEED, MAX_PARTICLE_ZOOM_SPEED);
    }

    public static void setBackgroundBlur(final SharedPreferences prefs, final float blur) {
        // Stored without bounds. getBackgroundBlur likewise returns it without clamping.
        prefs.edit().putFloat(KEY_BACKGROUND_BLUR, blur).apply();
    }

    public static void setBackgroundColor(final SharedPreferences prefs, final int color) {
        prefs.edit().putInt(KEY_BACKGROUND_COLOR, color).apply();
    }

    public static void setBackgroundUri(final SharedPreferences prefs, final String uri) {
        prefs.edit().putString(KEY_BACKGROUND_URI, uri).apply();
    }

    public static void setBloom(final SharedPreferences prefs, final boolean value) {
        prefs.edit().putBoolean(KEY_BLOOM, value).apply();
    }

    public static void setCustomBackgroundColor(final SharedPreferences prefs, final boolean value) {
        prefs.edit().putBoolean(KEY_CUSTOM_BACKGROUND_COLOR, value).apply();
    }

    public static void setCustomBackgroundImage(final SharedPreferences prefs, final boolean value) {
        prefs.edit().putBoolean(KEY_CUSTOM_BACKGROUND_IMAGE, value).apply();
    }

    public static void setDiagonalMirror(SharedPreferences prefs, boolean value) {
        prefs.edit().putBoolean(KEY_DIAGONAL_MIRROR, value).apply();
    }

    public static void setFluidColor(SharedPreferences prefs, final int color) {
        prefs.edit().putInt(KEY_FLUID_COLOR, color).apply();
    }

    public static void setHorizontalMirror(SharedPreferences prefs, boolean value) {
        prefs.edit().putBoolean(KEY_HORIZONTAL_MIRROR, value).apply();
    }

    public static void setIsPath(SharedPreferences prefs, boolean value) {
        prefs.edit().putBoolean(KEY_IS_PATH, value).apply();
    }

    public static void setParticleDirectionVariety(final SharedPreferences prefs, final float value) {
        // Written as given. getParticleDirectionVariety bounds it to 0..π on read, so 4.0 reads
        // back as π.
        prefs.edit().putFloat(KEY_PARTICLE_DIRECTION_VARIETY, value).apply();
    }

    public static void setParticleLife(final SharedPreferences prefs, final float life) {
        // Stored raw. getParticleLife clamps it to 0.3..8.0 when read, so 10 reads back as 8.
        prefs.edit().putFloat(KEY_PARTICLE_LIFE, life).apply();
    }

    public static void setParticleLifeVariety(final SharedPreferences prefs, final float value) {
        prefs.edit().putFloat(KEY_PARTICLE_LIFE_VARIETY, value).apply();
    }

    public static float getBackgroundBlur(final SharedPreferences prefs) {
        return prefs.getFloat(KEY_BACKGROUND_BLUR, 0.0f);
    }

    public static void setParticleQuantity(final SharedPreferences prefs, final int quantity) {
        // Stored raw. getParticleQuantity bounds it to 5..100, so a saved 200 reads back as 100.
        prefs.edit().putInt(KEY_PARTICLE_QUANTITY, quantity).apply();
    }

    public static int getBackgroundColor(final SharedPreferences prefs) {
        // Returns black when no background color has been saved.
        return prefs.getInt(KEY_BACKGROUND_COLOR, Color.BLACK);
    }

    public static void setParticleResourceId(final SharedPreferences prefs, final int id) {
        // Converts the id to its table index before storing. An id missing from particleDrawables
        // is saved as 0, which selects the first drawable.
        prefs.edit().putInt(KEY_PARTICLE_RESOURCE_ID, indexOfParticleResource(id)).apply();
    }

    public static float getBackgroundColorMixLevel(final SharedPreferences prefs) {
        // Defaults to 0.5 within 0.01..1.0.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_BACKGROUND_COLOR_MIX_LEVEL, 0.5f), MIN_BACKGROUND_COLOR_MIX_LEVEL, MAX_BACKGROUND_COLOR_MIX_LEVEL);
    }

    public static void setParticleRotation(SharedPreferences prefs, float rotation) {
        prefs.edit().putFloat(KEY_PARTICLE_ROTATION, rotation).apply();
    }

    public static String getBackgroundUri(final SharedPreferences prefs) {
        // Returns null when no URI has been saved, so callers must handle that case.
        return prefs.getString(KEY_BACKGROUND_URI, null);
    }

    public static void setParticleSize(final SharedPreferences prefs, final float size) {
        prefs.edit().putFloat(KEY_PARTICLE_SIZE, size).apply();
    }

    public static boolean isCustomBackgroundColor(final SharedPreferences prefs) {
        return prefs.getBoolean(KEY_CUSTOM_BACKGROUND_COLOR, false);
    }

    public static void setParticleSizeVariety(final SharedPreferences prefs, final float value) {
        prefs.edit().putFloat(KEY_PARTICLE_SIZE_VARIETY, value).apply();
    }

    public static boolean isCustomBackgroundImage(final SharedPreferences prefs) {
        return prefs.getBoolean(KEY_CUSTOM_BACKGROUND_IMAGE, false);
    }

    public static void setParticleSpeed(final SharedPreferences prefs, final float speed) {
        prefs.edit().putFloat(KEY_PARTICLE_SPEED, speed).apply();
    }

    /**
     * Same key as the one-argument version, but the caller chooses the value returned when nothing
     * is stored.
     */
    public static boolean isCustomBackgroundImage(final SharedPreferences prefs, boolean defaultValue) {
        return prefs.getBoolean(KEY_CUSTOM_BACKGROUND_IMAGE, defaultValue);
    }

    public static void setParticleSpeedVariety(final SharedPreferences prefs, final float value) {
        prefs.edit().putFloat(KEY_PARTICLE_SPEED_VARIETY, value).apply();
    }

    public static boolean isDiagonalMirror(SharedPreferences prefs) {
        // Diagonal mirroring defaults to on, while horizontal and vertical mirroring default to
        // off.
        return prefs.getBoolean(KEY_DIAGONAL_MIRROR, true);
    }

    public static void setParticleSpiralMovement(final SharedPreferences prefs, final float movement) {
        prefs.edit().putFloat(KEY_PARTICLE_SPIRAL_MOVEMENT, movement).apply();
    }

    public static boolean isBloom(final SharedPreferences prefs, final boolean defaultValue) {
        // The caller supplies the default, so different screens can assume different initial bloom
        // states.
        return prefs.getBoolean(KEY_BLOOM, defaultValue);
    }

    public static void setParticleZoomSpeed(final SharedPreferences prefs, final float value) {
        prefs.edit().putFloat(KEY_PARTICLE_ZOOM_SPEED, value).apply();
    }

    public static float getBloomIntensity(final SharedPreferences prefs) {
        // Defaults to 0.5 when unset, bounded to 0.1..2.0.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_BLOOM_INTENSITY, 0.5f), 0.1f, 2.0f);
    }

    public static float getBloomIntensity(final SharedPreferences prefs, final float defaultValue) {
        // The caller's default is clamped too when the key is absent, so passing 3.0 yields 2.0.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_BLOOM_INTENSITY, defaultValue), 0.1f, 2.0f);
    }

    public static void setSunrays(final SharedPreferences prefs, final boolean value) {
        prefs.edit().putBoolean(KEY_SUNRAYS, value).apply();
    }

    public static float getBloomThreshold(final SharedPreferences prefs) {
        // Defaults to 0.9 within 0..1.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_BLOOM_THRESHOLD, 0.9f), 0.0f, 1.0f);
    }

    public static float getBloomThreshold(final SharedPreferences prefs, final float defaultValue) {
        return ValueClamp.clampFloat(prefs.getFloat(KEY_BLOOM_THRESHOLD, defaultValue), 0.0f, 1.0f);
    }

    public static void setVerticalMirror(SharedPreferences prefs, boolean value) {
        prefs.edit().putBoolean(KEY_VERTICAL_MIRROR, value).apply();
    }

    public static int getFluidColor(final SharedPreferences prefs) {
        // Returns green when no fluid color has been saved.
        return prefs.getInt(KEY_FLUID_COLOR, Color.GREEN);
    }

    public static boolean isVerticalMirror(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_VERTICAL_MIRROR, false);
    }

    public static float toPercent(final float value, final float min, final float max) {
        // Clamps first, then scales linearly. For example, size 0.06 in 0.003..0.1 gives (0.06 -
        // 0.003) * 100 / 0.097 ≈ 58.8. max must exceed min, because max - min is the divisor.
        return (ValueClamp.clampFloat(value, min, max) - min) * MAX_PERCENT / (max - min);
    }

    public static boolean isSunrays(final SharedPreferences prefs, final boolean defaultValue) {
        return prefs.getBoolean(KEY_SUNRAYS, defaultValue);
    }

    public static float getSunraysWeight(final SharedPreferences prefs) {
        return ValueClamp.clampFloat(prefs.getFloat(KEY_SUNRAYS_WEIGHT, 0.5f), 0.3f, 1.0f);
    }

    public static float getSunraysWeight(final SharedPreferences prefs, final float defaultValue) {
        return ValueClamp.clampFloat(prefs.getFloat(KEY_SUNRAYS_WEIGHT, defaultValue), 0.3f, 1.0f);
    }

    public static float fromPercent(final float percent, final float min, final float max) {
        // Inverse of toPercent but without clamping. For example, 50 over -0.5..0.5 gives 0, while
        // 150 would give 1.0, which is past the max.
        return min + (max - min) * percent / MAX_PERCENT;
    }

    public static boolean isHorizontalMirror(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_HORIZONTAL_MIRROR, false);
    }

    public static boolean isPath(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_IS_PATH, false);
    }

    public static float getParticleDirectionVariety(final SharedPreferences prefs) {
        // With no stored value this yields π, the top of the allowed range.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_DIRECTION_VARIETY, HALF_TURN_RADIANS), MIN_PARTICLE_DIRECTION_VARIETY, MAX_PARTICLE_DIRECTION_VARIETY);
    }

    public static float getParticleLife(SharedPreferences prefs) {
        // Defaults to 2.0 and is bounded to 0.3..8.0.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_LIFE, 2.0f), MIN_PARTICLE_LIFE, MAX_PARTICLE_LIFE);
    }

    public static float getParticleLifeVariety(SharedPreferences prefs) {
        // Defaults to 0.9, the top of the 0..0.9 range.
        return ValueClamp.clampFloat(prefs.getFloat(KEY_PARTICLE_LIFE_VARIETY, 0.9f), MIN_PARTICLE_LIFE_VARIETY, MAX_PARTICLE_LIFE_VARIETY);
    }

    public static int getParticleQuantity(SharedPreferences prefs) {
        // Falls back to DEFAULT_PARTICLE_QUANTITY (20) and is bounded to 5..100.
        return ValueClamp.clampInt(prefs.getInt(KEY_PARTICLE_QUANTITY, DEFAULT_PARTICLE_QUANTITY), MIN_PARTICLE_QUANTITY, MAX_PARTICLE_QUANTITY);
    }
}
