/*
 * Gives typed access to the views of the activity_preview layout: containers for banner, preset,
 * rate and settings content, two RecyclerViews, the action buttons, six image controls and the
 * GLWallpaperPreview render view. inflate builds the tree and passes it to bind. bind is the only
 * way to construct an instance. It resolves fifteen child ids one after another and stops at the
 * first absent one. Because each lookup overwrites id before checking, the exception message
 * always names the earliest missing view in lookup order. Any later ones go unreported until the
 * first is restored.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.wallpaper.GLWallpaperPreview;

/**
 * Each public field points into the tree under rootView, so the binding should not outlive the
 * view hierarchy it was bound to.
 */
public final class PreviewBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout bannerContainer;

    @NonNull
    public final TextView btnRemoveAds;

    @NonNull
    public final TextView btnSetAsWallpaper;

    @NonNull
    public final AppCompatImageView imgClose;

    @NonNull
    public final AppCompatImageView imgFullscreen;

    @NonNull
    public final AppCompatImageView imgOptions;

    @NonNull
    public final AppCompatImageView imgParticle;

    @NonNull
    public final AppCompatImageView imgWallpaperAdjustment;

    @NonNull
    public final AppCompatImageView imgWallpaperList;

    @NonNull
    public final FrameLayout presetContainer;

    @NonNull
    public final RecyclerView presetList;

    /**
     * The custom wallpaper preview view, found by id like any other child, so a layout that
     * declares it under a different class would fail the assignment.
     */
    @NonNull
    public final GLWallpaperPreview previewView;

    @NonNull
    public final FrameLayout rateContainer;

    /**
     * Same object as rootView and getRoot(); kept as a separate field because the root element
     * carries an id of its own.
     */
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final FrameLayout settingContainer;

    @NonNull
    public final RecyclerView settingsList;

    /**
     * Private and only called from bind after every lookup succeeded. The seventeen arguments are
     * rootView plus fifteen looked-up children plus the cast root.
     */
    private PreviewBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout bannerContainer,
            @NonNull TextView btnRemoveAds, @NonNull TextView btnSetAsWallpaper,
            @NonNull AppCompatImageView imgClose, @NonNull AppCompatImageView imgFullscreen,
            @NonNull AppCompatImageView imgOptions, @NonNull AppCompatImageView imgParticle,
            @NonNull AppCompatImageView imgWallpaperAdjustment,
            @NonNull AppCompatImageView imgWallpaperList, @NonNull FrameLayout presetContainer,
            @NonNull RecyclerView presetList, @NonNull GLWallpaperPreview previewView,
            @NonNull FrameLayout rateContainer, @NonNull ConstraintLayout root,
            @NonNull FrameLayout settingContainer, @NonNull RecyclerView settingsList) {
        this.rootView = rootView;
        this.bannerContainer = bannerContainer;
        this.btnRemoveAds = btnRemoveAds;
        this.btnSetAsWallpaper = btnSetAsWallpaper;
        this.imgClose = imgClose;
        this.imgFullscreen = imgFullscreen;
        this.imgOptions = imgOptions;
        this.imgParticle = imgParticle;
        this.imgWallpaperAdjustment = imgWallpaperAdjustment;
        this.imgWallpaperList = imgWallpaperList;
        this.presetContainer = presetContainer;
        this.presetList = presetList;
        this.previewView = previewView;
        this.rateContainer = rateContainer;
        this.root = root;
        this.settingContainer = settingContainer;
        this.settingsList = settingsList;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attachment is always done after inflation with addView. The layout's root params are
     * therefore resolved against parent even when attachToParent is false.
     */
    @NonNull
    public static PreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PreviewBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, so a missing view can be reported by name
        int id;
        // Exiting the labeled block with break skips the return and falls through to the throw.
        // Reaching the end of the block normally is impossible because it ends in return.
        missingId: {
            // Lookup order follows the field order. Example: if both img_options and preset_list
            // are absent, the message names img_options because it is checked sixth and
            // preset_list eleventh.
            id = R.id.bannerContainer;
            FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }

            id = R.id.btn_remove_ads;
            TextView btnRemoveAds = ViewBindings.findChildViewById(rootView, id);
            if (btnRemoveAds == null) {
                break missingId;
            }

            id = R.id.btn_set_as_wallpaper;
            TextView btnSetAsWallpaper = ViewBindings.findChildViewById(rootView, id);
            if (btnSetAsWallpaper == null) {
                break missingId;
            }

            id = R.id.img_close;
            AppCompatImageView imgClose = ViewBindings.findChildViewById(rootView, id);
            if (imgClose == null) {
                break missingId;
            }

            id = R.id.img_fullscreen;
            AppCompatImageView imgFullscreen = ViewBindings.findChildViewById(rootView, id);
            if (imgFullscreen == null) {
                break missingId;
            }

            id = R.id.img_options;
            AppCompatImageView imgOptions = ViewBindings.findChildViewById(rootView, id);
            if (imgOptions == null) {
                break missingId;
            }

            id = R.id.img_particle;
            AppCompatImageView imgParticle = ViewBindings.findChildViewById(rootView, id);
            if (imgParticle == null) {
                break missingId;
            }

            id = R.id.img_wallpaper_adjustment;
            AppCompatImageView imgWallpaperAdjustment = ViewBindings.findChildViewById(rootView, id);
            if (imgWallpaperAdjustment == null) {
                break missingId;
            }

            id = R.id.img_wallpaper_list;
            AppCompatImageView imgWallpaperList = ViewBindings.findChildViewById(rootView, id);
            if (imgWallpaperList == null) {
                break missingId;
            }

            id = R.id.preset_container;
            FrameLayout presetContainer = ViewBindings.findChildViewById(rootView, id);
            if (presetContainer == null) {
                break missingId;
            }

            id = R.id.preset_list;
            RecyclerView presetList = ViewBindings.findChildViewById(rootView, id);
            if (presetList == null) {
                break missingId;
            }

            id = R.id.preview_view;
            GLWallpaperPreview previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.rate_container;
            FrameLayout rateContainer = ViewBindings.findChildViewById(rootView, id);
            if (rateContainer == null) {
                break missingId;
            }

            // The cast sits between lookups, so a wrong root type only surfaces as
            // ClassCastException once the first thirteen children have been found.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = R.id.setting_container;
            FrameLayout settingContainer = ViewBindings.findChildViewById(rootView, id);
            if (settingContainer == null) {
                break missingId;
            }

            id = R.id.settings_list;
            RecyclerView settingsList = ViewBindings.findChildViewById(rootView, id);
            if (settingsList == null) {
                break missingId;
            }

            return new PreviewBinding((ConstraintLayout) rootView, bannerContainer, btnRemoveAds,
                    btnSetAsWallpaper, imgClose, imgFullscreen, imgOptions, imgParticle,
                    imgWallpaperAdjustment, imgWallpaperList, presetContainer, presetList,
                    previewView, rateContainer, root, settingContainer, settingsList);
        }
        // Only reached via break, so id here is exactly the id whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
