/*
 * Shows a dialog with an eight-column grid of particle presets and applies the chosen preset to
 * the preview activity when OK is pressed. showPaletteDialog builds the list, its adapter and the
 * two buttons. The OK callback hands the adapter's current selection to applySelectedValue, which
 * calls back into the activity only when the selection changed. Cancel closes the dialog without
 * touching the activity.
 */
package com.cyvelor.fluidwallpaper;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.GridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvelor.fluidwallpaper.controls.PresetAdapter;

import binding.ParticlePatternListBinding;
import kotlin.Unit;

public class ColorPaletteDialogs {

    private static final String LOG_TAG = "GeneralDialogCreation";

    /**
     * Returns Unit.INSTANCE because the button callback is a Kotlin function type that expects a
     * Unit result. Comparing with origValue skips re-applying when the user confirms the preset
     * that was already active.
     */
    private static Unit applySelectedValue(PresetAdapter adapter, int origValue, PreviewActivity activity, MaterialDialog dialog) {
        int value = adapter.getSelectedId();
        if (value != origValue) {
            activity.applyParticle(value);
        }
        return Unit.INSTANCE;
    }

    public static void showPaletteDialog(PreviewActivity activity, int particleId) {
        ParticlePatternListBinding particleListBinding = ParticlePatternListBinding.inflate(LayoutInflater.from(activity));
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        PresetAdapter adapter = new PresetAdapter(activity, particleId);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 8);
        particleListBinding.particlePatternList.setLayoutManager(gridLayoutManager);
        particleListBinding.particlePatternList.setAdapter(adapter);

        dialog.positiveButton(R.string.common_dialog_ok, null, lamDialog -> applySelectedValue(adapter, particleId, activity, lamDialog))
                .negativeButton(R.string.common_dialog_cancel, null, null);
        com.afollestad.materialdialogs.customview.DialogCustomViewExtKt.customView(dialog, null, particleListBinding.getRoot(), true, false, false, false).show();
    }
}
