package com.cyvelor.common.widget.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows groups and their children as one flat list: each group header is followed by its
 * visible children. Subclasses supply the data and the flat position mapping.
 */
public abstract class ExpandableRecyclerViewAdapter<G extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed with row changes so the row is rebound in place (a slider being dragged keeps its
     * view) instead of being swapped for a new view holder.
     */
    private static final Object PAYLOAD_REBIND = new Object();

    public abstract int getGroupCount();

    public abstract int getChildCount(int group);

    public abstract int getGroupItemViewType(int group);

    public abstract int getChildItemViewType(int group, int child);

    public abstract G onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract C onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(G holder, int group);

    public abstract void onBindChildViewHolder(C holder, int group, int child);

    protected abstract int getGroupIndex(int flatPosition);

    protected abstract int getChildIndex(int flatPosition);

    protected abstract int getFlatGroupPosition(int groupIndex);

    /** -1 when the group has no such visible child. */
    protected abstract int getFlatChildPosition(int groupIndex, int childIndex);

    public abstract boolean isGroupHeader(int flatPosition);

    public abstract boolean isFirstChild(int flatPosition);

    /**
     * Children shown under a group; all of them unless a subclass hides some.
     */
    int getVisibleChildCount(int group) {
        return getChildCount(group);
    }

    /**
     * Notifies that children start .. start + count - 1 of a group appeared. The group's header
     * position is read from the mapping as it was before they appeared.
     */
    public void addChildren(int group, int start, int count) {
        if (count > 0) {
            notifyItemRangeInserted(getFlatGroupPosition(group) + 1 + start, count);
        }
    }

    /**
     * Notifies that children start .. start + count - 1 of a group are gone; call it before the
     * mapping is rebuilt.
     */
    public void removeChildren(int group, int start, int count) {
        if (count > 0) {
            notifyItemRangeRemoved(getFlatGroupPosition(group) + 1 + start, count);
        }
    }

    public void notifyGroupChanged(int group) {
        notifyItemChanged(getFlatGroupPosition(group), PAYLOAD_REBIND);
    }

    public void notifyChildChanged(int group, int child) {
        int position = getFlatChildPosition(group, child);
        if (position >= 0) {
            notifyItemChanged(position, PAYLOAD_REBIND);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            count += 1 + getVisibleChildCount(group);
        }
        return count;
    }

    /**
     * Group and child view types may be equal, so the type returned here carries which of the
     * two it is in its lowest bit.
     */
    @Override
    public int getItemViewType(int position) {
        int group = getGroupIndex(position);
        if (isGroupHeader(position)) {
            return getGroupItemViewType(group) << 1;
        }
        return (getChildItemViewType(group, getChildIndex(position)) << 1) | 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if ((viewType & 1) != 0) {
            return onCreateChildViewHolder(parent, viewType >> 1);
        }
        return onCreateGroupViewHolder(parent, viewType >> 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int group = getGroupIndex(position);
        if (isGroupHeader(position)) {
            onBindGroupViewHolder((G) holder, group);
        } else {
            onBindChildViewHolder((C) holder, group, getChildIndex(position));
        }
    }
}
