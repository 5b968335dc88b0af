/*
 * Base activity that keeps at most one progress dialog in progressDialog. A show call while a
 * dialog exists only updates its message and does not open a second one. dismissProgressDialog
 * clears the field, so the next show call builds a new dialog. Snackbars go on the content view,
 * with a Toast when that view is missing.
 */
package com.cyvelor.fluidwallpaper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cyvelor.common.LanguageActivity;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseActivity extends LanguageActivity {
    protected ProgressDialog progressDialog;

    /**
     * Dismiss progress dialog.
     */
    protected void dismissProgressDialog() {

        if (progressDialog != null) {

            try {
                // Any error from dismiss is ignored, and the field is still cleared below so a
                // later show starts fresh.
                progressDialog.dismiss();
            } catch (Throwable t) {
                // Do nothing
            }

            progressDialog = null;
        }
    }

    protected void showProgressDialog(int resId) {

        showProgressDialog(getResources().getString(resId));
    }

    protected void showProgressDialogWithCancel(int resId, DialogInterface.OnCancelListener onCancelListener) {

        showProgressDialogWithCancel(getResources().getString(resId), onCancelListener);
    }

    protected void showProgressDialog(@NonNull String message) {

        // The existing dialog keeps its cancel settings; only the text changes.
        if (progressDialog != null) {

            updateProgressDialogMessage(message);
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void showProgressDialogWithCancel(@NonNull String message, DialogInterface.OnCancelListener onCancelListener) {

        if (progressDialog != null) {

            updateProgressDialogMessage(message);
            return;
        }

        // Left cancelable by default, so the listener runs when the user cancels the dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(onCancelListener);
        progressDialog.show();
    }

    protected void showNonCancelableProgressDialog(int resId) {

        showNonCancelableProgressDialog(getResources().getString(resId));
    }

    protected void showNonCancelableProgressDialog(@NonNull String message) {

        if (progressDialog != null) {

            updateProgressDialogMessage(message);
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    protected void showSnackbar(int resId) {

        showSnackbar(getResources().getString(resId));
    }

    protected void showSnackbar(@NonNull String message) {

        // android.R.id.content is the activity's content root; without it a short Toast is shown
        // instead.
        final View view = findViewById(android.R.id.content);

        if (view != null) {

            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        } else {

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void updateProgressDialogMessage(String message) {

        if (progressDialog != null) {

            try {

                progressDialog.setMessage(message);

            } catch (Throwable t) {

                // Do nothing.
            }
        }
    }
}
