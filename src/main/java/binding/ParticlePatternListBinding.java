/*
 * Holds typed references to the views of the particle_pattern_list_dlg layout, whose root must be
 * a ConstraintLayout containing a RecyclerView. Both inflate overloads build the view tree and
 * then call bind. Code holding an already inflated tree can call bind directly. bind is the single
 * place where the required child is checked. If the child is absent, it throws a
 * NullPointerException naming the resource, so a broken layout fails at binding time and not at
 * first use.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvelor.fluidwallpaper.R;

public final class ParticlePatternListBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView particlePatternList;

    @NonNull
    public final ConstraintLayout root;

    /**
     * Private, so instances only come from bind, which guarantees every field is non-null.
     */
    private ParticlePatternListBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView particlePatternList, @NonNull ConstraintLayout root) {
        this.rootView = rootView;
        this.particlePatternList = particlePatternList;
        this.root = root;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ParticlePatternListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ParticlePatternListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false here, so a non-null parent only supplies layout params.
        // Attaching is done by hand below. Passing true with a null parent ends in a
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.particle_pattern_list_dlg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ParticlePatternListBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, so a missing view can be reported by name
        int id;
        missingId: {
            id = R.id.particle_pattern_list;
            RecyclerView particlePatternList = ViewBindings.findChildViewById(rootView, id);
            if (particlePatternList == null) {
                break missingId;
            }

            // root is the same object as rootView, so root and getRoot() return one view. A root
            // that is not a ConstraintLayout fails here with ClassCastException, not the
            // missing-view error.
            ConstraintLayout root = (ConstraintLayout) rootView;

            return new ParticlePatternListBinding((ConstraintLayout) rootView, particlePatternList,
                    root);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
