/*
 * Paints a scrim drawable over the edges of a LinearLayout that system window insets cover, after
 * the children are drawn. fitSystemWindows keeps a copy of the insets and enables drawing only if
 * a drawable was configured. draw fills the top and bottom strips across the full width, then the
 * left and right strips between them.
 */
package com.galravik.californiaradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect systemInsets;
    private Rect scrimBounds;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads index 0 of the ScrimInsetsFrameLayout styleable, the same attributes the frame
        // variant uses. Without that attribute the drawable stays null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if(ta == null) {
            return;
        }

        this.scrimDrawable = ta.getDrawable(0);
        ta.recycle();
        // Drawing is turned off until insets arrive in fitSystemWindows.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.systemInsets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll position pins the strips to the visible edges. The saved
            // count restores the canvas afterwards.
            canvas.translate((float)this.getScrollX(), (float)this.getScrollY());
            // For a 720x1280 view with a top inset of 50, a bottom inset of 96 and no side insets,
            // the strips are (0,0,720,50) and (0,1184,720,1280), and the side strips are empty.
            this.scrimBounds.set(0, 0, width, this.systemInsets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.systemInsets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.systemInsets.top, this.systemInsets.left, height - this.systemInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.systemInsets.right, this.systemInsets.top, width, height - this.systemInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the passed Rect cannot affect drawing.
        // Returning true consumes them without calling super.
        this.systemInsets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            // The callback lets the drawable ask this view to redraw. Detaching clears it so no
            // reference to the view remains.
            this.scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
