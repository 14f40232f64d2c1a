/*
 * Drives the canvas and its tools through MainActivity's buttons and synthetic touch events. The
 * tests cover new-canvas sizes and rejected sizes, paint and erase strokes, fill, eyedrop into the
 * colour history, pinch zoom, the grid, undo and redo with the back key, and clear. Each test
 * makes a canvas first. Pixels are then read straight from frame(0), the bitmap the canvas draws
 * into. Touch points come from AppTest.at, which maps pixel centres to the screen at 1x zoom.
 */
package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

/** Jobs 2 to 9: the canvas, its tools and undo. */
public class CanvasTest extends AppTest {
    private static final int RED = 0xFFFF0000;

    @Test
    public void newCanvasOfTypedSize() {
        // At launch the latest dialog is a list whose item 0 leads to the size dialog, so no
        // button click is needed.
        pick(0);
        field(0).setText("16");
        field(1).setText("8");
        press(DialogInterface.BUTTON_POSITIVE);
        // The new canvas becomes the first child of top_layout, and its pixels start transparent.
        assertSame(canvas().getParent(), activity.findViewById(R.id.top_layout));
        Bitmap frame = frame(0);
        assertEquals(16, frame.getWidth());
        assertEquals(8, frame.getHeight());
        assertEquals(0, frame.getPixel(3, 3));
        // One frame plus the strip's extra child.
        assertEquals(2, strip().getChildCount());
    }

    @Test
    public void emptyTextOrZeroSizeIsIgnored() {
        // Empty, non-numeric and zero sizes each leave no canvas and no frame. Every attempt opens
        // its own fresh dialog.
        for (String[] size : new String[][]{{"", "8"}, {"8", ""}, {"x", "8"}, {"0", "8"}, {"8", "0"}}) {
            newCanvas(size[0], size[1]);
            assertNull(canvas());
            assertEquals(1, strip().getChildCount());
        }
    }

    @Test
    public void strokePaintsThenEraseModeClears() {
        newCanvas("16", "16");
        Bitmap frame = frame(0);
        // Only three touch points are given, yet x = 2..10 all turn red, so the stroke joins the
        // points in between. The line stays one pixel wide and ends at the last point.
        stroke(at(frame, 2, 2), at(frame, 6, 2), at(frame, 10, 2));
        for (int x = 2; x <= 10; x++) assertEquals(RED, frame.getPixel(x, 2));
        assertEquals(0, frame.getPixel(2, 3));
        assertEquals(0, frame.getPixel(11, 2));

        click(R.id.erase_button);
        stroke(at(frame, 2, 2), at(frame, 6, 2));
        for (int x = 2; x <= 6; x++) assertEquals(0, frame.getPixel(x, 2));
        assertEquals(RED, frame.getPixel(7, 2));

        // The first undo takes back the erase stroke and the second takes back the paint stroke.
        click(R.id.undo_button);
        for (int x = 2; x <= 10; x++) assertEquals(RED, frame.getPixel(x, 2));
        click(R.id.undo_button);
        assertEquals(0, frame.getPixel(6, 2));
    }

    @Test
    public void fillFillsTheClosedAreaOnly() {
        newCanvas("16", "16");
        Bitmap frame = frame(0);
        // A red line down column 5 splits the frame into two closed areas.
        stroke(at(frame, 5, 0), at(frame, 5, 15));
        click(R.id.fill_button);
        // Fill from (10,4) floods only the right-hand area, from (6,0) to (15,15), and stops at
        // the line.
        stroke(at(frame, 10, 4));
        assertEquals(RED, frame.getPixel(15, 15));
        assertEquals(RED, frame.getPixel(6, 0));
        assertEquals(0, frame.getPixel(4, 4));

        // a tap on the fill colour records no step: undo then takes back the fill itself
        stroke(at(frame, 12, 12));
        click(R.id.undo_button);
        assertEquals(0, frame.getPixel(15, 15));
        assertEquals(RED, frame.getPixel(5, 9));
    }

    @Test
    public void eyedropTakesTheColourUnderTheTap() {
        newCanvas("16", "16");
        Bitmap frame = frame(0);
        stroke(at(frame, 3, 3));
        // A shading button changes the paint colour to a shade that is not red.
        click(R.id.shading_button02);
        int shade = canvas().paint.getColor();
        assertTrue(shade != RED);

        click(R.id.eyedrop_button);
        // Eyedrop on a transparent pixel keeps the current colour and paints nothing.
        stroke(at(frame, 8, 8));
        assertEquals(shade, canvas().paint.getColor());
        assertEquals(0, frame.getPixel(8, 8));

        click(R.id.eyedrop_button);
        // Taking red from (3,3) also puts red first in the history, and the next tap at (9,9)
        // paints again.
        stroke(at(frame, 3, 3));
        assertEquals(RED, canvas().paint.getColor());
        assertEquals(RED, history(0));
        stroke(at(frame, 9, 9));
        assertEquals(RED, frame.getPixel(9, 9));
    }

    private int history(int index) {
        // Reads the colour of history button index, taking the buttons' ids to follow one another
        // from history_button0.
        return ((ColorDrawable) activity.findViewById(R.id.history_button0 + index).getBackground()).getColor();
    }

    @Test
    public void pinchZoomsAndStrokesStillLandUnderTheFinger() {
        newCanvas("16", "16");
        Bitmap frame = frame(0);
        float cx = canvas().getWidth() / 2f, cy = canvas().getHeight() / 2f;
        // pinching together stays at 1x
        pinch(cx, cy, 60, 20);
        stroke(at(frame, 3, 3));
        assertEquals(RED, frame.getPixel(3, 3));

        // Half-distance doubles from 20 to 40, giving 2x about the centre. A pixel d from the
        // centre then shows at 2d, which is the point the next line touches.
        pinch(cx, cy, 20, 40);
        float[] pixel = at(frame, 12, 4);
        stroke(new float[]{cx + (pixel[0] - cx) * 2, cy + (pixel[1] - cy) * 2});
        assertEquals(RED, frame.getPixel(12, 4));
        assertEquals(0, frame.getPixel(14, 2));
        assertEquals(0, frame.getPixel(8, 8));
    }

    /** Two fingers on a horizontal line through (cx, cy), moved from half-distance d0 to d1. */
    private void pinch(float cx, float cy, float d0, float d1) {
        // First finger down alone, then the second pointer is added with index 1 packed into the
        // action. Both move from d0 to d1, then lift in reverse order.
        touch(MotionEvent.ACTION_DOWN, new float[]{cx - d0, cy});
        two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0);
        two(MotionEvent.ACTION_MOVE, cx, cy, d0);
        two(MotionEvent.ACTION_MOVE, cx, cy, d1);
        two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1);
        touch(MotionEvent.ACTION_UP, new float[]{cx - d1, cy});
        idle();
    }

    private void two(int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = i == 0 ? cx - d : cx + d;
            coords[i].y = cy;
        }
        // Two-pointer event with zero down time, meta and button state, unit x and y precision,
        // and zero device, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void gridButtonShowsAndHidesTheGrid() {
        newCanvas("16", "16");
        // the line between pixel columns 0 and 1
        int x = (int) ((at(frame(0), 0, 8)[0] + at(frame(0), 1, 8)[0]) / 2), y = (int) at(frame(0), 0, 8)[1];
        // Red stays 255 at the edge without the grid and drops below 0x80 with it. darkest checks
        // one column either side because the int cast may miss a thin line.
        assertEquals(0xFF, darkest(x, y));
        click(R.id.grid_button);
        assertTrue(darkest(x, y) < 0x80);
        click(R.id.grid_button);
        assertEquals(0xFF, darkest(x, y));
    }

    /** The lowest red level that the canvas shows around (x, y), one column either side. */
    private int darkest(int x, int y) {
        Bitmap screen = draw(canvas());
        return Math.min(Color.red(screen.getPixel(x - 1, y)), Math.min(Color.red(screen.getPixel(x, y)), Color.red(screen.getPixel(x + 1, y))));
    }

    @Test
    public void undoRedoAndBackStepThroughStrokes() {
        newCanvas("8", "8");
        Bitmap frame = frame(0);
        stroke(at(frame, 1, 1));
        stroke(at(frame, 2, 2));
        click(R.id.undo_button);
        assertEquals(0, frame.getPixel(2, 2));
        assertEquals(RED, frame.getPixel(1, 1));
        click(R.id.redo_button);
        assertEquals(RED, frame.getPixel(2, 2));

        // A full back press undoes one stroke, like the undo button, and the activity is not
        // finishing afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(0, frame.getPixel(2, 2));

        // a new stroke empties redo
        stroke(at(frame, 3, 3));
        click(R.id.redo_button);
        assertEquals(0, frame.getPixel(2, 2));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearIsUndoable() {
        newCanvas("8", "8");
        Bitmap frame = frame(0);
        // Points (1,1) and (6,6) give a diagonal, so pixels (i,i) for i = 1..6 are red.
        stroke(at(frame, 1, 1), at(frame, 6, 6));
        // Clear empties every pixel, yet undo brings the diagonal back and redo clears it again.
        click(R.id.clear_button);
        for (int i = 0; i < 8; i++) assertEquals(0, frame.getPixel(i, i));
        click(R.id.undo_button);
        for (int i = 1; i <= 6; i++) assertEquals(RED, frame.getPixel(i, i));
        click(R.id.redo_button);
        assertEquals(0, frame.getPixel(3, 3));
    }
}
