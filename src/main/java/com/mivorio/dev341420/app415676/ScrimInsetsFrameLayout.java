package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that paints a scrim drawable over the system window inset areas, on top of its
 * children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimRect = new Rect();
    private OnInsetsCallback insetsCallback;

    /**
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    /**
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray ta = context.obtainStyledAttributes(attrs, AppStyles.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (ta == null) {
            return;
        }
        // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable. It is read
        // before recycle(), which frees the array.
        scrim = ta.getDrawable(0);
        ta.recycle();
        // Drawing stays off until fitSystemWindows supplies insets, and is then turned on only if
        // a scrim was given.
        setWillNotDraw(true);
    }

    /**
     * Draws the scrim over the inset areas on top of the layout's content.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Example: a 1080 x 1920 view with insets top 63 and bottom 126 gets bands
            // (0,0,1080,63) and (0,1794,1080,1920). The side bands span 63 to 1794, so corners are
            // painted once.
            int sc = canvas.save();
            // Offsets the scroll so the scrim stays on the visible edges; restoreToCount below
            // undoes this.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimRect.set(0, 0, width, insets.top);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Bottom.
            scrimRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Left.
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Right.
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    /**
     * Stores the new system window insets and schedules a redraw of the scrim.
     *
     * @param insets The new window insets for the view tree.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy so later changes to the caller's Rect do not move the scrim.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view. It is cleared on detach so the drawable no
            // longer references the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }

}
