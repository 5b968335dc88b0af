package com.cyvelor.common.widget.expandablerecyclerview;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for expandable group views.
 */
public abstract class ExpandableGroupAdapter<G extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder>
        extends ExpandableRecyclerViewAdapter<G, C> {

    /** Group flat index and children flat indexes. */
    List<Pair<Integer, List<Integer>>> groups = new ArrayList<>();

    /** For any child flat index, knows the parent index and child index. */
    Map<Integer, Pair<Integer, Integer>> childPositions = new HashMap<>();

    /** For any group flat index, knows the group index. */
    Map<Integer, Integer> groupPositions = new HashMap<>();

    /** Index of collapsed groups. */
    protected BitSet collapsedGroups = new BitSet();

    /**
     * Collapses all the groups.
     */
    public void collapseAll() {

        // Marks groups 0 to groupCount - 1 as collapsed, then rebuilds the mappings and redraws
        // everything.
        int groupCount = getGroupCount();
        collapsedGroups.set(0, groupCount, true);
        refresh();
    }

    /**
     * Collapses a group.
     *
     * @param groupIndex The group index.
     */
    public void collapseGroup(int groupIndex) {

        // Out-of-range indexes are ignored silently.
        if (groupIndex < 0 || groupIndex >= getGroupCount()) {

            return;
        }

        if (isGroupExpanded(groupIndex)) {

            // Read the count before the group is marked collapsed, because getVisibleChildCount returns 0
            // for a collapsed group.
            int length = getVisibleChildCount(groupIndex);

            removeChildren(groupIndex, 0, length);

            collapsedGroups.set(groupIndex);

            // Flat positions of all later groups shift, so the mappings are rebuilt after every
            // collapse.
            rebuildMappings();
        }
    }

    /**
     * Expands all the groups.
     */
    public void expandAll() {

        collapsedGroups.clear();
        refresh();
    }

    /**
     * Expands a group.
     *
     * @param groupIndex The group index.
     */
    public void expandGroup(int groupIndex) {

        if (groupIndex < 0 || groupIndex >= getGroupCount()) {

            return;
        }

        if (!isGroupExpanded(groupIndex)) {

            // Clear the bit first so getVisibleChildCount returns the real count instead of 0.
            collapsedGroups.clear(groupIndex);

            int length = getVisibleChildCount(groupIndex);

            addChildren(groupIndex, 0, length);

            rebuildMappings();
        }
    }

    /**
     * Returns whether a group is expanded or not.
     *
     * @param groupIndex The group index.
     */
    public boolean isGroupExpanded(int groupIndex) {

        if (groupIndex < 0 || groupIndex >= getGroupCount()) {

            return false;
        }

        return !collapsedGroups.get(groupIndex);
    }

    /**
     * Refreshes the group/child mappings and notifies an update.
     */
    public void refresh() {

        rebuildMappings();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the group/children mappings.
     */
    protected void rebuildMappings() {
        // Lays groups and their visible children out in flat order. With group 0 expanded with 2
        // children, group 1 collapsed and group 2 expanded with 1 child, the headers sit at 0, 3
        // and 4, and the children at 1, 2 and 5.
        groupPositions.clear();
        childPositions.clear();
        groups.clear();

        int groupCount = getGroupCount();
        int flatCounter = 0;

        // For each group...
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            groupPositions.put(flatCounter, groupIndex);

            Pair<Integer, List<Integer>> pair
                    = new Pair<>(flatCounter, new ArrayList<>());

            groups.add(pair);

            // For each group, we add its children to the list.

            int childCount = getVisibleChildCount(groupIndex);

            for (int childIndex = 0; childIndex < childCount; childIndex++) {

                pair.second.add(flatCounter + 1 + childIndex);

                childPositions.put(flatCounter + 1 + childIndex,
                        new Pair<>(groupIndex, childIndex));
            }

            // Each group takes one header slot plus one slot per visible child.
            flatCounter++;
            flatCounter += childCount;
        }
    }

    @Override
    protected int getGroupIndex(int flatPosition) {

        if (isGroupHeader(flatPosition)) {

            // A position with no header entry maps to group 0.
            return groupPositions.get(flatPosition) != null
                    ? groupPositions.get(flatPosition) : 0;

        } else {

            return childPositions.get(flatPosition) != null
                    ? childPositions.get(flatPosition).first : 0;
        }
    }

    @Override
    int getVisibleChildCount(int group) {

        // Collapsed groups report no children, so rebuildMappings gives them no child slots.
        if (isGroupExpanded(group)) {

            return getChildCount(group);

        } else {

            return 0;
        }
    }

    @Override
    public boolean isFirstChild(int position) {

        // If we know it as a children and the relative children position is 0,
        // this must be the first children of the group.

        return childPositions.containsKey(position)
                && childPositions.get(position).second == 0;
    }

    @Override
    protected int getFlatChildPosition(int groupIndex, int childIndex) {
        try {
            // An unknown group or child index yields -1 instead of throwing.
            return groups.get(groupIndex).second.get(childIndex);
        }catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected int getFlatGroupPosition(int groupIndex) {
        // Valid only for a group index below getGroupCount after the last rebuild.
        return groups.get(groupIndex).first;
    }

    @Override
    protected int getChildIndex(int flatPosition) {
        // Valid only for a flat position that is a child; other positions have no entry.
        return childPositions.get(flatPosition).second;
    }

    @Override
    public boolean isGroupHeader(int position) {

        // If this position is already known to be a group header, then just give it back.

        if (groupPositions.containsKey(position)) {

            // Only positions recorded by the last rebuildMappings count as headers.
            return true;
        }

        return false;
    }
}
