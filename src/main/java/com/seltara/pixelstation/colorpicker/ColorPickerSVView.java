/*
 * Draws a saturation/value square for one hue, with a circle marker at the picked point. The left
 * edge runs from white down to black, and the right edge runs from the full hue down to black. The
 * hue arrives through setHueColor, from hue touches, or through setColor; either one sets
 * hueChanged so the square is rebuilt at the next draw. A pickedX of -1 makes onDraw place the
 * marker from color. getCurrentColor reads the square under the marker.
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

public class ColorPickerSVView extends View {
    private int color = Color.WHITE;
    private boolean hueChanged = true;
    private Bitmap bitmap;
    private float hue;
    private Paint rectPaint;
    private int pickedX = -1, pickedY = -1;

    public ColorPickerSVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The bitmap is rebuilt after a hue change or a size change, at the current canvas size.
        if (hueChanged || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // This is the full-saturation, full-value hue, the top-right corner. For hue 0 and a
            // width of 100, ap is (0, 2.55, 2.55), and pixel 50 of row 0 is (255, 128, 128).
            int rgb = Color.HSVToColor(new float[]{hue, 1, 1});
            int[] pixels = new int[width * height];
            FloatColor c1 = new FloatColor(0xFF, 0xFF, 0xFF);
            FloatColor c2 = new FloatColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
            // ap is the per-column step from the left color (grey) to the right color (shaded
            // hue). Both edges darken to black over the rows: the left by 255/height per row, the
            // right by the hue's own channel value divided by height.
            FloatColor ap = new FloatColor((c1.r - c2.r) / width, (c1.g - c2.g) / width, (c1.b - c2.b) / width);
            for (int i = 0; i < height; i++) {
                for (int k = 0; k < width; k++) {
                    pixels[i * width + k] = Color.rgb((int) (c1.r - ap.r * k + 0.5f), (int) (c1.g - ap.g * k + 0.5f), (int) (c1.b - ap.b * k + 0.5f));
                }
                // After row i the grey is 255 * (1 - (i + 1) / height), so the left edge darkens
                // evenly down the rows.
                float grey = c1.r - 0xFF / (float) height;
                c1.r = grey;
                c1.g = grey;
                c1.b = grey;
                c2.r -= Color.red(rgb) / (float) height;
                c2.g -= Color.green(rgb) / (float) height;
                c2.b -= Color.blue(rgb) / (float) height;
                ap = new FloatColor((c1.r - c2.r) / width, (c1.g - c2.g) / width, (c1.b - c2.b) / width);
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            hueChanged = false;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);


        int c = Color.red(color) + Color.green(color) + Color.blue(color);
        rectPaint.setColor(c > 0xFF * 3 / 2 ? Color.BLACK : Color.WHITE);
        // Integer division, as is the circle radius of height / 40 below.
        rectPaint.setStrokeWidth(height / 100);

        if (pickedX < 0) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            // Saturation maps to x and inverted value maps to y. With S 0.5, V 1 and a 201 by 201
            // view, the marker sits at (100, 0).
            pickedX = (int) (hsv[1] * (getWidth() - 1) + 0.5f);
            pickedY = (int) ((1 - hsv[2]) * (getHeight() - 1) + 0.5f);
        }
        canvas.drawCircle(pickedX, pickedY, height / 40, rectPaint);
    }

    public int getColor(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    public int getCurrentColor() {
        // pickedX and pickedY must already be set by a draw, a touch or setColor on a laid-out
        // view, and the bitmap must exist.
        return bitmap.getPixel(pickedX, pickedY);
    }

    public void setHueColor(float hue) {
        this.hue = hue;
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = hue;
        // Saturation and value are kept, so the marker stays where it is and only its contrast
        // color follows the new hue.
        color = Color.HSVToColor(hsv);
        hueChanged = true;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        // Greys, white and black among them, report hue 0, so they leave the current hue in place
        // instead of resetting it to red.
        if (hsv[0] != hue && hsv[1] != 0) {
            hue = hsv[0];
            hueChanged = true;
        }
        // Before layout the width is 0; the marker is then left for onDraw to place from color.
        if (getWidth() != 0) {
            pickedX = (int) (hsv[1] * (getWidth() - 1) + 0.5f);
            pickedY = (int) ((1 - hsv[2]) * (getHeight() - 1) + 0.5f);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        if (x < 0) {
            x = 0;
        } else if (x >= getWidth()) {
            x = getWidth() - 1;
        }
        int y = (int) event.getY();
        if (y < 0) {
            y = 0;
        } else if (y >= getHeight()) {
            y = getHeight() - 1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The picked color comes straight from the drawn square, so it matches the pixel
                // under the marker.
                this.color = bitmap.getPixel(x, y);

                pickedX = x;
                pickedY = y;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Float channels let the small per-row and per-column steps build up without integer
     * truncation.
     */
    private class FloatColor {
        // red green, and blue parts
        public float r, g, b;

        // construct from rgb values
        public FloatColor(float red, float green, float blue) {
            this.r = red;
            this.g = green;
            this.b = blue;
        }
    }
}
