/*
 * Shows an editable pixel-art bitmap scaled to fit the parent view, with optional onion-skin
 * underlay and grid, and turns touches into drawing, erasing, flood fill, eyedropping, or pinch
 * zoom and pan. Single-finger touches are mapped from screen coordinates through the stored zoom
 * matrix values and the letterboxed bitmap rectangle to bitmap pixel coordinates. A full-pixel
 * snapshot taken at finger-down is compared with the bitmap at finger-up, and the changed pixels
 * with their earlier colors go to the hosting activity's undo stack. Bitmap changes made through
 * the public methods return maps keyed by linear pixel index (y * width + x) to colors.
 */
package com.seltara.pixelstation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DrawingView extends View {

    /**
     * Owning activity; used for the content resolver, the eyedrop button, color selection, the
     * undo stack and the animation view.
     */
    private MainActivity mainActivity;
    private Bitmap bitmap;
    /**
     * Snapshot of every bitmap pixel taken when a touch starts or a bitmap is attached, sized
     * width*height in setUpDimensions; compared against the bitmap after a stroke to find what
     * changed.
     */
    private int[] regPixels;
    private Canvas canvas;
    public Paint paint;
    private Paint erasePaint;
    private Path path;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Top-left corner and on-screen size of the letterboxed bitmap in unzoomed view coordinates,
     * computed by setUpDimensions.
     */
    private int bitmapX;
    private int bitmapY;
    private int realWidth;
    private int realHeight;
    private Bitmap onionBitmap;
    private Paint gridPaint;
    private Matrix matrix;
    /**
     * Previous pinch distance and midpoint; -1 means no pinch is in progress, which also
     * suppresses single-finger drawing until the last finger lifts.
     */
    private float prevSpan = -1;
    private float prevFocusX = -1;
    private float prevFocusY = -1;
    private Paint backgroundPaint;
    private Paint onionPaint;
    /**
     * Mirror of the zoom matrix's nine entries, read by onTouchEvent to map touches; refreshed
     * only when a bitmap is attached with create(Bitmap, Bitmap) and during pinches.
     */
    float values[] = new float[9];

    public boolean bGrid = false;
    // Drawing Mode 0 = Draw Mode, any other value = Erase Mode
    public int drawingMode = 0;
    /**
     * Tool flags; when both are set, the eyedrop is handled first on finger-up.
     */
    public boolean bFill = false;
    public boolean bEyedrop = false;

    public DrawingView(Context context) {
        super(context);
        // The cast requires that the view is built with a MainActivity as its context.
        mainActivity =(MainActivity) context;

        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Pivot at the top-left corner, the same origin the zoom matrix assumes for its
        // translation values.
        this.setPivotX(0);
        this.setPivotY(0);

        //drawing
        path = new Path();

        // Antialiasing, dithering and bitmap filtering are off so strokes one unit wide hit whole
        // bitmap pixels and scaling up on screen keeps hard pixel edges.
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1F);
        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        erasePaint = new Paint();
        erasePaint.setColor(Color.TRANSPARENT);
        // CLEAR mode sets touched pixels to fully transparent regardless of the paint color.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(1F);
        erasePaint.setDither(false);
        erasePaint.setAntiAlias(false);
        erasePaint.setFilterBitmap(false);

        gridPaint = new Paint();
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStrokeWidth(0);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        onionPaint = new Paint();
        onionPaint.setColor(Color.WHITE);
        // Alpha 20 of 255 makes the onion-skin bitmap appear only faintly beneath the current
        // frame.
        onionPaint.setAlpha(20);
        onionPaint.setStyle(Paint.Style.STROKE);
        onionPaint.setStrokeWidth(1F);
        onionPaint.setDither(false);
        onionPaint.setAntiAlias(false);
        onionPaint.setFilterBitmap(false);

        setBackgroundColor(Color.TRANSPARENT);
    }

    // Create the bitmap with a given width and height
    public void create(int width, int height) {
        // Dimensions are set first because setUpDimensions allocates regPixels to match the new
        // size.
        setUpDimensions(width, height);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    // Use the given bitmap and onion bitmap for drawing
    public void create(Bitmap bitmap, Bitmap onionBitmap) {
        // regPixels and the screen layout are reused when the size is unchanged; the new identity
        // matrix below always resets zoom and pan.
        if(bitmapWidth != bitmap.getWidth() || bitmapHeight != bitmap.getHeight())
            setUpDimensions(bitmap.getWidth(), bitmap.getHeight());
        this.bitmap = bitmap;
        this.onionBitmap = onionBitmap;
        canvas = new Canvas(bitmap);
        matrix = new Matrix();
        matrix.getValues(values);
        invalidate();
        // Store the current pixels to check for differences
        bitmap.getPixels(regPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    // Set up screen dimensions
    private void setUpDimensions(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        // Fits the bitmap inside the parent while keeping its aspect ratio and centres it on the
        // other axis; e.g. a 32x16 bitmap in a 1080x1920 parent has aspect 2 >= 0.5625, so
        // realWidth is 1080, realHeight 1080*16/32 = 540 and bitmapY (1920-540)/2 = 690. The
        // parent must already be laid out, otherwise its size is zero.
        double aspect = (double)bitmapWidth / bitmapHeight;
        double viewAspect = (double)((View)this.getParent()).getWidth() / ((View)this.getParent()).getHeight();
        if(aspect >= viewAspect) {
            realWidth = ((View) this.getParent()).getWidth();
            realHeight = (int)((double)((View)this.getParent()).getWidth() * bitmapHeight / bitmapWidth);
            bitmapX = 0;
            bitmapY = (((View)this.getParent()).getHeight() - realHeight)/2;
        }
        else {
            realWidth = (int)((double)((View)this.getParent()).getHeight() * bitmapWidth / bitmapHeight);
            realHeight = ((View) this.getParent()).getHeight();
            bitmapX = (((View)this.getParent()).getWidth() - realWidth)/2;
            bitmapY = 0;
        }
        regPixels = new int[width*height];
        // Zero marks the grid stroke width for recomputation in onDraw for the new pixel scale.
        gridPaint.setStrokeWidth(0);
    }

    public Pair<Integer,Integer> getRealDimensions() {
        return new Pair<>(realWidth, realHeight);
    }

    // Draw a pixel map to the bitmap
    public Map<Integer,Integer> drawPixelMap(Map<Integer,Integer> pixels) {
        Map<Integer,Integer> oldPixels = new HashMap<>();
        Paint paint = new Paint();
        for(Map.Entry<Integer,Integer> pixel : pixels.entrySet()) {
            oldPixels.put(pixel.getKey(), bitmap.getPixel(pixel.getKey()%bitmapWidth, pixel.getKey()/bitmapWidth));
            paint.setColor(pixel.getValue());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1F);
            paint.setDither(false);
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            // A color of 0 is transparent, which plain drawing would leave unchanged over existing
            // pixels, so CLEAR is used to actually wipe the pixel.
            paint.setXfermode(paint.getColor() == 0 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            canvas.drawPoint(pixel.getKey()%bitmapWidth, pixel.getKey()/bitmapWidth, paint);
        }
        invalidate();
        return oldPixels;
    }

    // Completely clear the canvas
    public Map<Integer,Integer> clearCanvas() {
        // Only non-transparent pixels are returned, since those are the only ones the clear
        // changes and the only ones needed to redraw the previous image.
        Map<Integer,Integer> pixels = new HashMap<>();
        int[] pixelArray = new int[bitmapWidth*bitmapHeight];
        bitmap.getPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        for(int i = 0; i < bitmapWidth*bitmapHeight; i++) {
            if(pixelArray[i] != Color.TRANSPARENT)
                pixels.put(i, pixelArray[i]);
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
        return pixels;
    }

    // Set the image to a file
    public void setImage(String file) {
        // The decoded bitmap is immutable, so a mutable ARGB_8888 copy is needed before a Canvas
        // can draw into it; a missing or unreadable file leaves the previous bitmap in place.
        Bitmap decoded = BitmapFactory.decodeFile(file);
        if(decoded == null) return;
        bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        setUpDimensions(bitmap.getWidth(), bitmap.getHeight());
    }

    // Set the image to a URI
    public void setImage(Uri uri) {
        try {
            // If loading throws, the exception is swallowed before any field is assigned, so the
            // previous bitmap and canvas stay in use.
            bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), uri).copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
            setUpDimensions(bitmap.getWidth(), bitmap.getHeight());
        } catch(Exception e) {

        }
    }

    // Use the flood fill algorithm to fill an area
    private void floodFill(int[] pixels, int x, int y, int newColor) {
        int color;
        Stack<int[]> stack = new Stack<>();
        stack.push(new int[] {x,y});
        color = pixels[x+bitmapWidth*y];
        pixels[x+bitmapWidth*y] = newColor;
        while(!stack.empty()) {
            int px = stack.peek()[0];
            int py = stack.peek()[1];
            stack.pop();
            if(px > 0 && pixels[py*bitmapWidth+px-1] == color) {
                pixels[bitmapWidth*py+px-1] = newColor;
                stack.push(new int[] {px-1, py});
            }
            if(py > 0 && pixels[(py-1)*bitmapWidth+px] == color) {
                pixels[bitmapWidth*(py-1)+px] = newColor;
                stack.push(new int[] {px, py-1});
            }
            if(px < (bitmapWidth-1) && pixels[py*bitmapWidth+px+1] == color) {
                pixels[bitmapWidth*py+px+1] = newColor;
                stack.push(new int[] {px+1, py});
            }
            if(py < (bitmapHeight-1) && pixels[(py+1)*bitmapWidth+px] == color) {
                pixels[bitmapWidth*(py+1)+px] = newColor;
                stack.push(new int[] {px, py+1});
            }
        }
    }

    // onDraw is where the bitmap is drawn to the screen
    @Override
    protected void onDraw(Canvas canvas) {
        // If the bitmap is null, don't draw
        if(bitmap == null)
            return;
        // Apply the current matrix (zoom level, translation, etc.)
        canvas.concat(matrix);
        // Draw the (white) background
        canvas.drawRect(new Rect(bitmapX, bitmapY, bitmapX+realWidth, bitmapY+realHeight), backgroundPaint);
        // Draw the onion skinning bitmap (if it exists)
        if(onionBitmap != null)
            canvas.drawBitmap(onionBitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(bitmapX,bitmapY,bitmapX+realWidth,bitmapY+realHeight), onionPaint);
        // Draw the current bitmap
        canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(bitmapX,bitmapY,bitmapX+realWidth,bitmapY+realHeight), paint);
        // If the grid is enabled, draw the gridlines to the screen
        if(bGrid) {
            // The grid line width is one sixteenth of a screen pixel cell, e.g. 1080 / 32 = 33.75
            // / 16 ≈ 2.1; it is computed once here and reset to zero when dimensions change.
            if(gridPaint.getStrokeWidth() == 0)
                gridPaint.setStrokeWidth(((float) realWidth / (float) bitmapWidth) / 16f);
            for (int i = 1; i < bitmapWidth; i++) {
                // Interior lines only, from 1 to width-1, since the bitmap's outer edges need no
                // line.
                canvas.drawLine(bitmapX + realWidth * (float) i / bitmapWidth, bitmapY, bitmapX + (float) i * realWidth / bitmapWidth, bitmapY + realHeight, gridPaint);
            }
            for (int i = 1; i < bitmapHeight; i++) {
                canvas.drawLine(bitmapX, bitmapY + realHeight * (float) i / bitmapHeight, bitmapX + realWidth, bitmapY + (float) i * realHeight / bitmapHeight, gridPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts the touch into a bitmap pixel by undoing pan and zoom, removing the letterbox
        // offset and scaling from realWidth to bitmapWidth; e.g. at zoom 1 with no pan, bitmapX 0,
        // realWidth 1080 and width 32, a touch at x 540 gives 540 * 32 / 1080 = 16. The result may
        // lie outside the bitmap.
        if(event.getPointerCount() == 1) {
            float touchX = event.getX() - values[Matrix.MTRANS_X];
            touchX -= bitmapX*values[Matrix.MSCALE_X];
            touchX *= bitmapWidth;
            touchX /= values[Matrix.MSCALE_X];
            touchX /= realWidth;

            float touchY = event.getY() - values[Matrix.MTRANS_Y];
            touchY -= bitmapY*values[Matrix.MSCALE_Y];
            touchY *= bitmapHeight;
            touchY /= values[Matrix.MSCALE_Y];
            touchY /= realHeight;

            int pixelX = (int) touchX;
            int pixelY = (int) touchY;
            switch (event.getAction()) {
                // User put finger down on the screen
                case MotionEvent.ACTION_DOWN:
                    // Save the current pixels to compare against after the event
                    bitmap.getPixels(regPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    // If we aren't in eyedrop or fill mode, draw a single pixel on the bitmap
                    if (!bEyedrop && !bFill) {
                        // Drawing starts with a single point so a tap with no movement still marks
                        // a pixel.
                        canvas.drawPoint(pixelX, pixelY, drawingMode == 0 ? paint : erasePaint);
                        path.moveTo(pixelX, pixelY);
                    }
                    break;
                // The user moved his or her fingers on the screen
                case MotionEvent.ACTION_MOVE:
                    // If the user is pinching the screen, don't do anything here
                    if(prevSpan != -1)
                        break;
                    // If user is not in eyedrop or fill mode, draw a line to their current point
                    if(!bEyedrop && !bFill) {
                        // Each move draws only the segment from the last point, then restarts the
                        // path at the current point so earlier segments are not redrawn; the extra
                        // point makes sure the end pixel is filled.
                        path.lineTo(pixelX, pixelY);
                        canvas.drawPath(path, drawingMode == 0 ? paint : erasePaint);
                        canvas.drawPoint(pixelX, pixelY, drawingMode == 0 ? paint : erasePaint);
                        path.reset();
                        path.moveTo(pixelX, pixelY);
                    }
                    break;
                // The user lifted his or her fingers off the screen
                case MotionEvent.ACTION_UP:
                    // If the user was pinching, reset the pinch state
                    if(prevSpan != -1) {
                        prevSpan = -1;
                        prevFocusX = -1;
                        prevFocusY = -1;
                        break;
                    }
                    // Handle eyedrop, fill or the end of a stroke
                    if(bEyedrop) {
                        // The eyedrop button's tint is reset and eyedrop mode ends on any
                        // finger-up, even outside the bitmap; transparent pixels are not picked.
                        mainActivity.findViewById(R.id.eyedrop_button).getBackground().setColorFilter(Color.argb(255, 158, 158, 158), PorterDuff.Mode.SRC_ATOP);
                        bEyedrop = false;
                        if (pixelX >= 0 && pixelX < bitmap.getWidth() && pixelY >= 0 && pixelY < bitmap.getHeight()) {
                            int color = bitmap.getPixel(pixelX, pixelY);
                            if (color != Color.TRANSPARENT)
                                mainActivity.setColor(color);
                        }
                    }
                    else {
                        if(bFill) {
                            int[] pixelArray = new int[bitmapWidth*bitmapHeight];
                            // Outside the canvas or already the fill color: nothing to fill or record
                            if (pixelX < 0 || pixelX >= bitmap.getWidth() || pixelY < 0 || pixelY >= bitmap.getHeight() || bitmap.getPixel(pixelX,pixelY) == (drawingMode == 0 ? paint : erasePaint).getColor()) {
                                invalidate();
                                return true;
                            }
                            bitmap.getPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                            // In erase mode the fill color is the erase paint's transparent color,
                            // which setPixels writes directly, so the filled area becomes clear.
                            floodFill(pixelArray, pixelX, pixelY, (drawingMode == 0 ? paint : erasePaint).getColor());
                            bitmap.setPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        }
                        else {
                            path.reset();
                        }
                        // Store the difference between the pixels for the undo/redo system and send to main activity
                        Map<Integer,Integer> oldPixels = new HashMap<>();
                        int pixelArray[] = new int[bitmapWidth*bitmapHeight];
                        bitmap.getPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                        for(int i = 0; i < bitmapWidth*bitmapHeight; i++) {
                            if (regPixels[i] != pixelArray[i])
                                oldPixels.put(i, regPixels[i]);
                        }
                        mainActivity.pushToUndoStack(oldPixels, true);
                        mainActivity.animationView.invalidate();
                    }
                    break;
                default:
                    // Other single-pointer actions return false without redrawing.
                    return false;
            }
        }
        else if (event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            float span = (float) Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
            float focusX = (x1 + x2) / 2;
            float focusY = (y1 + y2) / 2;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Undo half drawn stuff
                    bitmap.setPixels(regPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first two-finger move only records span and focus; after that each move
                    // pans by the focus delta and scales by the span ratio around the focus.
                    if(prevSpan != -1) {
                        matrix.postTranslate(focusX-prevFocusX, focusY-prevFocusY);
                        matrix.postScale(span/prevSpan, span/prevSpan, focusX, focusY);
                        matrix.getValues(values);
                        // Zoom is kept at 1 or more; if either axis drops below 1, both are reset
                        // to 1.
                        if(values[Matrix.MSCALE_X]<1 || values[Matrix.MSCALE_Y]<1) {
                            values[Matrix.MSCALE_Y] = 1;
                            values[Matrix.MSCALE_X] = 1;
                        }
                        // Keeps the content covering the view: translation stays within [view -
                        // view*scale, 0], e.g. a width of 1080 at scale 2 allows x translation
                        // from -1080 to 0.
                        if(values[Matrix.MTRANS_X] > 0)
                            values[Matrix.MTRANS_X] = 0;
                        if(values[Matrix.MTRANS_Y] > 0)
                            values[Matrix.MTRANS_Y] = 0;
                        int viewWidth = getWidth();
                        int viewHeight = getHeight();
                        if(values[Matrix.MTRANS_X]+viewWidth*values[Matrix.MSCALE_X] < viewWidth)
                            values[Matrix.MTRANS_X] = viewWidth-viewWidth*values[Matrix.MSCALE_X];
                        if(values[Matrix.MTRANS_Y]+viewHeight*values[Matrix.MSCALE_Y] < viewHeight)
                            values[Matrix.MTRANS_Y] = viewHeight-viewHeight*values[Matrix.MSCALE_Y];
                        // The clamped values go back into the matrix, so the matrix and the array
                        // stay the same for later touch mapping.
                        matrix.setValues(values);
                    }
                    prevSpan = span;
                    prevFocusX = focusX;
                    prevFocusY = focusY;
                    break;
                }
            }
        }
        invalidate();
        return true;
    }
}
