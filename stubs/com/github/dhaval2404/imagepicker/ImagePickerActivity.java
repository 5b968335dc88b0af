// Stand-in for the image picker library's ImagePickerActivity in this build: opens the system image picker,
// decodes the chosen image, crops it to the asked aspect, scales it down to the max size, saves it under the
// save directory and finishes with RESULT_OK and the file Uri; on failure with ImagePicker.RESULT_ERROR and
// ImagePicker.EXTRA_ERROR. No network.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops with no crop screen. For a 4000x3000 image and a 1:1 crop, the height of 4000 exceeds
 * 3000, so it takes the 3000x3000 centre from x 500. It then only scales down, so that both sides
 * fit the max size. Output is PNG only when the source type is image/png; otherwise it is JPEG at
 * quality 90, named IMG_ plus the current millis. The picker starts only on a fresh create, not on
 * a restore.
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 4041;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            if (data == null || data.getData() == null) {
                throw new IOException("No image picked");
            }
            File file = saveImage(data.getData());
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            setResult(ImagePicker.RESULT_ERROR, new Intent().putExtra(ImagePicker.EXTRA_ERROR, String.valueOf(e.getMessage())));
        }
        finish();
    }

    private File saveImage(Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + uri);
        }
        Intent intent = getIntent();
        float cropX = intent.getFloatExtra(ImagePicker.EXTRA_CROP_X, 0f);
        float cropY = intent.getFloatExtra(ImagePicker.EXTRA_CROP_Y, 0f);
        if (cropX > 0 && cropY > 0) {
            // Centre crop to the aspect ratio cropX:cropY.
            int width = bitmap.getWidth();
            int height = Math.round(width * cropY / cropX);
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = Math.round(height * cropX / cropY);
            }
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                    Math.max(1, width), Math.max(1, height));
        }
        int maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0);
        int maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0);
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        String dirPath = intent.getStringExtra(ImagePicker.EXTRA_SAVE_DIRECTORY);
        File dir = dirPath != null ? new File(dirPath) : getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to create " + dir);
        }
        boolean png = "image/png".equals(getContentResolver().getType(uri));
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Failed to save image to " + file);
            }
        }
        return file;
    }
}
