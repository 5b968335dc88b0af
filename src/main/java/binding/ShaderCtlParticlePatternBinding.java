/*
 * Binds the row_shader_ctl_particle_pattern layout to its pattern image and label. Unlike the
 * other shader control rows, these children use their own ids img_particle_pattern and
 * tv_particle_pattern. inflate creates the tree and passes it to bind. bind resolves both ids in
 * order, throwing a NullPointerException for the first one absent.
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

public final class ShaderCtlParticlePatternBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView imgParticlePattern;

  @NonNull
  public final TextView tvParticlePattern;

  /**
   * Private; only bind builds instances, so the fields are never null.
   */
  private ShaderCtlParticlePatternBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView imgParticlePattern, @NonNull TextView tvParticlePattern) {
    this.rootView = rootView;
    this.imgParticlePattern = imgParticlePattern;
    this.tvParticlePattern = tvParticlePattern;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShaderCtlParticlePatternBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaderCtlParticlePatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; the manual addView requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.row_shader_ctl_particle_pattern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaderCtlParticlePatternBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so a missing view can be reported by name
    int id;
    // id is assigned before each lookup so that breaking out leaves it pointing at the missing
    // child.
    missingId: {
      id = R.id.img_particle_pattern;
      AppCompatImageView imgParticlePattern = ViewBindings.findChildViewById(rootView, id);
      if (imgParticlePattern == null) {
        break missingId;
      }

      id = R.id.tv_particle_pattern;
      TextView tvParticlePattern = ViewBindings.findChildViewById(rootView, id);
      if (tvParticlePattern == null) {
        break missingId;
      }

      // A root other than ConstraintLayout fails here with ClassCastException once both children
      // are found.
      return new ShaderCtlParticlePatternBinding((ConstraintLayout) rootView, imgParticlePattern,
          tvParticlePattern);
    }
    // Example: if only tv_particle_pattern is absent, the first lookup passes and the message
    // carries the tv_particle_pattern resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
