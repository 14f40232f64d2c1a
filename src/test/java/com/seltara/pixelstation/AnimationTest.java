/*
 * Drives the animation strip of MainActivity through its buttons and checks the results on the
 * frame bitmaps that the strip's thumbnails hold. Each test starts from twoFrames. The frame tests
 * add, pick, move, copy and delete frames, and they follow the picked frame through the white mark
 * that AnimationView draws. Other tests check the play popup, saving the frames as numbered
 * images, and GIF export, whose size and frame delays are read back from the written bytes by gif.
 * The activity, strip and dialog helpers all come from AppTest, and dialog helpers always act on
 * the most recently shown dialog.
 */
package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 15 to 18: frames, play, save as images and GIF export. */
public class AnimationTest extends AppTest {
    /**
     * Opaque red as an ARGB int, the colour a fresh canvas paints with, as the fill in twoFrames
     * shows.
     */
    private static final int RED = 0xFFFF0000;
    /**
     * Folder that the saves write to. The entry counts checked below take it to hold only what the
     * running test wrote.
     */
    private final File home = new File(Environment.getExternalStorageDirectory(), "Pictures/PixelStation");

    /** A red 4x2 frame, then a blank one added from the strip. */
    private void twoFrames() {
        // A 4x2 canvas makes frame 0, whose pixels start transparent.
        newCanvas("4", "2");
        // With fill on, one tap at pixel (0,0) floods the whole empty frame red.
        click(R.id.fill_button);
        stroke(at(frame(0), 0, 0));
        click(R.id.fill_button);
        // The add dialog comes up filled with the current frame's size, so OK adds a blank 4x2
        // frame and picks it.
        click(R.id.addAnimImageView);
        assertEquals("4", field(0).getText().toString());
        assertEquals("2", field(1).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether the strip draws its white frame in the gap left of thumbnail {@code index}. */
    private boolean marked(int index) {
        // Draws the whole strip view, so the scroll view's own onDraw frame is included.
        Bitmap bitmap = draw(activity.animationView);
        // Child positions are relative to the LinearLayout, so the strip's own left is added to
        // get view coordinates.
        int left = strip().getLeft() + strip().getChildAt(index).getLeft();
        // AnimationView draws its frame paddingLeft/2 left of the thumbnail, so scanning
        // paddingLeft columns at mid-height is enough to meet the stroke.
        return whiteLeftOf(bitmap, left, activity.animationView.getPaddingLeft(), bitmap.getHeight() / 2);
    }

    /** Green level that the canvas shows at the centre of pixel (x, y): below 255 where onion skin shows red. */
    private int shownGreen(int x, int y) {
        Bitmap screen = draw(canvas());
        // Both frames are 4x2, so the size of frame 0 gives the screen point for either frame.
        float[] point = at(frame(0), x, y);
        return Color.green(screen.getPixel((int) point[0], (int) point[1]));
    }

    @Test
    public void framesAddPickMoveCopyAndDelete() {
        twoFrames();
        // References are kept so that assertSame can follow each bitmap as it changes place.
        Bitmap red = frame(0), blank = frame(1);
        // The strip holds one child beyond the frames, so two frames give 3 children.
        assertEquals(3, strip().getChildCount());
        assertEquals(4, blank.getWidth());
        assertEquals(0, blank.getPixel(0, 0));
        assertTrue(marked(1));
        assertFalse(marked(0));
        // Onion skin shows the red frame faintly under the blank one, so green drops below 255 but
        // stays above 0xC0.
        int onion = shownGreen(1, 1);
        assertTrue(onion < 0xFF && onion > 0xC0);

        // Tapping a thumbnail picks that frame; idle runs the main-looper work before the mark is
        // checked.
        strip().getChildAt(0).performClick();
        idle();
        assertTrue(marked(0));
        click(R.id.erase_button);
        // The erase stroke lands in the red bitmap itself, so the canvas draws into the picked
        // frame's own bitmap.
        stroke(at(red, 3, 1));
        assertEquals(0, red.getPixel(3, 1));

        // Right moves the picked frame one place on. When it is already last, a second press
        // leaves it where it is.
        click(R.id.right_button);
        assertSame(red, frame(1));
        assertTrue(marked(1));
        click(R.id.right_button);
        assertSame(red, frame(1));
        click(R.id.left_button);
        assertSame(red, frame(0));

        // Copy puts a new bitmap with the same pixels right after the picked frame, pushes the
        // blank frame on to index 2, and picks the copy.
        click(R.id.copy_button);
        Bitmap copy = frame(1);
        assertNotSame(red, copy);
        assertEquals(RED, copy.getPixel(0, 0));
        assertSame(blank, frame(2));
        assertTrue(marked(1));

        // Deleting the copy picks frame 0. The following stroke, still in erase mode, shows that
        // the canvas now edits the red bitmap.
        click(R.id.delete_button);
        assertEquals(3, strip().getChildCount());
        assertTrue(marked(0));
        stroke(at(red, 0, 0));
        assertEquals(0, red.getPixel(0, 0));
        click(R.id.delete_button);
        assertSame(blank, frame(0));
        // Deleting the last frame leaves only the extra child and takes the canvas out of the
        // layout.
        click(R.id.delete_button);
        assertEquals(1, strip().getChildCount());
        assertNull(canvas());
    }

    @Test
    public void playShowsEachFrameForTheDurationAndATapCloses() {
        twoFrames();
        EditText duration = activity.findViewById(R.id.dur_editText);
        // An empty duration is no number, so play opens no popup.
        duration.setText("");
        click(R.id.play_button);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        duration.setText("250");
        click(R.id.play_button);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The popup's first child shows an AnimationDrawable with one entry per frame, and each
        // entry lasts the typed 250 ms.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) ((ViewGroup) pop.getContentView()).getChildAt(0)).getDrawable();
        assertEquals(2, animation.getNumberOfFrames());
        assertEquals(250, animation.getDuration(1));
        assertTrue(animation.isRunning());

        View window = pop.getContentView().getRootView();
        // ACTION_DOWN alone keeps the popup open; only the ACTION_UP that follows closes it.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(pop.isShowing());
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(pop.isShowing());
    }

    @Test
    public void saveAsNumberedImagesFromFrom() {
        twoFrames();
        click(R.id.save_anim_button);
        // Item 0 of the save list is numbered images and item 1 is GIF. Fields 2 and 3 are the
        // first and last numbers, padded to two digits.
        pick(0);
        assertEquals("01", field(2).getText().toString());
        assertEquals("02", field(3).getText().toString());
        // The last number follows the first so the range spans the frame count: 5 + 2 - 1 = 6
        // shows as "06".
        field(2).setText("5");
        assertEquals("06", field(3).getText().toString());
        // The first number follows the last the other way: 10 - 2 + 1 = 9 shows as "09".
        field(3).setText("10");
        assertEquals("09", field(2).getText().toString());
        // A first number that is no number makes OK write nothing under either the old or the
        // typed number.
        field(2).setText("x");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(home, "Untitled09.png").exists());
        assertFalse(new File(home, "Untitledx.png").exists());

        click(R.id.save_anim_button);
        pick(0);
        field(1).setText("walk");
        field(2).setText("7");
        press(DialogInterface.BUTTON_POSITIVE);
        // Frame 0 goes to walk07.png and frame 1 to walk08.png, and nothing else is written.
        Bitmap first = BitmapFactory.decodeFile(new File(home, "walk07.png").getPath());
        assertEquals(RED, first.getPixel(3, 1));
        assertEquals(0, BitmapFactory.decodeFile(new File(home, "walk08.png").getPath()).getPixel(3, 1));
        assertEquals(2, home.list().length);
    }

    /** Width, height, then the delay of each frame, read from the GIF's blocks. */
    private static List<Integer> gif(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // The GIF89a signature. Width and height follow it as little-endian 16-bit words.
        assertEquals("GIF89a", new String(b, 0, 6, "US-ASCII"));
        List<Integer> found = new ArrayList<>();
        found.add(word(b, 6));
        found.add(word(b, 8));
        // The header and logical screen descriptor take 13 bytes. If bit 0x80 of the packed byte
        // is set, a global colour table of 3 << (N+1) bytes follows, where N is the low 3 bits; N
        // = 7 gives 768 bytes.
        int p = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
        // 0x3B is the GIF trailer. Every block up to it is either an extension or an image.
        while (b[p] != 0x3B) {
            if (b[p] == 0x21) {
                // 0xF9 marks a graphic control extension: after the introducer, label, block size
                // and packed byte, its delay word sits at p + 4, in hundredths of a second.
                if ((b[p + 1] & 0xFF) == 0xF9) found.add(word(b, p + 4));
                p += 2;
            } else {
                // An image descriptor is 10 bytes plus an optional local colour table, sized as
                // above, plus one byte of LZW minimum code size.
                p += 10 + ((b[p + 9] & 0x80) != 0 ? 3 << ((b[p + 9] & 7) + 1) : 0) + 1;
            }
            while (b[p] != 0) p += (b[p] & 0xFF) + 1;
            p++;
        }
        return found;
    }

    private static int word(byte[] b, int at) {
        // Little-endian 16-bit word: low byte first.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    @Test
    public void exportAsGifOriginalAndHighQuality() throws Exception {
        twoFrames();
        // a duration that is no number exports nothing
        EditText duration = activity.findViewById(R.id.dur_editText);
        duration.setText("");
        click(R.id.save_anim_button);
        // Item 1 of the save list is GIF export. An empty duration makes OK write no Untitled.gif.
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(home, "Untitled.gif").exists());

        duration.setText("200");
        click(R.id.save_anim_button);
        pick(1);
        field(1).setText("run");
        // With spinner choice 1 the GIF keeps the frame's own 4x2 size. The 200 ms duration is
        // stored as 20 hundredths for each frame.
        fields(Spinner.class).get(0).setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(4, 2, 20, 20), gif(new File(home, "run.gif")));

        click(R.id.save_anim_button);
        pick(1);
        field(1).setText("big");
        press(DialogInterface.BUTTON_POSITIVE);
        List<Integer> big = gif(new File(home, "big.gif"));
        // The default spinner choice exports at the canvas's displayed width from
        // getRealDimensions. The list has 4 entries: width, height and one delay per frame.
        assertEquals((int) canvas().getRealDimensions().first, (int) big.get(0));
        assertEquals(4, big.size());
        assertEquals(2, home.list().length);

        // saving the frame afterwards leaves the GIF whole: the unsaved frame goes to Save As
        click(R.id.save_button);
        // The frame itself was never saved, so Save opens Save As named Untitled and leaves
        // big.gif byte-for-byte as it was.
        assertEquals("Untitled", field(1).getText().toString());
        assertEquals(big, gif(new File(home, "big.gif")));
    }
}
