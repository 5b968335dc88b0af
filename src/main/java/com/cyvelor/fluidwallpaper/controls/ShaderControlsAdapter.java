/*
 * Feeds an expandable RecyclerView with shader control rows: checkboxes, float and int sliders, an
 * image toggle, a color toggle, a plain color swatch and a pattern picker. Each ControlItem
 * carries a type code that picks the view holder layout, the bind method and the casts used on it.
 * Children hang off a group item and are shown only when that item is expandable. User input is
 * written straight into the item objects, the row is refreshed through the group or child notify
 * calls, and then the ControlListener is told. The update and check methods let the listener push
 * results, such as a picked color or pattern, back into an item by group position.
 */
package com.cyvelor.fluidwallpaper.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvelor.common.seekbar.BubbleSeekBar;
import com.cyvelor.common.widget.expandablerecyclerview.ExpandableGroupAdapter;
import com.cyvelor.fluidwallpaper.R;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ShaderControlsAdapter extends ExpandableGroupAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>
{
    /**
     * Type codes stored in ControlItem.type and returned as RecyclerView view types. The same
     * value chooses the layout in createControlViewHolder and the branch in both bind dispatchers.
     * TYPE_NONE is what the child lookups return when a group or child cannot be found.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ITEM = 8;
    public static final int TYPE_CHECKBOX = 1;
    public static final int TYPE_FLOAT_SLIDER = 2;
    public static final int TYPE_INT_SLIDER = 3;
    public static final int TYPE_IMAGE = 4;
    public static final int TYPE_COLOR_TOGGLE = 5;
    public static final int TYPE_PATTERN = 6;
    public static final int TYPE_COLOR = 7;

    /**
     * Top-level rows, indexed by group position in every method here. The constructor replaces
     * this initial list with the listener's list, or a fresh empty one, so it is non-null from
     * then on.
     */
    List<ControlItem> items = new ArrayList<>();

    /**
     * Callbacks the adapter reports to, plus two accessors it relies on. getContext supplies the
     * inflater context for each new view holder, and getItems supplies the group list once, at
     * construction. onValueChanged uses btnIndex 0 for a color toggle row and 1 for a plain color
     * row.
     */
    public interface ControlListener
    {
        void onItemChanged(ControlItem item);
        void onImageClicked(int position);
        void onPatternSelected(int position, int pattern);
        void onValueChanged(int btnIndex, int value, int position);
        Context getContext();
        List<ControlItem> getItems();
    }
    /**
     * Soft reference, so the adapter alone does not keep the listener reachable. Once it is
     * cleared, clicks and slider moves are ignored, getChildCount reports 0 and
     * createControlViewHolder returns null.
     */
    SoftReference<ControlListener> mListenerRef;

    public ShaderControlsAdapter(ControlListener listener)
    {
        mListenerRef = new SoftReference<>(listener);
        // Takes whatever list the listener returns. A null result falls back to an empty list, so
        // the overrides below can call items.size() without a null check.
        items = listener.getItems();
        if (null == items)
            items = new ArrayList<>();
        // Kept last so that items is settled before the inherited mappings are rebuilt.
        rebuildMappings();
    }

    /**
     * Base row model. The bind and click code casts an item to a subclass according to type, and
     * each subclass constructor fixes its own type. A bare ControlItem should therefore only use a
     * type with no cast attached; such a row falls through to the plain expand and collapse branch
     * and gets the slider layout.
     */
    public static class ControlItem
    {
        String title;
        /**
         * String resource shown as the row title; every bind method sets its text from this field,
         * not from title.
         */
        int textResId;
        int type;
        /**
         * Only expandable items report their children to the adapter. getChildCount returns 0 for
         * the rest, even when children were added.
         */
        boolean expandable;
        List<ControlItem> children = new ArrayList<>();

        public ControlItem(String t, int res,  int tp, boolean expand)
        {
            title = t;
            type = tp;
            textResId = res;
            expandable = expand;
        }

        /**
         * Children are read by child position in getChildItemViewType and onBindChildViewHolder.
         * Only checkbox, float slider and int slider children get bound.
         */
        public void addChild(ControlItem item)
        {
            children.add(item);
        }
        public List<ControlItem> getChildren()
        {
            return children;
        }
        public String getTitle()
        {
            return title;
        }
        public int getType()
        {
            return type;
        }
        public boolean isExpandable()
        {
            return expandable;
        }
    }

    /**
     * The checked state drives the icon. For a group row, it also decides whether the group is
     * expanded after a tap.
     */
    public static class CheckboxItem extends ControlItem
    {
        boolean checked;

        public CheckboxItem(String t, int res, boolean c, boolean expand)
        {
            super(t, res,  TYPE_CHECKBOX, expand);
            checked = c;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Holds value within min..max. The group slider derives its section count from this range,
     * while a child slider uses only min and max.
     */
    public static class FloatSliderItem extends  ControlItem
    {
        float value;
        float min;
        float max;

        public FloatSliderItem(String t, int res, float v, float m, float M, boolean expand)
        {
            super(t, res,  TYPE_FLOAT_SLIDER, expand);
            value = v;
            min = m;
            max = M;
        }

        public float getValue()
        {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }
    }

    /**
     * Integer value within min..max. progress from the seek bar is stored as-is.
     */
    public static class IntSliderItem extends ControlItem
    {
        int value;
        int min;
        int max;

        public IntSliderItem(String t, int res, int v, int min, int max, boolean expand)
        {
            super(t, res,  TYPE_INT_SLIDER, expand);
            value = v;
            this.min = min;
            this.max = max;
        }

        public int getValue()
        {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Always expandable. checked mirrors the icon. imagePath stays null until it is set, and while
     * it is null, turning the toggle on requests an image.
     */
    public static class ImageToggleItem extends  ControlItem{
        String imagePath;
        boolean checked;
        public ImageToggleItem(String t, int res, String image, boolean c)
        {
            super(t, res, TYPE_IMAGE, true);
            imagePath = image;
            checked = c;
        }
        public String getImagePath()
        {
            return imagePath;
        }
        public boolean isChecked()
        {
            return checked;
        }
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    /**
     * Always expandable. color is shown in the panel, and checked controls both the icon and the
     * expansion when the icon is tapped.
     */
    public static class ColorToggleItem extends ControlItem
    {
        int color;
        boolean checked;

        public ColorToggleItem(String t, int res,int c, boolean check)
        {
            super(t, res, TYPE_COLOR_TOGGLE, true);
            color = c;
            checked = check;
        }

        public int getColor() {
            return color;
        }
        public boolean isChecked()
        {
            return checked;
        }
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        public void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * pattern is used as a drawable resource id for the row icon. 0 falls back to a default
     * drawable in bindPattern.
     */
    public static class PatternItem extends ControlItem
    {
        int pattern;

        public PatternItem(String t, int res, int p)
        {
            super(t, res, TYPE_PATTERN, true);
            pattern = p;
        }

        public int getPattern() {
            return pattern;
        }

        public void setPattern(int pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * Built non-expandable, so it never shows children. Tapping it sends its color with btnIndex
     * 1.
     */
    public static class ColorItem extends ControlItem
    {
        int color;

        public ColorItem(String t, int res, int c)
        {
            super(t, res, TYPE_COLOR, false);
            color = c;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * Holder for checkbox rows; the title and icon views are looked up once here and reused on
     * every bind.
     */
    public static class CheckboxViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        AppCompatImageView checkIcon;

        public CheckboxViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_shader_ctl);
            checkIcon = itemView.findViewById(R.id.img_shader_ctl);
        }
    }

    public static class SliderViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        BubbleSeekBar seekBar;

        public SliderViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_shader_ctl);
            seekBar = itemView.findViewById(R.id.bsb_shader_ctl);
        }
    }

    /**
     * Same view ids as the checkbox holder, but inflated from the background image layout.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        AppCompatImageView checkIcon;

        public ImageViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_shader_ctl);
            checkIcon = itemView.findViewById(R.id.img_shader_ctl);
        }
    }

    /**
     * Holder for the color toggle, with title, check icon and color panel taken from the shared
     * background color layout.
     */
    public static class ImageColorViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        AppCompatImageView checkIcon;
        ColorPanelView colorPanel;

        public ImageColorViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_shader_ctl);
            checkIcon = itemView.findViewById(R.id.img_shader_ctl);
            colorPanel = itemView.findViewById(R.id.cp_bg_color);
        }
    }

    /**
     * Looks up its own view ids, because the pattern row uses a layout separate from the other
     * control rows.
     */
    public static class ParticlePatternViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        AppCompatImageView patternIcon;

        public ParticlePatternViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_particle_pattern);
            patternIcon = itemView.findViewById(R.id.img_particle_pattern);
        }
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ColorPanelView colorPanel;

        public ColorViewHolder(@NonNull View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.tv_shader_ctl);
            // Shares the color toggle layout, so the check icon is hidden here; a plain color row
            // has no toggle state.
            AppCompatImageView iv = itemView.findViewById(R.id.img_shader_ctl);
            iv.setVisibility(View.GONE);
            colorPanel = itemView.findViewById(R.id.cp_bg_color);
        }
    }

    /**
     * Runs only on a tap of the check icon. It flips checked, then collapses the group when the
     * toggle turns off and expands it when it turns on, so expansion follows the new state. The
     * row is refreshed before the listener hears about the change.
     */
    private void onColorToggleClick(@NonNull ColorToggleItem item, int position, View v)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return;
        item.setChecked(!item.checked);
        if (!item.isChecked()) {
            collapseGroup(position);
        } else {
            expandGroup(position);
        }
        notifyGroupChanged(position);

        listener.onItemChanged(item);
    }

    /**
     * Same flip, expand and refresh flow as the color toggle. Afterwards, if the toggle has just
     * been turned on and no image path is set yet, onImageClicked is called with the group
     * position.
     */
    private void onImageToggleClick(@NonNull ImageToggleItem item, int position, View v) {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return;
        item.setChecked(!item.checked);
        if (!item.isChecked()) {
            collapseGroup(position);
        } else {
            expandGroup(position);
        }
        notifyGroupChanged(position);

        listener.onItemChanged(item);

        // No image chosen yet: ask for one
        if (item.checked) {
            if (item.getImagePath() == null) {
                listener.onImageClicked(position);
            }
        }
    }

    /**
     * items is the group's child list and position is the child index. Only checkbox children
     * react; a tap on any other child type changes nothing. The refresh addresses the child by
     * group and child position.
     */
    private void onChildCheckboxClick(List<ControlItem> items, int groupPosition, int position, View v)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return;
        if (items.get(position).getType() == TYPE_CHECKBOX) {
            CheckboxItem item = (CheckboxItem)items.get(position);
            item.setChecked(!item.isChecked());
            notifyChildChanged(groupPosition, position);
            listener.onItemChanged(item);
        }
    }

    /**
     * Routes a tap on a whole group row according to the item's type.
     */
    private void onItemClick(int position, View v)
    {
        // Read before the listener check, so position must be a valid group index even when the
        // listener is gone.
        int type = items.get(position).getType();
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return;
        // A checkbox group expands when it becomes checked and collapses when it becomes
        // unchecked. For example, tapping an unchecked row sets checked, expands the group,
        // refreshes the row and then reports the item.
        if (type == TYPE_CHECKBOX) {
            CheckboxItem item = (CheckboxItem)items.get(position);
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                expandGroup(position);
                notifyGroupChanged(position);
            } else {
                collapseGroup(position);
                notifyGroupChanged(position);
            }
            listener.onItemChanged(item);
        } else if (type == TYPE_IMAGE) {
            // A tap on the row asks for an image whatever the toggle state; flipping the toggle is
            // left to the icon.
            listener.onImageClicked(position);
        } else if (type == TYPE_COLOR_TOGGLE) {
            ColorToggleItem item = (ColorToggleItem) items.get(position);
            if (!item.isChecked()) {
                expandGroup(position);
                notifyGroupChanged(position);
            }
            listener.onValueChanged(0, item.getColor(), position);
        } else if (type == TYPE_COLOR) {
            ColorItem item = (ColorItem) items.get(position);
            listener.onValueChanged(1, item.getColor(), position);
        } else if (type == TYPE_PATTERN) {
            PatternItem item = (PatternItem)items.get(position);
            listener.onPatternSelected(position, item.getPattern());
        } else {
            // Reached only for group types with no dedicated bind method, since only those get
            // this plain click listener. The tap toggles expansion.
            if (isGroupExpanded(position)) {
                collapseGroup(position);
                notifyGroupChanged(position);
            } else {
                expandGroup(position);
                notifyGroupChanged(position);
            }
        }
    }

    /**
     * Each bind call installs a fresh lambda carrying the current position, replacing the previous
     * one on the reused view.
     */
    void setItemClickListener(RecyclerView.ViewHolder holder, int position)
    {
        View.OnClickListener clickListener = (v) -> {
            onItemClick(position, v);
        };
        holder.itemView.setOnClickListener(clickListener);
    }

    /**
     * The click goes to the child's own list by index; the group position locates the row to refresh.
     */
    void setChildClickListener(List<ControlItem> items, RecyclerView.ViewHolder holder, int position, int childPosition)
    {
        View.OnClickListener clickListener = (v) -> {
            onChildCheckboxClick(items, position, childPosition, v);
        };
        holder.itemView.setOnClickListener(clickListener);
    }

    /**
     * Ignores out-of-range positions and non-pattern items, then refreshes the row so it shows the
     * new drawable.
     */
    public void updatePattern(int position, int pattern)
    {
        if (position >= 0 && position < items.size()) {
            ControlItem item = items.get(position);
            if (item.getType() != TYPE_PATTERN) {
                return;
            }
            ((PatternItem)item).setPattern(pattern);
            notifyGroupChanged(position);
        }
    }

    /**
     * Also sets checked, so a color supplied after a row tap turns the toggle on. The row is
     * refreshed, but the expansion state is not changed here.
     */
    public void updateColorToggle(int position, int color)
    {
        if (position >= 0 && position < items.size()) {
            ControlItem item = items.get(position);
            if (item.getType() != TYPE_COLOR_TOGGLE) {
                return;
            }
            ColorToggleItem i = (ColorToggleItem)item;
            i.setChecked(true);
            i.setColor(color);
            notifyGroupChanged(position);
        }
    }

    /**
     * Only sets checked and leaves imagePath as it is. Out-of-range positions and other item types
     * are ignored.
     */
    public void checkImageToggle(int position)
    {
        if (position >= 0 && position < items.size()) {
            ControlItem item = items.get(position);
            if (item.getType() != ShaderControlsAdapter.TYPE_IMAGE)
                return;
            ((ShaderControlsAdapter.ImageToggleItem)item).setChecked(true);
            notifyGroupChanged(position);
        }
    }

    /**
     * Ignores out-of-range positions and items that are not plain color rows, then refreshes the
     * swatch.
     */
    public void updateColorItem(int position, int color)
    {
        if (position >= 0 && position < items.size()) {
            ControlItem item = items.get(position);
            if (item.getType() != TYPE_COLOR) {
                return;
            }
            ((ColorItem)item).setColor(color);
            notifyGroupChanged(position);
        }
    }

    @Override
    public int getGroupCount()
    {
        return items.size();
    }

    @Override
    public int getGroupItemViewType(int i)
    {
        return items.get(i).getType();
    }

    @Override
    public int getChildCount(int groupPosition)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return 0;
        if (groupPosition >= 0 && groupPosition < items.size() && items.get(groupPosition).expandable) {
            return items.get(groupPosition).getChildren().size();
        } else {
            return 0;
        }
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return TYPE_NONE;
        // groupPosition is not range-checked here, unlike in getChildCount, so callers must pass a
        // valid group.
        List<ControlItem> child = items.get(groupPosition).getChildren();
        if (child == null) {
            return TYPE_NONE;
        }
        if (childPosition >= 0 && childPosition < child.size()) {
             return child.get(childPosition).getType();
        } else {
            return TYPE_NONE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        return createControlViewHolder(parent, viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        return createControlViewHolder(parent, viewType);
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        int type = items.get(position).getType();
        if (type == TYPE_CHECKBOX) {
            bindCheckbox(viewHolder, position);
        } else if (type == TYPE_FLOAT_SLIDER) {
            bindFloatSlider(viewHolder, position);
        } else if (type == TYPE_INT_SLIDER) {
            bindIntSlider(viewHolder, position);
        } else if (type == TYPE_IMAGE) {
            bindImageToggle(viewHolder, position);
        } else if (type == TYPE_COLOR_TOGGLE) {
            bindColorToggle(viewHolder, position);
        } else if (type == TYPE_PATTERN) {
            bindPattern(viewHolder, position);
        } else if (type == TYPE_COLOR) {
            bindColorItem(viewHolder, position);
        } else {
            setItemClickListener(viewHolder, position);
        }
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int groupPosition, int childPosition)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return;
        if (groupPosition < 0 || groupPosition >= items.size())
            return;
        List<ControlItem> child = items.get(groupPosition).getChildren();
        if (child == null)
            return;
        if (childPosition >= 0 && childPosition < child.size()) {
            int type = child.get(childPosition).getType();
            if (type == TYPE_CHECKBOX) {
                bindChildCheckbox(child, viewHolder, groupPosition, childPosition);
            } else if (type == TYPE_FLOAT_SLIDER) {
                bindChildFloatSlider(child, viewHolder, groupPosition, childPosition);
            } else if (type == TYPE_INT_SLIDER) {
                bindChildIntSlider(child, viewHolder, groupPosition, childPosition);
            }
        }
    }

    /**
     * Float and int sliders share the slider layout, which is also the fallback for any unlisted
     * type. Returns null if the listener has been cleared, because the inflater needs its context.
     */
    RecyclerView.ViewHolder createControlViewHolder(ViewGroup parent, int viewType)
    {
        ControlListener listener = mListenerRef.get();
        if (null == listener)
            return null;
        LayoutInflater inflater = LayoutInflater.from(listener.getContext());
        if (viewType == TYPE_CHECKBOX) {
            return new ShaderControlsAdapter.CheckboxViewHolder(inflater.inflate(R.layout.row_shader_ctl_checkbox, parent, false));
        } else if (viewType == TYPE_IMAGE) {
            return new ShaderControlsAdapter.ImageViewHolder(inflater.inflate(R.layout.row_shader_ctl_background_img, parent, false));
        } else if (viewType == TYPE_COLOR_TOGGLE) {
            return new ShaderControlsAdapter.ImageColorViewHolder(inflater.inflate(R.layout.row_shader_ctl_background_color, parent, false));
        } else if (viewType == TYPE_COLOR) {
            return new ShaderControlsAdapter.ColorViewHolder(inflater.inflate(R.layout.row_shader_ctl_background_color, parent, false));
        } else if (viewType == TYPE_PATTERN) {
            return new ShaderControlsAdapter.ParticlePatternViewHolder(inflater.inflate(R.layout.row_shader_ctl_particle_pattern, parent, false));
        } else {
            return new ShaderControlsAdapter.SliderViewHolder(inflater.inflate(R.layout.row_shader_ctl_slider, parent, false));
        }
    }

    /**
     * Sets the title and the icon from the checked state, then attaches the row tap that toggles
     * the item and expands or collapses the group.
     */
    void bindCheckbox(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        CheckboxViewHolder ch = (CheckboxViewHolder)holder;
        ch.title.setText(items.get(position).textResId);
        if (((CheckboxItem)items.get(position)).isChecked()) {
            ch.checkIcon.setImageResource(R.drawable.ic_checked);
        } else {
            ch.checkIcon.setImageResource(R.drawable.ic_unchecked);
        }
        setItemClickListener(holder, position);
    }

    /**
     * items is the group's child list and childPosition indexes it. position is the group
     * position, kept for the child refresh.
     */
    void bindChildCheckbox(List<ControlItem> items, @NonNull RecyclerView.ViewHolder holder, int position, int childPosition)
    {
        CheckboxViewHolder ch = (CheckboxViewHolder)holder;
        ch.title.setText(items.get(childPosition).textResId);
        if (((CheckboxItem)items.get(childPosition)).isChecked()) {
            ch.checkIcon.setImageResource(R.drawable.ic_checked);
        } else {
            ch.checkIcon.setImageResource(R.drawable.ic_unchecked);
        }
        setChildClickListener(items, holder, position, childPosition);
    }

    void bindFloatSlider(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        SliderViewHolder ch = (SliderViewHolder)holder;
        FloatSliderItem item = (FloatSliderItem)items.get(groupPosition);
        ch.title.setText(items.get(groupPosition).textResId);
        // Sections for 0.1 steps, or max/min sections if that is more
        int steps = (int)((item.max - item.min)*10.0f);
        // The guard keeps min away from zero before dividing by it; with min 0 and max 2, the
        // count stays at 20. With min 0.0625 and max 1, (0.9375*10) truncates to 9 sections, but
        // max/min is 16, so 16 sections are used.
        if (item.min > 0.00001f) {
            int n = (int)(item.max/item.min);
            if (n > steps)
                steps = n;
        }
        ch.seekBar.getConfigBuilder()
                .floatType()
                .min(item.min)
                .max(item.max)
                .floatType()
                .sectionCount(steps)
                .showSectionMark(true)
                .seekBySection(true)
                .alwaysShowBubble(false).build();
        // Set after build, so the value is placed against the new min and max.
        ch.seekBar.setProgress(item.getValue());
        ch.seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only user drags are written back. Changes not marked fromUser, such as one
                // caused by setProgress above, are ignored.
                if (fromUser) {
                    ControlListener listener = mListenerRef.get();
                    if (null == listener)
                        return;
                    item.setValue(progressFloat);

                    // Refreshes this group row once the item holds the new value, and only then
                    // notifies the listener.
                    notifyGroupChanged(groupPosition);

                    listener.onItemChanged(item);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    void bindIntSlider(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        SliderViewHolder ch = (SliderViewHolder)holder;
        IntSliderItem item = (IntSliderItem)items.get(groupPosition);
        ch.title.setText(items.get(groupPosition).textResId);
        // One section per integer step, with seekBySection off; for example, min 0 and max 5 give
        // 5 sections.
        ch.seekBar.getConfigBuilder().intType()
                .min(item.min)
                .max(item.max)
                .intType()
                .sectionCount(item.max - item.min)
                .showSectionMark(true)
                .seekBySection(false)
                .alwaysShowBubble(false).build();
        ch.seekBar.setProgress(item.getValue());
        ch.seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (fromUser) {
                    ControlListener listener = mListenerRef.get();
                    if (null == listener)
                        return;
                    // Stores the integer progress, not progressFloat.
                    item.setValue(progress);

                    notifyGroupChanged(groupPosition);

                    listener.onItemChanged(item);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    void bindChildFloatSlider(List<ControlItem> items, @NonNull RecyclerView.ViewHolder holder, int position, int childPosition)
    {
        SliderViewHolder ch = (SliderViewHolder)holder;
        FloatSliderItem item = (FloatSliderItem)items.get(childPosition);
        ch.title.setText(items.get(childPosition).textResId);
        // Child sliders configure only the type, range and bubble, with no section count, unlike
        // the group slider.
        ch.seekBar.getConfigBuilder()
                .floatType()
                .min(item.min)
                .max(item.max)
                .alwaysShowBubble(false).build();
        ch.seekBar.setProgress(item.getValue());
        ch.seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (fromUser) {
                    ControlListener listener = mListenerRef.get();
                    if (null == listener)
                        return;
                    item.setValue(progressFloat);

                    // Refreshes the child by group and child position rather than the whole group.
                    notifyChildChanged(position, childPosition);

                    listener.onItemChanged(item);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    void bindChildIntSlider(List<ControlItem> items, @NonNull RecyclerView.ViewHolder holder, int position, int childPosition)
    {
        SliderViewHolder ch = (SliderViewHolder)holder;
        IntSliderItem item = (IntSliderItem)items.get(childPosition);
        ch.title.setText(items.get(childPosition).textResId);
        // As with the child float slider, only the type, range and bubble are configured.
        ch.seekBar.getConfigBuilder().intType()
                .min(item.min)
                .max(item.max)
                .alwaysShowBubble(false).build();
        ch.seekBar.setProgress(item.getValue());
        ch.seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (fromUser) {
                    ControlListener listener = mListenerRef.get();
                    if (null == listener)
                        return;
                    item.setValue(progress);

                    // Uses the group position captured at bind time together with the child index.
                    notifyChildChanged(position, childPosition);

                    listener.onItemChanged(item);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    void bindImageToggle(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        ImageViewHolder ch = (ImageViewHolder)holder;
        ch.title.setText(items.get(groupPosition).textResId);
        ImageToggleItem item = (ImageToggleItem)items.get(groupPosition);
        if (item.isChecked())
            ch.checkIcon.setImageResource(R.drawable.ic_checked);
        else
            ch.checkIcon.setImageResource(R.drawable.ic_unchecked);
        // The view has two click targets. The icon flips the toggle through onImageToggleClick,
        // while the rest of the row goes through onItemClick and always asks for an image.
        ch.checkIcon.setOnClickListener(v -> {
            onImageToggleClick(item, groupPosition, v);
        });
        setItemClickListener(holder, groupPosition);
    }

    void bindColorToggle(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        ImageColorViewHolder ch = (ImageColorViewHolder)holder;
        ch.title.setText(items.get(groupPosition).textResId);
        ColorToggleItem item = (ColorToggleItem)items.get(groupPosition);
        if (item.isChecked()) {
            ch.checkIcon.setImageResource(R.drawable.ic_checked);
        } else {
            ch.checkIcon.setImageResource(R.drawable.ic_unchecked);
        }
        // The icon tap flips the toggle, while a tap elsewhere on the row sends the current color
        // to the listener.
        ch.checkIcon.setOnClickListener(v -> {
            onColorToggleClick(item, groupPosition, v);
        });
        // The panel always shows the stored color, checked or not.
        ch.colorPanel.setColor(item.getColor());
        setItemClickListener(holder, groupPosition);
    }

    void bindPattern(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        ParticlePatternViewHolder ch = (ParticlePatternViewHolder)holder;
        ch.title.setText(items.get(groupPosition).textResId);
        PatternItem item = (PatternItem)items.get(groupPosition);
        int resId = item.pattern;
        // 0 means no pattern has been set yet, so a default particle drawable is shown.
        if (resId == 0)
            resId = R.drawable.particle_7;
        ch.patternIcon.setImageResource(resId);
        setItemClickListener(holder, groupPosition);
    }

    void bindColorItem(@NonNull RecyclerView.ViewHolder holder, int groupPosition)
    {
        ColorViewHolder ch = (ColorViewHolder)holder;
        ch.title.setText(items.get(groupPosition).textResId);
        ColorItem item = (ColorItem)items.get(groupPosition);
        // Shows the stored color; a row tap sends it to the listener with btnIndex 1.
        ch.colorPanel.setColor(item.getColor());
        setItemClickListener(holder, groupPosition);
    }
}
