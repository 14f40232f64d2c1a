/*
 * Exercises the colour tab and the colour picker dialog. Picks go into a newest-first history row
 * that marks the current colour with a white frame, and they reshade the shading buttons. In the
 * picker, the red, green and blue fields (0 to 2), the hex field (3), the saturation/value square
 * and the hue strip update one another as each is typed into or touched. Views are drawn once
 * before their colours are read or touched, as the screen would do.
 */
package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.seltara.pixelstation.colorpicker.ColorPickerHView;
import com.seltara.pixelstation.colorpicker.ColorPickerSVView;

import org.junit.Test;

/** Jobs 10 and 11: the colour tab and the colour picker. */
public class ColorTest extends AppTest {
    private int background(int id) {
        // Colour of a view's ColorDrawable background.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Whether the history view draws its white frame just left of history button {@code index}. */
    private boolean framed(int index) {
        View button = activity.findViewById(R.id.history_button0 + index);
        Bitmap bitmap = draw(activity.findViewById(R.id.historyColorView));
        // The frame is looked for in the 4 columns left of the button's x, at the button's
        // vertical middle.
        return whiteLeftOf(bitmap, (int) button.getX(), 4, (int) (button.getY() + button.getHeight() / 2));
    }

    /** Colour picker: six hex digits typed, the square drawn as the screen would, then OK. */
    private void pickColor(String hex) {
        click(R.id.color_picker_button);
        // Field 3 takes the hex digits. The square is drawn once before OK so it is laid out as on
        // screen.
        field(3).setText(hex);
        draw(fields(ColorPickerSVView.class).get(0));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void historyFillsNewestFirstAndShadingFollows() {
        newCanvas("8", "8");
        int shade = background(R.id.shading_button00);
        // Shading button 0 sets the colour and puts it first in the history. Empty history slots
        // stay disabled.
        click(R.id.shading_button00);
        assertEquals(shade, background(R.id.history_button0));
        assertFalse(activity.findViewById(R.id.history_button1).isEnabled());

        // Shading button 1's colour is kept so the change after the pick can be seen.
        int base = background(R.id.shading_button01);
        pickColor("00ff00");
        // The pick pushes the older shade to slot 1, draws the new colour into slot 0 and frames
        // it.
        int green = canvas().paint.getColor();
        assertEquals(green, background(R.id.history_button0));
        assertEquals(shade, background(R.id.history_button1));
        assertEquals(green, draw(activity.findViewById(R.id.history_button0)).getPixel(5, 5));
        assertTrue(framed(0));
        // The shades are worked out again from green: button 1 now has green at 255 and red under
        // 8.
        assertNotEquals(base, background(R.id.shading_button01));
        assertEquals(0xFF, Color.green(background(R.id.shading_button01)));
        assertTrue(Color.red(background(R.id.shading_button01)) < 8);

        // a colour already there is only framed again, and erase mode goes back to paint
        click(R.id.erase_button);
        // A colour already in the history moves no slots and adds no entry. Only the frame moves,
        // and drawingMode returns from erase to 0.
        click(R.id.history_button1);
        assertEquals(shade, canvas().paint.getColor());
        assertEquals(green, background(R.id.history_button0));
        assertEquals(shade, background(R.id.history_button1));
        assertFalse(activity.findViewById(R.id.history_button2).isEnabled());
        assertTrue(framed(1));
        assertFalse(framed(0));
        assertEquals(0, canvas().drawingMode);
    }

    @Test
    public void pickerFieldsSquareAndStripKeepInStep() {
        newCanvas("8", "8");
        click(R.id.color_picker_button);
        ColorPickerSVView square = fields(ColorPickerSVView.class).get(0);
        ColorPickerHView strip = fields(ColorPickerHView.class).get(0);
        // Opens on red: red field 255, green field 0, hex ff0000.
        assertEquals("255", field(0).getText().toString());
        assertEquals("0", field(1).getText().toString());
        assertEquals("ff0000", field(3).getText().toString());
        draw(square);
        draw(strip);
        assertEquals(0xFF, Color.red(square.getCurrentColor()));
        assertTrue(Color.green(square.getCurrentColor()) < 8);

        // Typing red 0 and green 255 rewrites the hex field to 00ff00.
        field(0).setText("0");
        field(1).setText("255");
        assertEquals("00ff00", field(3).getText().toString());
        // the strip's marker follows the typed hue: green sits two thirds down, red at the top
        Bitmap hue = draw(strip);
        // The strip runs hue from 360 at the top down to 0 at the bottom, so green at 120 sits
        // (360 - 120) / 360 = 2/3 down and blue at 240 sits 1/3 down.
        int markerY = (strip.getHeight() - 1) * 2 / 3;
        assertEquals(Color.WHITE, hue.getPixel(strip.getWidth() / 2, markerY));
        assertNotEquals(Color.WHITE, hue.getPixel(strip.getWidth() / 2, 0));

        field(3).setText("0000ff");
        assertEquals("0", field(0).getText().toString());
        assertEquals("255", field(2).getText().toString());

        // out of range and partial input are ignored
        field(0).setText("300");
        assertEquals("0000ff", field(3).getText().toString());
        field(3).setText("12");
        assertEquals("255", field(2).getText().toString());
        assertEquals("300", field(0).getText().toString());

        // a grey keeps the blue hue of the square and of the strip's marker
        field(3).setText("808080");
        int corner = draw(square).getPixel(square.getWidth() - 1, 0);
        assertTrue(Color.blue(corner) == 0xFF && Color.red(corner) < 4);
        assertEquals(Color.WHITE, draw(strip).getPixel(strip.getWidth() / 2, (strip.getHeight() - 1) / 3));
        field(3).setText("0000ff");

        // touching the strip at the top takes red, touching the square's top left takes white
        draw(square);
        // A single ACTION_DOWN at the strip's top takes hue red; at the square's top-left it takes
        // white.
        touch(strip, strip.getWidth() / 2f, 0);
        assertEquals("255", field(0).getText().toString());
        assertTrue(Integer.parseInt(field(2).getText().toString()) < 8);
        draw(square);
        touch(square, 0, 0);
        assertEquals("ffffff", field(3).getText().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, canvas().paint.getColor());
        assertEquals(Color.WHITE, background(R.id.history_button0));
    }

    private static void touch(View view, float x, float y) {
        // Only ACTION_DOWN is sent, straight to the view, with no matching UP.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void squareAndStripFollowAResize() {
        click(R.id.color_picker_button);
        ColorPickerSVView square = fields(ColorPickerSVView.class).get(0);
        ColorPickerHView strip = fields(ColorPickerHView.class).get(0);
        draw(square);
        draw(strip);
        // the dialog grows after its first draw, as on a rotation
        square.getLayoutParams().height = square.getHeight() * 2;
        square.requestLayout();
        idle();
        draw(square);
        // The bottom-right corner has value 0, so the red field drops below 4.
        touch(square, square.getWidth() - 1, square.getHeight() - 1);
        assertTrue(Integer.parseInt(field(0).getText().toString()) < 4);
        Bitmap hue = draw(strip);
        touch(strip, strip.getWidth() / 2f, strip.getHeight() - 1);
        // Touching the strip's bottom moves its marker there, so the drawn bottom pixel changes.
        assertNotEquals(hue.getPixel(strip.getWidth() / 2, strip.getHeight() - 1), draw(strip).getPixel(strip.getWidth() / 2, strip.getHeight() - 1));
    }

    @Test
    public void squareIsBlackAlongTheBottom() {
        click(R.id.color_picker_button);
        ColorPickerSVView square = fields(ColorPickerSVView.class).get(0);
        // The square is widened to twice its width, then laid out again by idle.
        square.getLayoutParams().width = square.getWidth() * 2;
        square.requestLayout();
        idle();
        Bitmap bitmap = draw(square);
        // Every 7th column of the bottom row is sampled; each should be near black.
        for (int x = 0; x < bitmap.getWidth(); x += 7) {
            int c = bitmap.getPixel(x, bitmap.getHeight() - 1);
            assertTrue(Color.red(c) < 4 && Color.green(c) < 4 && Color.blue(c) < 4);
        }
        // The top-right corner is full red, the hue the picker opens with.
        int hue = bitmap.getPixel(bitmap.getWidth() - 1, 0);
        assertTrue(Color.red(hue) == 0xFF && Color.green(hue) < 4 && Color.blue(hue) < 4);
    }
}
