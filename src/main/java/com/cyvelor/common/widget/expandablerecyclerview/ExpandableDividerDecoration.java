/*
 * Reserves space for and draws list dividers when the adapter is an ExpandableRecyclerViewAdapter,
 * picking a drawable by item kind: the first item, group headers, the first child of a group,
 * other children, and an optional trailing divider after the final item. getItemOffsets reserves
 * each drawable's intrinsic height (vertical) or width (horizontal) on the item's leading edge,
 * and setOffsets adds the trailing space for the last item. onDraw then paints into that space
 * through drawVertical or drawHorizontal. Any other adapter falls back to the base
 * DividerItemDecoration, and a drawable left null reserves no space and draws nothing.
 */
package com.cyvelor.common.widget.expandablerecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Similar to the default {@link DividerItemDecoration} but it takes into account whether
 * current view is a group header view or a child view, and draw a different divider accordingly.
 */
public class ExpandableDividerDecoration extends DividerItemDecoration {

    /**
     * Scratch rectangle shared by every pass; each getDecoratedBounds call overwrites it, so it
     * must be read right after that call.
     */
    private final Rect bounds = new Rect();
    /**
     * Compared against LinearLayout.VERTICAL to choose the offset edge and the draw routine; any
     * other value is handled as horizontal.
     */
    protected final int orientation;

    /**
     * Used only for adapter position 0, even when that item is a group header.
     */
    private Drawable firstDrawable;
    /**
     * Drawn after the final adapter item, and only while that item's view is the last attached
     * child.
     */
    private Drawable lastDrawable;
    /**
     * Used for a child whose index within its group is 0, so it separates a header from its first
     * child.
     */
    private Drawable firstChildDrawable;
    private Drawable childDrawable;
    /**
     * Used for every group header except the one at position 0.
     */
    private Drawable groupDrawable;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param orientation Layout orientation.
     */
    public ExpandableDividerDecoration(final Context context, final int orientation) {

        // The base constructor validates the orientation and loads its own default divider, which
        // is used only for non-expandable adapters.
        super(context, orientation);
        this.orientation = orientation;
    }

    /**
     * Draws vertical strips just left of each attached child, spanning the padded height, then one
     * strip right of the last item. Example with no margins: a child at left 100 and width 200
     * gives bounds.right 300 and right = 300 - 200 = 100, so a 4 px drawable fills 96..100, the 4
     * px left offset reserved by getItemOffsets. Adding translationX makes the strip follow an
     * animated item.
     */
    private void drawHorizontal(final Canvas c, final RecyclerView parent,
                                final ExpandableRecyclerViewAdapter adapter) {

        // Saving the canvas lets restore undo the clipRect below, so the clip does not carry into
        // later drawing on the same canvas.
        c.save();

        final int top;
        final int bottom;

        // With clip-to-padding on, strips span only the content area and are clipped to it;
        // otherwise they span the full height.
        if (parent.getClipToPadding()) {

            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            c.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                    bottom);

        } else {

            top = 0;
            bottom = parent.getHeight();
        }

        // Only attached children are visited, so items scrolled out of view get no divider.
        int childCount = parent.getChildCount();
        int itemPosition;
        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);
            getDecoratedBounds(child, bounds);

            final int right = bounds.right
                    - child.getWidth() + Math.round(child.getTranslationX());

            // The adapter position is what the adapter's header and first-child queries take.
            itemPosition = ((RecyclerView.LayoutParams)
                    child.getLayoutParams()).getViewAdapterPosition();

            final Drawable drawable = getDrawableForPosition(itemPosition, adapter);

            // No drawable for this kind means no strip, matching the zero offset reserved for it.
            if (drawable != null) {

                drawable.setBounds(right - drawable.getIntrinsicWidth(),
                        top, right, bottom);

                drawable.draw(c);
            }
        }

        // The trailing divider appears only when the last attached child is the adapter's final
        // item, so only when the end of the list is on screen.
        if (childCount > 0 && lastDrawable != null) {

            final View child = parent.getChildAt(childCount - 1);

            itemPosition = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition();
            if (itemPosition == adapter.getItemCount() - 1) {
                getDecoratedBounds(child, bounds);

                // Starts at the right edge of the margin box, inside the extra right offset
                // setOffsets reserved for the last item.
                final int left = bounds.right + Math.round(child.getTranslationX());
                final int right = left + lastDrawable.getIntrinsicWidth();
                lastDrawable.setBounds(left, top, right, bottom);
                lastDrawable.draw(c);
            }
        }

        c.restore();
    }

    /**
     * Mirror of drawHorizontal: a strip above each child spanning the padded width, then one below
     * the last item. Example with no margins: a child at top 500 and height 120 gives
     * bounds.bottom 620 and bottom = 620 - 120 = 500, so a 2 px drawable fills 498..500, the top
     * offset reserved for it.
     */
    private void drawVertical(final Canvas c, final RecyclerView parent, final ExpandableRecyclerViewAdapter adapter) {
        c.save();

        final int left;
        final int right;

        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            getDecoratedBounds(child, bounds);

            final int bottom = bounds.bottom
                    - child.getHeight() + Math.round(child.getTranslationY());

            final int itemPosition = ((RecyclerView.LayoutParams) child.getLayoutParams()).
                    getViewAdapterPosition();

            Drawable drawable = getDrawableForPosition(itemPosition, adapter);
            if (drawable != null) {
                drawable.setBounds(left, bottom - drawable.getIntrinsicHeight(),
                        right, bottom);

                drawable.draw(c);
            }
        }

        // Same end-of-list test as the horizontal pass.
        if (childCount > 0 && lastDrawable != null) {

            final View child = parent.getChildAt(childCount - 1);

            final int itemPosition = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition();
            if (itemPosition == adapter.getItemCount() - 1) {
                getDecoratedBounds(child, bounds);

                // Starts at the bottom of the margin box, inside the extra bottom offset reserved
                // for the last item.
                final int top = bounds.bottom + Math.round(child.getTranslationY());
                final int bottom = top + lastDrawable.getIntrinsicHeight();

                lastDrawable.setBounds(left, top, right, bottom);

                lastDrawable.draw(c);
            }
        }

        c.restore();
    }

    /**
     * Builds the child's margin box from its layout edges and margins; the decoration insets are
     * not added, so strips are placed against the child's own edges.
     */
    private void getDecoratedBounds(final View child, final Rect bounds) {

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        bounds.set(child.getLeft() - lp.leftMargin,
                child.getTop() - lp.topMargin,
                child.getRight() + lp.rightMargin,
                child.getBottom() + lp.bottomMargin);
    }

    /**
     * Position 0 is tested first, so the first item always gets firstDrawable; headers are tested
     * before first children. getItemOffsets follows the same order, and the two must stay in step
     * or the drawn strip would not match the reserved space.
     */
    private Drawable getDrawableForPosition(final int position, final ExpandableRecyclerViewAdapter adapter) {

        if (position == 0) {

            return firstDrawable;
        }

        if (adapter.isGroupHeader(position)) {

            return groupDrawable;
        } else if (adapter.isFirstChild(position)) {

            return firstChildDrawable;
        }

        return childDrawable;
    }

    /**
     * Writes the final offsets, adding trailing space only for the last item. Example: a vertical
     * list of 10 items, a 2 px childDrawable and a 6 px lastDrawable give item 9 the offsets (0,
     * 2, 0, 6).
     */
    private void setOffsets(final Rect outRect,
                            final int itemPosition,
                            final int lastPosition,
                            int left,
                            int top,
                            int right,
                            int bottom) {

        // This matches only the final item. The trailing offset replaces the 0 otherwise passed.
        if (itemPosition == lastPosition && lastDrawable != null) {

            // We add last item margin

            if (orientation == LinearLayout.VERTICAL) {

                bottom = lastDrawable.getIntrinsicHeight();
            } else {

                right = lastDrawable.getIntrinsicWidth();
            }
        }

        outRect.set(left, top, right, bottom);
    }

    /**
     * Reserves the divider size on the leading edge only: top in a vertical list, left in a
     * horizontal one. Example: a header at position 3 with a 1 px groupDrawable in a vertical list
     * gets (0, 1, 0, 0), plus a bottom offset if it is the last item.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {

        // Other adapters get the single divider of the base class.
        if (!isExpandableAdapter(parent)) {

            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        final ExpandableRecyclerViewAdapter adapter = (ExpandableRecyclerViewAdapter) parent.getAdapter();

        int left = 0;
        int top = 0;
        final int right = 0;
        int bottom = 0;

        final int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).
                getViewAdapterPosition();
        final int lastPosition = adapter.getItemCount() - 1;

        // Branch order matches getDrawableForPosition: first item, then header, then first child,
        // then any other child.
        if (itemPosition == 0) {

            if (firstDrawable != null) {

                if (orientation == LinearLayout.VERTICAL) {
                    top = firstDrawable.getIntrinsicHeight();
                } else {
                    // Horizontal

                    top = 0;
                    left = firstDrawable.getIntrinsicWidth();
                }
            }

            setOffsets(outRect, itemPosition, lastPosition, left, top, right, bottom);
            return;
        }

        if (adapter.isGroupHeader(itemPosition)) {

            if (groupDrawable != null) {

                if (orientation == LinearLayout.VERTICAL) {
                    top = groupDrawable.getIntrinsicHeight();
                } else {
                    // Horizontal

                    top = 0;
                    left = groupDrawable.getIntrinsicWidth();
                }
            }

            setOffsets(outRect, itemPosition, lastPosition, left, top, right, bottom);
            return;
        }

        if (adapter.isFirstChild(itemPosition)) {

            if (firstChildDrawable != null) {

                if (orientation == LinearLayout.VERTICAL) {
                    top = firstChildDrawable.getIntrinsicHeight();
                } else {
                    // Horizontal

                    top = 0;
                    left = firstChildDrawable.getIntrinsicWidth();
                }
            }

            setOffsets(outRect, itemPosition, lastPosition, left, top, right, bottom);
            return;
        }

        if (childDrawable != null) {

            if (orientation == LinearLayout.VERTICAL) {
                top = childDrawable.getIntrinsicHeight();
            } else {
                // Horizontal

                top = 0;
                left = childDrawable.getIntrinsicWidth();
            }
        }

        setOffsets(outRect, itemPosition, lastPosition, left, top, right, bottom);
    }

    @Override
    public void onDraw(@NonNull final Canvas c, @NonNull final RecyclerView parent,
                       @NonNull final RecyclerView.State state) {

        if (!isExpandableAdapter(parent)) {

            super.onDraw(c, parent, state);
            return;
        }

        // Nothing is drawn until a layout manager is attached.
        if (parent.getLayoutManager() == null) {

            return;
        }

        final ExpandableRecyclerViewAdapter adapter = (ExpandableRecyclerViewAdapter) parent.getAdapter();

        // Any orientation other than VERTICAL is drawn horizontally.
        if (orientation == LinearLayout.VERTICAL) {

            drawVertical(c, parent, adapter);

        } else {

            // Horizontal

            drawHorizontal(c, parent, adapter);
        }
    }

    /**
     * Returns false for a null parent or for an adapter that is absent or of another type, which
     * sends the callers to the base behaviour.
     */
    private boolean isExpandableAdapter(RecyclerView parent) {

        if (parent == null) {

            return false;
        }

        final RecyclerView.Adapter adapter = parent.getAdapter();

        return adapter instanceof ExpandableRecyclerViewAdapter;
    }

    /**
     * Returns this so the setters can be chained; null removes the trailing divider and its
     * reserved space.
     */
    public ExpandableDividerDecoration setLastDrawable(Drawable drawable) {

        lastDrawable = drawable;
        return this;
    }

    /**
     * Chainable like the other setters; null leaves the first item without a divider or offset.
     */
    public ExpandableDividerDecoration setFirstDrawable(Drawable drawable) {

        this.firstDrawable = drawable;
        return this;
    }

    public ExpandableDividerDecoration setChildDrawable(Drawable drawable) {

        childDrawable = drawable;
        return this;
    }

    public ExpandableDividerDecoration setGroupDrawable(Drawable drawable) {

        this.groupDrawable = drawable;
        return this;
    }

    public ExpandableDividerDecoration setFirstChildDrawable(Drawable drawable) {

        this.firstChildDrawable = drawable;
        return this;
    }
}
