package com.seltara.pixelstation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Scrolling strip of frame thumbnails (its one child is the LinearLayout that holds them), with a
 * frame drawn around the picked thumbnail's horizontal span.
 */
public class AnimationView extends HorizontalScrollView {

    private Paint rectPaint;
    private int left, right;    //span of the picked thumbnail; empty when equal

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // HorizontalScrollView is a ViewGroup, and a ViewGroup skips onDraw unless this flag is
        // cleared, so without it the frame would never show.
        this.setWillNotDraw(false);     //force call on onDraw()

        rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStyle(Paint.Style.STROKE);
        // The stroke scales with screen width: 5 px on a 1080 px wide screen, so a 1440 px screen
        // gives about 6.7 px.
        rectPaint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().widthPixels / 1080f);
    }

    /**
     * Equal values hide the frame. Both fields are read only in onDraw, so a redraw has to be
     * requested here.
     */
    public void setRect(int left, int right) {
        this.left = left;
        this.right = right;
        invalidate();       //regenerate onDraw
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (left == right) return;
        // The frame sits in the gaps around the thumbnail, which are paddingLeft wide, and spans
        // the strip's height inside the vertical padding.
        float gap = getPaddingLeft() / 2f;
        canvas.drawRect(left - gap, getPaddingTop() / 2f, right + gap, getHeight() - getPaddingBottom() / 2f, rectPaint);
    }
}
