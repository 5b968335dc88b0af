package com.cyvelor.common.materialdlg;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt;
import com.cyvelor.fluidwallpaper.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The message dialogs shared by the screens. A null callback only closes the dialog.
 */
public class MaterialDialogHelper {

    public static MaterialDialog showConfirmDialog(Activity activity, int messageRes, int positiveRes, int negativeRes,
                                                   Function1<MaterialDialog, Unit> onPositive,
                                                   Function1<MaterialDialog, Unit> onNegative) {
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.message(messageRes, null, null);
        dialog.positiveButton(positiveRes, null, onPositive);
        dialog.negativeButton(negativeRes, null, onNegative);
        dialog.show();
        return dialog;
    }

    /**
     * A message with a checkbox under it; onPositive gets whether the box is ticked when the
     * positive button is pressed. A negativeRes of -1 leaves out the negative button.
     */
    public static MaterialDialog showCheckboxDialog(Activity activity, String message, boolean checked, int checkboxTextRes,
                                                    int positiveRes, int negativeRes,
                                                    final Function2<MaterialDialog, Boolean, Unit> onPositive,
                                                    Function1<MaterialDialog, Unit> onNegative) {
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.message(null, message, null);
        DialogCheckboxExtKt.checkBoxPrompt(dialog, checkboxTextRes, null, checked, null);
        dialog.positiveButton(positiveRes, null, d -> {
            if (onPositive != null) {
                onPositive.invoke(d, DialogCheckboxExtKt.isCheckPromptChecked(d));
            }
            return Unit.INSTANCE;
        });
        if (negativeRes != -1) {
            dialog.negativeButton(negativeRes, null, onNegative);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Asks whether to leave the app; onExit runs on confirmation.
     */
    public static MaterialDialog showExitDialog(Activity activity, Function1<MaterialDialog, Unit> onExit) {
        return showConfirmDialog(activity, R.string.common_exit_message, R.string.common_dialog_ok,
                R.string.common_dialog_cancel, onExit, null);
    }
}
