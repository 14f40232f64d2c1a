/*
 * Draws a vertical hue strip with a horizontal marker line at the picked hue, and lets touches
 * pick a hue from the strip. Each touch passes the hue on to the sibling ColorPickerSVView, which
 * is looked up by id in the same parent. The strip bitmap is cached and rebuilt only when the
 * drawing size changes. A pickedY of -1 means the marker row is worked out again from color at the
 * next draw.
 */
package com.seltara.pixelstation.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltara.pixelstation.R;

public class ColorPickerHView extends View {
    private int color = Color.RED;
    private int hueColor = Color.RED;
    private Bitmap bitmap = null;
    private Paint linePaint;
    private int pickedY = -1;
    private ColorPickerSVView sv;

    public ColorPickerHView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Built at the first draw's size and built again whenever the size changes.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = createHBitmap(width, height);
        }

        canvas.drawBitmap(bitmap, 0, 0, null);


        int c = Color.red(color) + Color.green(color) + Color.blue(color);
        // The threshold 0xFF * 3 / 2 is the integer 382. Pure red (sum 255) gets a white line and
        // yellow (sum 510) a black one.
        linePaint.setColor(c > 0xFF * 3 / 2 ? Color.BLACK : Color.WHITE);
        // Integer division: a height of 300 gives 2, and any height under 150 gives 0, which
        // Android draws as a hairline.
        linePaint.setStrokeWidth(height / 150);

        if (pickedY < 0) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            // Hue falls as y grows, matching the strip. Hue 120 with a height of 301 gives (1 -
            // 1/3) * 300 = 200. Hue 0 is sent to the top row because the formula would put it at
            // the bottom, which is also red.
            pickedY = hsv[0] != 0 ? (int) ((1 - hsv[0] / 360) * (getHeight() - 1)) : 0;
        }
        canvas.drawRect(0, pickedY - linePaint.getStrokeWidth() / 2, width,
                pickedY + linePaint.getStrokeWidth() / 2,
                linePaint);
    }

    /**
     * Each row is one color, and the channels walk red, magenta, blue, cyan, green, yellow and
     * back to red over six equal bands of rows.
     */
    private Bitmap createHBitmap(int width, int height) {
        int[] pixels = new int[width * height];

        float r = 0xFF, g = 0x00, b = 0x00;

        for (int i = 0; i < height; i++) {
            for (int k = 0; k < width; k++) {
                // The row is written before the channel update, so row 0 is pure red; adding 0.5
                // rounds to the nearest integer.
                pixels[i * width + k] = Color.rgb((int) (r + 0.5f), (int) (g + 0.5f), (int) (b + 0.5f));
            }

            if (i < height / 6f) {
                // The step is 255 * 6 / height per row; a height of 600 gives 2.55 per row over
                // 100 rows per band.
                b += 0xFF / (float) height * 6;
            } else if (i < height / 6f * 2) {
                r -= 0xFF / (float) height * 6;
            } else if (i < height / 6f * 3) {
                g += 0xFF / (float) height * 6;
            } else if (i < height / 6f * 4) {
                b -= 0xFF / (float) height * 6;
            } else if (i < height / 6f * 5) {
                r += 0xFF / (float) height * 6;
            } else {
                g -= 0xFF / (float) height * 6;
            }

            // Float steps can overshoot at a band edge, so each channel is clamped back into
            // 0..255.
            if (r < 0) {
                r = 0;
            } else if (r > 0xFF) {
                r = 0xFF;
            }
            if (g < 0) {
                g = 0;
            } else if (g > 0xFF) {
                g = 0xFF;
            }
            if (b < 0) {
                b = 0;
            } else if (b > 0xFF) {
                b = 0xFF;
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Reads the cached strip, which exists only after the first onDraw.
     */
    public int getColor(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    /**
     * Only the hue is kept, and a grey (saturation 0) keeps the current one; the marker is placed
     * again from it at the next draw.
     */
    public void setColor(int color) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] != 0) this.color = Color.HSVToColor(new float[]{hsv[0], 1, 1});
        pickedY = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping keeps the row inside the strip so getPixel is not given an out-of-range y when
        // a drag leaves the view.
        int y = (int) event.getY();
        if (y < 0) {
            y = 0;
        } else if (y >= getHeight()) {
            y = getHeight() - 1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (sv == null) {
                    // Found on the first touch and then cached; the parent must be a ViewGroup
                    // holding a view with this id.
                    sv = (ColorPickerSVView) ((ViewGroup) getParent()).findViewById(R.id.color_picker_sv_view);
                }
                // Every column in a row has the same color, so column 0 is enough.
                this.color = bitmap.getPixel(0, y);
                float hsv[] = new float[3];
                Color.colorToHSV(color, hsv);
                sv.setHueColor(hsv[0]);
                pickedY = y;
                invalidate();
                break;
        }
        // Returning true for every action, DOWN included, keeps the MOVE events of the gesture
        // coming to this view.
        return true;
    }
}
