/*
 * Shows the drawables listed in FluidWallpaperApplication.particleDrawables as tappable icons and
 * tracks which one is picked. The constructor copies those resource ids into presetIds and takes
 * the starting selection. Each bind loads the icon through Glide and checks the row whose id
 * equals selectedId. A tap only changes selectedId and rebinds the rows, so nothing is saved here;
 * the caller reads the choice back through getSelectedId.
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
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.PreviewActivity;
import com.cyvelor.fluidwallpaper.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {

    /**
     * Holds a drawable resource id, not a list position; an initial id absent from presetIds
     * leaves every row unchecked.
     */
    private int selectedId = 0;
    List<Integer> presetIds = new ArrayList<>();
    /**
     * A soft reference lets the activity be reclaimed; once get() returns null, binds and taps do
     * nothing.
     */
    SoftReference<PreviewActivity> activityRef;

    class PresetViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView icon;
        View lockView;
        View checkbox;

        PresetViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.preset_icon);
            lockView = view.findViewById(R.id.lock_view);
            checkbox = view.findViewById(R.id.img_checkbox);
        }
    }

    public PresetAdapter(PreviewActivity context, int initialId) {
        selectedId = initialId;
        activityRef = new SoftReference<>(context);
        int ids[] = FluidWallpaperApplication.particleDrawables;
        for(int id:ids)
            presetIds.add(id);
    }

    @Override
    @NonNull
    public PresetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.particle_preset_item, parent, false);
        return new PresetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PresetViewHolder holder, int position) {
        AppCompatActivity activity = activityRef.get();
        if(activity == null) return;

        int id = presetIds.get(position);
        holder.lockView.setVisibility(View.GONE);
        // The descriptor is opened only to read the resource's byte length for the Glide
        // signature, then closed at once; a failure to close is ignored.
        AssetFileDescriptor afd = activity.getResources().openRawResourceFd(id);
        long length = afd.getLength();
        try {
            afd.close();
        } catch (IOException ignored) {
        }
        // The resource length serves as the cache signature
        Glide.with(activity)
                .load(id)
                .signature(new ObjectKey(length))
                .into(holder.icon);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time can be stale after the list changes, so the
                // live position is looked up, and a holder no longer bound is skipped.
                int pos = holder.getBindingAdapterPosition();
                if(pos == RecyclerView.NO_POSITION) return;
                PreviewActivity activity = activityRef.get();
                if(activity == null) return;

                int id = presetIds.get(pos);
                selectedId = id;
                // Rebinding every row both shows the new checkmark and clears the old one, since
                // the previous row's position is not kept.
                notifyDataSetChanged();
            }
        });

        if(selectedId == id) {
            holder.checkbox.setVisibility(View.VISIBLE);
        }else {
            holder.checkbox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return presetIds.size();
    }

    public int getSelectedId() {
        return selectedId;
    }
}
