/*
 * Binds the row_rate_us layout to typed fields: one promo image and four text views. inflate
 * creates the tree and delegates to bind. bind checks the five ids in the order img_promo,
 * tv_action, tv_maybe_later, tv_no_thanks, tv_promo_text. It throws a NullPointerException naming
 * the first one absent.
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

public final class RateUsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView imgPromo;

    @NonNull
    public final TextView tvAction;

    @NonNull
    public final TextView tvMaybeLater;

    @NonNull
    public final TextView tvNoThanks;

    @NonNull
    public final TextView tvPromoText;

    /**
     * Private; bind is the only caller and passes only non-null views.
     */
    private RateUsBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView imgPromo,
            @NonNull TextView tvAction, @NonNull TextView tvMaybeLater,
            @NonNull TextView tvNoThanks, @NonNull TextView tvPromoText) {
        this.rootView = rootView;
        this.imgPromo = imgPromo;
        this.tvAction = tvAction;
        this.tvMaybeLater = tvMaybeLater;
        this.tvNoThanks = tvNoThanks;
        this.tvPromoText = tvPromoText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RateUsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RateUsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached even when a parent is given, so the parent only contributes layout
        // params. The root is attached manually afterward.
        View root = inflater.inflate(R.layout.row_rate_us, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RateUsBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, so a missing view can be reported by name
        int id;
        // Every lookup stores its id before testing the result. After a break, id identifies the
        // view that was not found.
        missingId: {
            id = R.id.img_promo;
            AppCompatImageView imgPromo = ViewBindings.findChildViewById(rootView, id);
            if (imgPromo == null) {
                break missingId;
            }

            id = R.id.tv_action;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tv_maybe_later;
            TextView tvMaybeLater = ViewBindings.findChildViewById(rootView, id);
            if (tvMaybeLater == null) {
                break missingId;
            }

            id = R.id.tv_no_thanks;
            TextView tvNoThanks = ViewBindings.findChildViewById(rootView, id);
            if (tvNoThanks == null) {
                break missingId;
            }

            id = R.id.tv_promo_text;
            TextView tvPromoText = ViewBindings.findChildViewById(rootView, id);
            if (tvPromoText == null) {
                break missingId;
            }

            // The root cast happens only after all five lookups pass, so a non-ConstraintLayout
            // root throws ClassCastException rather than the missing-view message.
            return new RateUsBinding((ConstraintLayout) rootView, imgPromo, tvAction, tvMaybeLater,
                    tvNoThanks, tvPromoText);
        }
        // Converts the numeric id to its resource name for the message, e.g. a missing
        // tv_no_thanks is reported by name after tv_action and tv_maybe_later were found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
