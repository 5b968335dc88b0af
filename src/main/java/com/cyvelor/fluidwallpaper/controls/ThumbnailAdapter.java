/*
 * Lists a fixed set of wallpaper thumbnails and lets a tap switch the active wallpaper preset.
 * Each ThumbnailItem pairs a preset id with the drawable shown for it, and rows appear in the
 * order items are added, not in id order. The chosen preset lives in AppPrefs rather than in the
 * adapter. A tap writes the new id there and then asks PreviewActivity to apply it. Each bind
 * reads AppPrefs again to decide whether its row shows the checkmark.
 */
package com.cyvelor.fluidwallpaper.controls;

import android.content.res.AssetFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.PreviewActivity;
import com.cyvelor.fluidwallpaper.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * id is the value written by AppPrefs.setWallpaperPreset and compared with getWallpaperPreset;
     * drawableRes only chooses the image for the row.
     */
    public static class ThumbnailItem {
        public int id;
        public int drawableRes;

        public ThumbnailItem(int id, int drawableRes) {
            this.id = id;
            this.drawableRes = drawableRes;
        }
    }

    List<ThumbnailItem> items = new ArrayList<>();
    /**
     * A soft reference lets the activity be reclaimed; once get() returns null, binds and taps do
     * nothing.
     */
    SoftReference<PreviewActivity> activityRef;

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView icon;
        View lockView;
        View checkbox;

        ThumbnailViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.preset_icon);
            lockView = view.findViewById(R.id.lock_view);
            checkbox = view.findViewById(R.id.img_checkbox);
        }
    }

    public ThumbnailAdapter(PreviewActivity context) {
        activityRef = new SoftReference<>(context);

        // Forty entries with distinct ids, so at most one row can be checked; if the stored preset
        // is an id not listed here, such as 14 or 21, no row is checked. Moving these lines
        // changes only the display order, not what any id means.
        items.add(new ThumbnailItem(1, R.drawable.fluid_thumb));
        items.add(new ThumbnailItem(2, R.drawable.fluid_thumb_3));
        items.add(new ThumbnailItem(30, R.drawable.fluid_thumb_17));
        items.add(new ThumbnailItem(20, R.drawable.fluid_thumb_14));
        items.add(new ThumbnailItem(37, R.drawable.fluid_vor_thumb_1));
        items.add(new ThumbnailItem(38, R.drawable.fluid_vor_thumb_2));
        items.add(new ThumbnailItem(39, R.drawable.fluid_vor_thumb_3));
        items.add(new ThumbnailItem(4, R.drawable.fluid_thumb_5));
        items.add(new ThumbnailItem(26, R.drawable.particle_thumb));
        items.add(new ThumbnailItem(24, R.drawable.particle_fluid_thumb));
        items.add(new ThumbnailItem(27, R.drawable.particle_fluid_thumb_2));
        items.add(new ThumbnailItem(28, R.drawable.particle_fluid_thumb_3));
        items.add(new ThumbnailItem(29, R.drawable.particle_fluid_thumb_4));
        items.add(new ThumbnailItem(31, R.drawable.particle_fluid_thumb_5));
        items.add(new ThumbnailItem(32, R.drawable.particle_fluid_thumb_6));
        items.add(new ThumbnailItem(33, R.drawable.particle_fluid_thumb_7));
        items.add(new ThumbnailItem(34, R.drawable.particle_fluid_thumb_8));
        items.add(new ThumbnailItem(35, R.drawable.particle_fluid_thumb_9));
        items.add(new ThumbnailItem(3, R.drawable.fluid_thumb_4));
        items.add(new ThumbnailItem(5, R.drawable.fluid_thumb_6));
        items.add(new ThumbnailItem(6, R.drawable.fluid_thumb_7));
        items.add(new ThumbnailItem(25, R.drawable.ripple_2_thumb));
        items.add(new ThumbnailItem(7, R.drawable.fluid_thumb_8));
        items.add(new ThumbnailItem(8, R.drawable.fluid_thumb_9));
        items.add(new ThumbnailItem(9, R.drawable.fluid_thumb_10));
        items.add(new ThumbnailItem(10, R.drawable.fluid_thumb_11));
        items.add(new ThumbnailItem(11, R.drawable.fluid_thumb_12));
        items.add(new ThumbnailItem(12, R.drawable.fluid_thumb_13));
        items.add(new ThumbnailItem(36, R.drawable.vor_thumb_1));
        items.add(new ThumbnailItem(13, R.drawable.fluid_thumb_15));
        items.add(new ThumbnailItem(23, R.drawable.fluid_thumb_smoke));
        items.add(new ThumbnailItem(22, R.drawable.fluid_thumb_rain_drop));
        items.add(new ThumbnailItem(40, R.drawable.fluid_thumb_sc));
        items.add(new ThumbnailItem(41, R.drawable.fluid_thumb_3_sc));
        items.add(new ThumbnailItem(42, R.drawable.fluid_thumb_17_sc));
        items.add(new ThumbnailItem(43, R.drawable.fluid_thumb_4_sc));
        items.add(new ThumbnailItem(44, R.drawable.particle_thumb_sc));
        items.add(new ThumbnailItem(45, R.drawable.particle_fluid_thumb_2_sc));
        items.add(new ThumbnailItem(46, R.drawable.particle_fluid_thumb_4_sc));
        items.add(new ThumbnailItem(47, R.drawable.fluid_thumb_12_sc));
    }

    @Override
    @NonNull
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_preset_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        // The activity supplies both the resources and the AppPrefs context, so without it the
        // recycled row keeps whatever it showed before.
        AppCompatActivity activity = activityRef.get();
        if(activity == null) return;

        ThumbnailItem item = items.get(position);
        holder.lockView.setVisibility(View.GONE);
        // Only the byte length is read from the descriptor, for use as the Glide signature; it is
        // closed straight away, and a close failure is ignored.
        AssetFileDescriptor afd = activity.getResources().openRawResourceFd(item.drawableRes);
        long length = afd.getLength();
        try {
            afd.close();
        } catch (IOException ignored) {
        }
        // The resource length serves as the cache signature
        Glide.with(activity)
                .load(item.drawableRes)
                .signature(new ObjectKey(length))
                .into(holder.icon);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind-time position may be out of date when the tap arrives, so the holder's
                // current position is used, and an unbound holder is ignored.
                int pos = holder.getBindingAdapterPosition();
                if(pos == RecyclerView.NO_POSITION) return;
                PreviewActivity activity = activityRef.get();
                if(activity == null) return;

                // The preset is saved before the callback, so anything applyWallpaperPreset reads from
                // AppPrefs already sees the new id.
                AppPrefs.setWallpaperPreset(activity, items.get(pos).id);
                activity.applyWallpaperPreset();
            }
        });

        // Example: with 37 stored in AppPrefs, only the row built from fluid_vor_thumb_1 is
        // checked. INVISIBLE, unlike GONE, keeps the checkbox's space in the layout.
        if(AppPrefs.getWallpaperPreset(activity) == item.id) {
            holder.checkbox.setVisibility(View.VISIBLE);
        }else {
            holder.checkbox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Forty after construction, one per entry added in the constructor.
        return items.size();
    }
}
