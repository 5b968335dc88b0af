/*
 * Robolectric tests of the preview screen. Each starts PreviewActivity with a stored wallpaper
 * preset and checks one area: the effect drawn and how touches reach it, the preset grid, the
 * settings list and its stored values, the colour and photo pickers, the particle pattern dialog,
 * full-screen and Back handling, the rate prompt cycle, broadcast-driven dialogs, or the
 * expandable settings adapter. The preview's renderer and engine are private, so engine() reads
 * them through reflection. Looper time is advanced by hand after each action, because posted work
 * runs only when the main looper is idled.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cyvelor.common.seekbar.BubbleSeekBar;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.effects.FluidEffect11;
import com.cyvelor.fluidwallpaper.effects.FluidEffect5;
import com.cyvelor.fluidwallpaper.effects.FluidEffect7;
import com.cyvelor.fluidwallpaper.effects.FluidEffect9;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.wallpaper.GLWallpaperPreview;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * All tests work on the application's own preferences, and each sets what it needs, such as
     * the preset or the entry count, before starting the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity and fetch the new instance.
     */
    private ActivityController<PreviewActivity> controller;

    /**
     * Stores the preset before building so the screen reads it as it starts. setup runs create
     * through resume, and idle then runs what those steps posted.
     */
    private PreviewActivity start(int preset) {
        AppPrefs.setWallpaperPreset(app, preset);
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        idle();
        return controller.get();
    }

    @Test
    public void previewDrawsTheStoredPresetAndTakesTouches() throws Exception {
        // The assertions show that preset 26 draws FluidEffect9; the engine must be ready before
        // touches are sent.
        PreviewActivity activity = start(26);
        FluidEngine engine = engine(activity);
        assertTrue(engine instanceof FluidEffect9);
        assertTrue(engine.isReady());

        // a second finger: its own id and coordinates reach the effect (first seen: stored normalised to the view)
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps default properties (id 0, at 0, 0), while pointer 1 gets id 3, so its
        // index and id differ.
        props[1].id = 3;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 200f;
        coords[1].y = 300f;
        // The down carries only pointer 0. The pointer-down then carries both pointers, with index
        // 1 shifted into the action bits.
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        // touches is keyed by pointer id, and x is divided by the engine's width, so the second
        // finger at x = 200 is stored as 200 / width.
        Map<Integer, FluidEngine.TouchPoint> touches = field(FluidEngine.class, engine, "touches");
        int width = field(FluidEngine.class, engine, "width");
        assertTrue(touches.containsKey(0));
        assertEquals(200f / width, touches.get(3).posX, 1e-6f);
        // a move passes each pointer's id, not its index
        coords[1].x = 100f;
        // A move with both pointers updates the entry under id 3 to 100 / width, not anything
        // under its index 1.
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        assertEquals(100f / width, touches.get(3).posX, 1e-6f);
        // the first finger lifts, then the second: the last up lands on the second's id
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        coords[1].x = 50f;
        // The pointer-up before this has no index bits, so it lifts index 0, the first finger.
        // This final up carries only the second pointer, at x = 50, and its position lands under
        // id 3.
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, new MotionEvent.PointerProperties[]{props[1]},
                new MotionEvent.PointerCoords[]{coords[1]}, 0, 0, 1f, 1f, 0, 0, 0, 0));
        assertEquals(50f / width, touches.get(3).posX, 1e-6f);
    }

    @Test
    public void presetGridStoresTheTappedPresetAndReloadsThePreview() throws Exception {
        // The assertion shows that preset 1 draws FluidEffect11.
        PreviewActivity activity = start(1);
        assertTrue(engine(activity) instanceof FluidEffect11);
        activity.findViewById(R.id.img_wallpaper_list).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preset_container).getVisibility());
        RecyclerView grid = activity.findViewById(R.id.preset_list);
        // The grid lists 40 thumbnails but the last one stores preset 47, so grid positions are
        // not preset numbers.
        assertEquals(40, grid.getAdapter().getItemCount());

        // A real touch at the view's window position goes through the grid's own touch handling
        // rather than a direct click call.
        tap(activity, row(grid, 39), 0.5f); // the last thumbnail, at its centre, is preset 47
        assertEquals(47, AppPrefs.getWallpaperPreset(app));
        // The reload is detected through the loaded-wallpaper text, waited for up to five seconds.
        // The preview then draws FluidEffect5 and the grid is hidden.
        assertTrue(OnScreen.waitForText(activity, R.string.wallpaper_loaded, 5000));
        assertTrue(engine(activity) instanceof FluidEffect5);
        assertEquals(View.GONE, activity.findViewById(R.id.preset_container).getVisibility());
    }

    @Test
    public void settingsListStoresSliderAndCheckboxChangesInTheEffectsFile() throws Exception {
        PreviewActivity activity = start(1);
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_container).getVisibility());
        RecyclerView list = activity.findViewById(R.id.settings_list);
        // These settings are stored in the preferences FluidShaderSettings returns, and the
        // assertions read them there directly.
        SharedPreferences prefs = FluidShaderSettings.getPrefs(app);

        View mirror = rowWithText(list, R.string.vertical_mirror);
        assertFalse(WallpaperSettings.isVerticalMirror(prefs));
        mirror.performClick();
        idle();
        assertTrue(WallpaperSettings.isVerticalMirror(prefs));
        // The row is found again after the change, so the icon checked is the one bound now; it is
        // identified by the resource it was created from.
        assertEquals(R.drawable.ic_checked, iconRes(rowWithText(list, R.string.vertical_mirror).findViewById(R.id.img_shader_ctl)));

        // dye resolution: slider 1..4 shows the stored index + 1; dragging to the end stores index 3
        assertEquals(2, FluidShaderSettings.getDyeResolution(app));
        BubbleSeekBar slider = rowWithText(list, R.string.fluid_quality).findViewById(R.id.bsb_shader_ctl);
        assertEquals(3, slider.getProgress());
        // drag sends only a down and an up at one x, 10 px from the top, with no move events in
        // between.
        drag(slider, slider.getWidth() - 1);
        idle();
        assertEquals(3, FluidShaderSettings.getDyeResolution(app));
        // the left end of the last row's slider is the slider's, not the Presets button's
        tap(activity, row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.bsb_shader_ctl), 0.05f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_container).getVisibility());

        // closed and opened again: still one set of dividers
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        // Two clicks close and then reopen the list; a single decoration afterwards means
        // reopening did not add another.
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void colourRowsOpenThePickerAndStoreTheChosenColours() throws Exception {
        // Preset 42 draws FluidEffect7, whose settings are stored in FluidShader17ScSettings'
        // preferences.
        PreviewActivity activity = start(42);
        assertTrue(engine(activity) instanceof FluidEffect7);
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.settings_list);
        SharedPreferences prefs = FluidShader17ScSettings.getPreferences(app);

        rowWithText(list, R.string.backgrund_color).performClick();
        idle();
        // The picker is a fragment tagged color-picker-dialog. The test calls onColorSelected
        // itself with dialog id 0 instead of driving the picker.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("color-picker-dialog"));
        activity.onColorSelected(0, 0xFF112233);
        idle();
        assertTrue(WallpaperSettings.isCustomBackgroundColor(prefs));
        assertEquals(0xFF112233, WallpaperSettings.getBackgroundColor(prefs));

        rowWithText(list, R.string.fluid_color).performClick();
        idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        // The fluid colour row opens the picker with id 1, the same id passed to onColorSelected
        // when that colour is stored.
        assertEquals(1, picker.getArguments().getInt("id"));
        activity.onColorSelected(1, 0xFF445566);
        idle();
        assertEquals(0xFF445566, WallpaperSettings.getFluidColor(prefs));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundPhotoIsSavedUnderTheAppFilesAndDrawnByTheEffect() throws Exception {
        // Preset 27 offers a background photo row in its settings.
        PreviewActivity activity = start(27);
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.settings_list);
        rowWithText(list, R.string.background_photo).performClick();
        idle();

        // the picker stand-in runs with the intent the screen started, and is handed a photo
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The photo request is read back and replayed. The picker activity is built with the same
        // intent and given a 640 by 360 PNG from the cache directory as its own result. That
        // result is then handed back to the preview.
        assertEquals(ImagePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passing request.intent lets Robolectric match this result to the request the preview
        // made.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        FluidEngine engine = engine(activity);
        SharedPreferences prefs = engine.getPreferences();
        String path = WallpaperSettings.getBackgroundUri(prefs);
        // The stored background is a path under files/ImagePicker rather than the cache file; the
        // path doubles as the failure message.
        assertTrue(path, path.startsWith(new File(app.getFilesDir(), "ImagePicker").getPath()));
        assertTrue(WallpaperSettings.isPath(prefs));
        assertTrue(WallpaperSettings.isCustomBackgroundImage(prefs));
        // the effect's background is the saved photo, not the bundled sample
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Matching sizes with the decoded saved file show that the background texture was made
        // from that file.
        GlTexture background = field(FluidEngine.class, engine, "backgroundTexture");
        assertEquals(saved.getWidth(), background.getWidth());
        assertEquals(saved.getHeight(), background.getHeight());
    }

    @Test
    public void particlePatternIsStoredAsAnIndexAndShownOnTheButton() throws Exception {
        PreviewActivity activity = start(26);
        ImageView button = activity.findViewById(R.id.img_particle);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView palette = DialogCustomViewExtKt.getCustomView(dialog).findViewById(R.id.particle_pattern_list);
        // The pattern list holds 80 entries. Tapping position 2 and confirming stores the value 2
        // under KEY_PARTICLE_RESOURCE_ID, and the button then shows particle_3.
        assertEquals(80, palette.getAdapter().getItemCount());
        row(palette, 2).performClick();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // Waits for the particle-changed text before reading the stored value.
        assertTrue(OnScreen.waitForText(activity, R.string.particle_changed, 5000));

        assertEquals(2, ParticleShaderPrefs.getPreferences(app).getInt(WallpaperSettings.KEY_PARTICLE_RESOURCE_ID, -1));
        assertEquals(R.drawable.particle_3, iconRes(button));
    }

    @Test
    public void fullscreenBackExitAndStateSurvivingARestart() throws Exception {
        PreviewActivity activity = start(1);
        activity.findViewById(R.id.img_fullscreen).performClick();
        // Full-screen hides every listed control, the banner container included.
        for (int id : new int[]{R.id.img_wallpaper_list, R.id.img_wallpaper_adjustment, R.id.btn_set_as_wallpaper, R.id.img_options, R.id.bannerContainer})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        // The first Back leaves full-screen without finishing the activity and brings the controls
        // back.
        pressBack(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_wallpaper_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_set_as_wallpaper).getVisibility());
        // keys other than Back are left to the system
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // the settings view survives a restart of the activity
        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        // recreate runs a destroy and create cycle with saved state. controller.get() then returns
        // the new instance, so activity is reassigned.
        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_close).getVisibility());

        // Back leaves the settings; Back in the preview asks, and confirming finishes
        pressBack(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.setting_container).getVisibility());
        assertFalse(activity.isFinishing());
        // The second Back, in the plain preview, only opens the exit dialog; the activity finishes
        // after that dialog's positive button.
        pressBack(activity);
        MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        DialogActionExtKt.getActionButton(exit, WhichButton.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateRowShowsOnTheFifthEntriesAndEachActionDoesItsPart() {
        // rate: opens the store page and never asks again
        AppPrefs.setEnterMainCount(app, 2);
        PreviewActivity activity = start(1);
        ViewGroup rate = activity.findViewById(R.id.rate_container);
        // When shown, the rate container holds one row, and none when hidden, so the child count
        // is the check throughout.
        assertEquals(1, rate.getChildCount());
        rate.findViewById(R.id.tv_action).performClick();
        assertEquals(0, rate.getChildCount());
        assertFalse(AppPrefs.isPromptReview(app));
        // The started store intent names the app's package in its data, and the data string is the
        // failure message.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().contains(app.getPackageName()));

        // maybe later: counts on, so the row comes back five entries later
        AppPrefs.setPromptReview(app, true);
        // 7 is five entries after 2, so the row shows again. Maybe later then leaves the count at
        // 8 and the prompt still on.
        AppPrefs.setEnterMainCount(app, 7);
        rate = start(1).findViewById(R.id.rate_container);
        rate.findViewById(R.id.tv_maybe_later).performClick();
        assertEquals(0, rate.getChildCount());
        assertEquals(8, AppPrefs.getEnterMainCount(app));
        assertTrue(AppPrefs.isPromptReview(app));

        // no thanks
        AppPrefs.setEnterMainCount(app, 12);
        // 12 is the next point in the cycle; no thanks turns the prompt off.
        rate = start(1).findViewById(R.id.rate_container);
        rate.findViewById(R.id.tv_no_thanks).performClick();
        assertEquals(0, rate.getChildCount());
        assertFalse(AppPrefs.isPromptReview(app));
    }

    @Test
    public void entriesOffTheCycleOrAfterARefusalOnlyCount() {
        // Count 1 is off the cycle, so no row shows and the entry is counted, giving 2.
        AppPrefs.setEnterMainCount(app, 1);
        assertEquals(0, ((ViewGroup) start(1).findViewById(R.id.rate_container)).getChildCount());
        assertEquals(2, AppPrefs.getEnterMainCount(app));
        // count 2 shows the row and does not count; after a refusal it only counts
        assertEquals(1, ((ViewGroup) start(1).findViewById(R.id.rate_container)).getChildCount());
        assertEquals(2, AppPrefs.getEnterMainCount(app));
        AppPrefs.setPromptReview(app, false);
        // With the prompt off, count 2 shows nothing and counts on to 3.
        assertEquals(0, ((ViewGroup) start(1).findViewById(R.id.rate_container)).getChildCount());
        assertEquals(3, AppPrefs.getEnterMainCount(app));
    }

    @Test
    public void hardwareNotSupportedAsksToMailTheFeedbackAddress() {
        PreviewActivity activity = start(1);
        // The broadcast is sent through LocalBroadcastManager. Its dialog's positive button starts
        // a SENDTO intent to the feedback address.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cyvelor.fluidwallpaper.hardware_not_supported"));
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
    }

    @Test
    public void setWallpaperHintStoresDontShowAgain() {
        start(1);
        // The hint is on at the start. The broadcast's dialog, confirmed with its checkbox ticked,
        // turns it off.
        assertTrue(AppPrefs.isShowWallpaperKilledHint(app));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PreviewActivity.ACTION_SET_WALLPAPER_HINT));
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogCheckboxExtKt.getCheckBoxPrompt(dialog).setChecked(true);
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertFalse(AppPrefs.isShowWallpaperKilledHint(app));
    }

    @Test
    public void expandableListMapsFlatPositionsAndRebindsAChildCheckbox() {
        PreviewActivity activity = start(1);
        // The group starts checked, so both of its children count in the flat list, as the count
        // of 5 below shows.
        ShaderControlsAdapter.ControlItem group = new ShaderControlsAdapter.CheckboxItem("g", R.string.fluid_bloom, true, true);
        ShaderControlsAdapter.CheckboxItem child = new ShaderControlsAdapter.CheckboxItem("c", R.string.fluid_shading, false, false);
        group.addChild(new ShaderControlsAdapter.FloatSliderItem("s", R.string.bloom_intensity, 1f, 0f, 2f, false));
        group.addChild(child);
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>(Arrays.asList(
                new ShaderControlsAdapter.CheckboxItem("a", R.string.vertical_mirror, false, false), group,
                new ShaderControlsAdapter.CheckboxItem("b", R.string.horizontal_mirror, false, false)));
        List<ShaderControlsAdapter.ControlItem> changed = new ArrayList<>();
        // The listener records each changed item and hands out the item list; the other callbacks
        // do nothing.
        ShaderControlsAdapter adapter = new ShaderControlsAdapter(new ShaderControlsAdapter.ControlListener() {
            public void onItemChanged(ShaderControlsAdapter.ControlItem item) { changed.add(item); }
            public void onImageClicked(int position) { }
            public void onPatternSelected(int position, int pattern) { }
            public void onValueChanged(int btnIndex, int value, int position) { }
            public android.content.Context getContext() { return activity; }
            public List<ShaderControlsAdapter.ControlItem> getItems() { return items; }
        });
        // a, g, g's two children, b
        assertEquals(5, adapter.getItemCount());
        // Position 4 is b, a top-level row, so it counts as a group header. Position 2, the
        // slider, is the group's first child, and position 3, the child checkbox, is not a header.
        assertTrue(adapter.isGroupHeader(4));
        assertTrue(adapter.isFirstChild(2));
        assertFalse(adapter.isGroupHeader(3));

        activity.findViewById(R.id.img_wallpaper_adjustment).performClick();
        RecyclerView list = activity.findViewById(R.id.settings_list);
        // Swapping in this adapter puts the test items on screen, so clicks go through the real
        // row views.
        list.setAdapter(adapter);
        idle();
        // Clicking position 3 toggles only the child checkbox, reports just that item, and rebinds
        // its icon.
        row(list, 3).performClick();
        idle();
        assertTrue(child.isChecked());
        assertEquals(Arrays.asList(child), changed);
        assertEquals(R.drawable.ic_checked, iconRes(row(list, 3).findViewById(R.id.img_shader_ctl)));

        // unchecking the group collapses it: b moves up to flat position 2
        row(list, 1).performClick();
        idle();
        // With the group unchecked, its two children leave the flat list (5 - 2 = 3 rows).
        // Checking it again restores them.
        assertEquals(3, adapter.getItemCount());
        assertTrue(adapter.isGroupHeader(2));
        assertEquals(getString(R.string.horizontal_mirror), ((TextView) row(list, 2).findViewById(R.id.tv_shader_ctl)).getText().toString());
        row(list, 1).performClick();
        idle();
        assertEquals(5, adapter.getItemCount());
    }

    private String getString(int res) {
        return app.getString(res);
    }

    /**
     * Runs every task on the main looper that is due at the current clock time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Back is sent as a down and up pair, and idle then runs whatever the handling posted.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the row bound, so a holder exists even for positions that started
        // off screen; a missing holder fails with the row number.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Scans the rows in order, scrolling to each, and returns the first whose tree shows the whole
     * string; if none does, the test fails.
     */
    private View rowWithText(RecyclerView list, int textRes) {
        String text = getString(textRes);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (OnScreen.shows(row, text))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    // a tap where the view shows in the window: at a fraction of its width, halfway down
    private static void tap(Activity activity, View view, float xFraction) {
        // Coordinates are window-relative and the events go to the decor view, so whatever lies on
        // top at that point receives them. For example, a view at x = 100 with width 200 and
        // fraction 0.05 is tapped at x = 110.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * xFraction, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 10 ms after the down at the same point.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Sent to the view itself, so x is in the view's own coordinates.
     */
    private static void drag(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10f, 0));
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the displayed drawable was created
     * from.
     */
    private static int iconRes(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * The renderer is private in GLWallpaperPreview, and the engine field is read from the
     * renderer's runtime class.
     */
    private static FluidEngine engine(PreviewActivity activity) throws Exception {
        Object renderer = field(GLWallpaperPreview.class, activity.preview, "renderer");
        return field(renderer.getClass(), renderer, "engine");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, Object object, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(object);
    }
}
