// Stand-in for the image picker library (com.github.dhaval2404.imagepicker) in this build: builds the intent for
// ImagePickerActivity, which picks an image through the system picker, crops it to the asked aspect, scales
// it to the max size and saves it under saveDir. No network.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImagePicker {
    /** Result code of ImagePickerActivity on failure; the message is in EXTRA_ERROR. */
    public static final int RESULT_ERROR = 64;
    public static final String EXTRA_ERROR = "extra.error";

    static final String EXTRA_CROP_X = "extra.crop_x";
    static final String EXTRA_CROP_Y = "extra.crop_y";
    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";
    static final String EXTRA_SAVE_DIRECTORY = "extra.save_directory";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private float cropX;
        private float cropY;
        private int maxWidth;
        private int maxHeight;
        private File saveDir;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** Crop to the aspect ratio x:y. */
        public Builder crop(float x, float y) {
            cropX = x;
            cropY = y;
            return this;
        }

        /** The stand-in only picks from the gallery (system picker), so this changes nothing. */
        public Builder galleryOnly() {
            return this;
        }

        public Builder saveDir(File file) {
            saveDir = file;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        /** Hands the intent that starts ImagePickerActivity to onResult. */
        public void createIntent(Function1<? super Intent, Unit> onResult) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(EXTRA_CROP_X, cropX);
            intent.putExtra(EXTRA_CROP_Y, cropY);
            intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
            intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            if (saveDir != null) {
                intent.putExtra(EXTRA_SAVE_DIRECTORY, saveDir.getAbsolutePath());
            }
            onResult.invoke(intent);
        }
    }
}
