/*
 * Draws a horizontal slider whose thumb position maps linearly between min and max, and turns
 * touches into values through valueAt and adjust, which clamp, round and can snap to sections.
 * setProgress and ConfigBuilder.build pass values through the same adjust. A drag runs from
 * ACTION_DOWN to ACTION_UP or ACTION_CANCEL. While it lasts, moves report onProgressChanged only
 * when the value changes, and its end reports getProgressOnActionUp, then getProgressOnFinally.
 * The dragging flag set there also decides in onDraw whether the thumb is enlarged and the value
 * bubble shown.
 */
package com.cyvelor.common.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.cyvelor.fluidwallpaper.R;

/**
 * A slider between a minimum and a maximum, in int or float values, with optional section marks
 * and a bubble over the thumb that shows the value while it is dragged.
 * Configure it with getConfigBuilder()...build().
 */
public class BubbleSeekBar extends View {

    /**
     * Progress callbacks: onProgressChanged on every change (fromUser false when set by
     * setProgress), getProgressOnActionUp when a drag ends and getProgressOnFinally once the drag
     * is over.
     */
    public interface OnProgressChangedListener {
        /**
         * Also fires for each drag step with fromUser true, but only when the adjusted value
         * actually changes.
         */
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        /**
         * Called once a drag ends, on ACTION_UP or ACTION_CANCEL, directly before
         * getProgressOnFinally, with fromUser true.
         */
        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Collects settings and applies them together with build(). It starts from the current settings.
     */
    public class ConfigBuilder {
        /**
         * The field initialisers copy the slider's settings when the builder is created, so a
         * builder kept across another build() holds the older values.
         */
        float min = BubbleSeekBar.this.min;
        float max = BubbleSeekBar.this.max;
        boolean floatType = BubbleSeekBar.this.floatType;
        int sectionCount = BubbleSeekBar.this.sectionCount;
        boolean showSectionMark = BubbleSeekBar.this.showSectionMark;
        boolean seekBySection = BubbleSeekBar.this.seekBySection;
        boolean alwaysShowBubble = BubbleSeekBar.this.alwaysShowBubble;

        /** Float values. */
        public ConfigBuilder floatType() {
            floatType = true;
            return this;
        }

        /** Whole-number values. */
        public ConfigBuilder intType() {
            floatType = false;
            return this;
        }

        /** Minimum value. */
        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        /** Maximum value. */
        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        /** Number of sections the range is split into. */
        public ConfigBuilder sectionCount(int sectionCount) {
            this.sectionCount = sectionCount;
            return this;
        }

        /** Draws a mark at each section. */
        public ConfigBuilder showSectionMark(boolean showSectionMark) {
            this.showSectionMark = showSectionMark;
            return this;
        }

        /** Dragging moves the value in whole sections. */
        public ConfigBuilder seekBySection(boolean seekBySection) {
            this.seekBySection = seekBySection;
            return this;
        }

        /** Keeps the value bubble shown when not dragging too. */
        public ConfigBuilder alwaysShowBubble(boolean alwaysShowBubble) {
            this.alwaysShowBubble = alwaysShowBubble;
            return this;
        }

        /** Applies the settings; the progress is kept within the new range. */
        public void build() {
            BubbleSeekBar.this.min = min;
            BubbleSeekBar.this.max = max;
            BubbleSeekBar.this.floatType = floatType;
            BubbleSeekBar.this.sectionCount = sectionCount;
            BubbleSeekBar.this.showSectionMark = showSectionMark;
            BubbleSeekBar.this.seekBySection = seekBySection;
            BubbleSeekBar.this.alwaysShowBubble = alwaysShowBubble;
            // Re-adjusts the current value to the new range and type; unlike setProgress, this
            // does not notify the listener.
            progress = adjust(progress);
            invalidate();
        }
    }

    /**
     * Package-private so the builder can read them; min may exceed max, which adjust and xOf both
     * tolerate.
     */
    float min = 0f;
    float max = 100f;
    boolean floatType = false;
    int sectionCount = 10;
    boolean showSectionMark = false;
    boolean seekBySection = false;
    boolean alwaysShowBubble = false;

    /**
     * Assigned only from adjust, so with the int type it holds a whole number.
     */
    private float progress = 0f;
    private boolean dragging = false;
    private OnProgressChangedListener listener;

    private final float density;
    private final float thumbRadius;
    private final float bubbleHeight;
    private final int trackColor = Color.GRAY;
    private final int activeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Sizes are converted from dp to pixels: at density 2 the thumb radius is 16 px and the
        // bubble height 48 px.
        thumbRadius = 8 * density;
        bubbleHeight = 24 * density;
        TypedValue value = new TypedValue();
        // Uses the theme's accent colour when the attribute resolves, and a fixed colour
        // otherwise.
        activeColor = context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                ? value.data : 0xFFFFB300;
        // The size is 12 sp, so the text follows the user's font scale. Centre alignment lets
        // drawText take the thumb's x as the middle of the text.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /** The value rounded to a whole number. */
    public int getProgress() {
        // For the float type this rounds half up, so 2.5 gives 3.
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    /**
     * Moves the thumb to a value (kept within the range) and reports it with fromUser false.
     */
    public void setProgress(float value) {
        progress = adjust(value);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat(), false);
        }
    }

    /** Clamps to the range, rounds int values and, when seeking by section, snaps to a section. */
    float adjust(float value) {
        // lo and hi let a range given with min above max still clamp correctly.
        float lo = Math.min(min, max);
        float hi = Math.max(min, max);
        value = Math.max(lo, Math.min(hi, value));
        // For example, a range of 0 to 100 in 10 sections gives a step of 10, so 37 becomes 40;
        // Math.min keeps float error from pushing the snapped value past hi.
        if (seekBySection && sectionCount > 0 && hi > lo) {
            float step = (hi - lo) / sectionCount;
            value = lo + Math.round((value - lo) / step) * step;
            value = Math.min(hi, value);
        }
        // Int rounding runs after snapping, so with a range of 0 to 10 in 3 sections, 5 snaps to
        // 6.67 and is stored as 7.
        if (!floatType) {
            value = Math.round(value);
        }
        return value;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float trackY() {
        return getPaddingTop() + bubbleHeight + thumbRadius;
    }

    private float xOf(float value) {
        // A zero-width range puts the thumb at the left end instead of dividing by zero. With min
        // above max the fraction runs the other way, so min is still drawn at the left.
        float fraction = max == min ? 0f : (value - min) / (max - min);
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    private float valueAt(float x) {
        float width = trackRight() - trackLeft();
        // Before layout, or on a view too narrow for the thumb, the width is not positive and any
        // touch maps to min; touches past either end give fractions outside 0..1, which adjust
        // clamps.
        float fraction = width <= 0 ? 0f : (x - trackLeft()) / width;
        return adjust(min + fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reserves the bubble plus the thumb's full diameter and a 4 dp margin; at density 2 with
        // no padding that is 48 + 32 + 8 = 88 px. The width comes from the parent's spec.
        int height = (int) Math.ceil(getPaddingTop() + bubbleHeight + 2 * thumbRadius + 4 * density + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled slider's touches pass on instead of being consumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling list from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive after the gesture has ended are ignored, because dragging is
                // false by then.
                if (dragging) {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancel keeps the last value reached instead of jumping to where the cancel
                    // happened.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        moveTo(event.getX());
                    }
                    dragging = false;
                    setPressed(false);
                    ViewParent p = getParent();
                    if (p != null) {
                        p.requestDisallowInterceptTouchEvent(false);
                    }
                    // Redraws so the thumb shrinks and the bubble hides unless it is always shown.
                    invalidate();
                    if (listener != null) {
                        listener.getProgressOnActionUp(this, getProgress(), getProgressFloat(), true);
                        listener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        float value = valueAt(x);
        // The exact comparison works because both values come from adjust, so an int slider
        // dragged within one whole number fires no callback.
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, getProgress(), getProgressFloat(), true);
            }
        }
    }

    private String valueText() {
        if (!floatType) {
            return String.valueOf(getProgress());
        }
        // Rounds to two decimals: 12.346 becomes round(1234.6) = 1235 and is shown as 12.35, while
        // a whole value shows as, for example, 12.0.
        return String.valueOf(Math.round(progress * 100f) / 100f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        float y = trackY();
        float thumbX = xOf(progress);

        // The whole track is drawn first in the inactive colour, then the part from the left end
        // to the thumb is drawn over it, thicker, in the active colour.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(trackColor);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(activeColor);
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(left, y, thumbX, y, paint);

        if (showSectionMark && sectionCount > 0) {
            // Marks are spaced across the drawn track, giving sectionCount + 1 of them including
            // both ends; those at or left of the thumb use the active colour.
            float gap = (right - left) / sectionCount;
            // Marks closer than a few pixels would only blur into a line.
            if (gap >= 6 * density) {
                for (int i = 0; i <= sectionCount; i++) {
                    float x = left + i * gap;
                    paint.setColor(x <= thumbX ? activeColor : trackColor);
                    canvas.drawCircle(x, y, 2 * density, paint);
                }
            }
        }

        paint.setColor(activeColor);
        // The thumb is full size only while dragging and three quarters of that size otherwise.
        canvas.drawCircle(thumbX, y, dragging ? thumbRadius : thumbRadius * 0.75f, paint);

        if (dragging || alwaysShowBubble) {
            String text = valueText();
            // The bubble is at least as wide as it is tall, so short values give a round bubble,
            // and longer text gets 6 dp of room on each side.
            float halfWidth = Math.max(bubbleHeight / 2, paint.measureText(text) / 2 + 6 * density);
            float bottom = y - thumbRadius - 2 * density;
            // The bubble's bottom sits 2 dp above the top of the full-size thumb and its height is
            // bubbleHeight less 4 dp, which keeps it inside the space onMeasure reserves.
            bubbleRect.set(thumbX - halfWidth, bottom - bubbleHeight + 4 * density, thumbX + halfWidth, bottom);
            canvas.drawRoundRect(bubbleRect, bubbleRect.height() / 2, bubbleRect.height() / 2, paint);
            // The paint is left white here; each draw above sets its colour first, so the next
            // frame is unaffected.
            paint.setColor(Color.WHITE);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Offsetting by half of ascent plus descent puts the vertical middle of the text on
            // the bubble's centre line.
            canvas.drawText(text, thumbX, bubbleRect.centerY() - (fm.ascent + fm.descent) / 2, paint);
        }
    }
}
