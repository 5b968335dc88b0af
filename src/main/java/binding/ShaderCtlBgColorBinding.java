/*
 * Binds the row_shader_ctl_background_color layout: a ColorPanelView from the colorpicker library
 * plus an icon and label. The icon and label use the ids img_shader_ctl and tv_shader_ctl, which
 * the background-image and checkbox row bindings look up too. inflate builds the tree and bind
 * resolves the three children in order, throwing for the first one absent.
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
import com.jaredrummler.android.colorpicker.ColorPanelView;

public final class ShaderCtlBgColorBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Resolved by id and assigned to ColorPanelView, so the layout must declare that class at
     * cp_bg_color.
     */
    @NonNull
    public final ColorPanelView cpBgColor;

    @NonNull
    public final AppCompatImageView imgShaderCtl;

    @NonNull
    public final TextView tvShaderCtl;

    /**
     * Only bind constructs this, after confirming all three children exist.
     */
    private ShaderCtlBgColorBinding(@NonNull ConstraintLayout rootView,
            @NonNull ColorPanelView cpBgColor, @NonNull AppCompatImageView imgShaderCtl,
            @NonNull TextView tvShaderCtl) {
        this.rootView = rootView;
        this.cpBgColor = cpBgColor;
        this.imgShaderCtl = imgShaderCtl;
        this.tvShaderCtl = tvShaderCtl;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ShaderCtlBgColorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ShaderCtlBgColorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent, when given, only shapes layout params during inflation. Attaching is separate
        // and requires a non-null parent.
        View root = inflater.inflate(R.layout.row_shader_ctl_background_color, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShaderCtlBgColorBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, so a missing view can be reported by name
        int id;
        // cp_bg_color is checked first. If it and tv_shader_ctl are both missing, the message
        // names cp_bg_color.
        missingId: {
            id = R.id.cp_bg_color;
            ColorPanelView cpBgColor = ViewBindings.findChildViewById(rootView, id);
            if (cpBgColor == null) {
                break missingId;
            }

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

            // Casting the root here means a root of another type fails with ClassCastException
            // only after all lookups succeeded.
            return new ShaderCtlBgColorBinding((ConstraintLayout) rootView, cpBgColor, imgShaderCtl,
                    tvShaderCtl);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
