/*
 * Binds the row_shader_ctl_checkbox layout, which exposes only the icon and label with the shared
 * ids img_shader_ctl and tv_shader_ctl. The layout contains no separate checkbox field. inflate
 * builds the tree and bind checks the two ids in order. A missing child raises a
 * NullPointerException naming it, and a root that is not a ConstraintLayout raises
 * ClassCastException.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvelor.fluidwallpaper.R;

public final class ShaderCtlCheckboxBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView imgShaderCtl;

    @NonNull
    public final TextView tvShaderCtl;

    /**
     * Private; bind is the sole caller, passing views already checked for null.
     */
    private ShaderCtlCheckboxBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView imgShaderCtl, @NonNull TextView tvShaderCtl) {
        this.rootView = rootView;
        this.imgShaderCtl = imgShaderCtl;
        this.tvShaderCtl = tvShaderCtl;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ShaderCtlCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ShaderCtlCheckboxBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is only consulted for layout params during inflation; attaching happens below
        // when requested.
        View root = inflater.inflate(R.layout.row_shader_ctl_checkbox, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShaderCtlCheckboxBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, so a missing view can be reported by name
        int id;
        // img_shader_ctl is checked before tv_shader_ctl, so with both absent the message names
        // img_shader_ctl.
        missingId: {
            id = R.id.img_shader_ctl;
            AppCompatImageView imgShaderCtl = ViewBindings.findChildViewById(rootView, id);
            if (imgShaderCtl == null) {
                break missingId;
            }

            id = R.id.tv_shader_ctl;
            TextView tvShaderCtl = ViewBindings.findChildViewById(rootView, id);
            if (tvShaderCtl == null) {
                break missingId;
            }

            // The root cast is deferred until both lookups pass.
            return new ShaderCtlCheckboxBinding((ConstraintLayout) rootView, imgShaderCtl,
                    tvShaderCtl);
        }
        // Reached only after a break, so id is the one whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
