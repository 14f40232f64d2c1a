/*
 * Draws a white outline around one child of this layout, chosen by setHistoryColorIndex, with
 * stroke width and padding scaled to the screen size.
 */
package com.seltara.pixelstation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class HistoryColorView extends RelativeLayout {

    private Paint rectPaint;
    private int historyColorIndex = 0;
    int padding = 10;       //padding of border rectangle

    public HistoryColorView(Context context) {
        super(context);
        init();
    }

    public HistoryColorView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init(){
        this.setWillNotDraw(false);     //force call on onDraw()

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Factors against a 1080x1776 reference screen: on 720x1280, kWidth is about 0.667 and
        // kHeight about 0.72.
        float kWidth = metrics.widthPixels / 1080f, kHeight = metrics.heightPixels / 1776f;

        rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStyle(Paint.Style.STROKE);
        // The smaller factor sets the stroke, so on 720x1280 it is 5*0.667, about 3.3 pixels.
        rectPaint.setStrokeWidth(5 * Math.min(kWidth, kHeight));
        // The compound assignment truncates to int: 10*0.72 = 7.2 becomes 7.
        padding *= Math.max(kWidth, kHeight);
    }

    public void setHistoryColorIndex(int index){
        historyColorIndex = index;
        invalidate();       //regenerate onDraw
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //border paint
        View selectedColorView = this.getChildAt(historyColorIndex + 1);
        // The rectangle reaches padding pixels beyond the child's bounds on every side, in this
        // layout's coordinates.
        canvas.drawRect(selectedColorView.getX() - padding, selectedColorView.getY() - padding, selectedColorView.getX() + selectedColorView.getWidth() + padding, selectedColorView.getY() + selectedColorView.getHeight() + padding, rectPaint);
    }
}
