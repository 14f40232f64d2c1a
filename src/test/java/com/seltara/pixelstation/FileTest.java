/*
 * Covers opening images from the file list dialog, saving over an opened file, and Save As with a
 * chosen or newly made folder. Fixture images are written into Pictures/PixelStation under
 * external storage before the dialogs are driven. Each list row holds an icon, a name and a
 * checkbox; the folder path shows above the list. Icons load off the main thread, so list() polls
 * until every row has one. Results are checked on the frames and by decoding the written files.
 */
package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Jobs 12 to 14: open, save and save as. */
public class FileTest extends AppTest {
    private final File home = new File(Environment.getExternalStorageDirectory(), "Pictures/PixelStation");

    private File image(String name, int width, int height, int color) throws IOException {
        // Writes a solid-colour bitmap as PNG when the name ends in .png and as JPEG otherwise, so
        // notes.txt holds JPEG bytes.
        home.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(home, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The rows of the latest file list dialog, once each row shows its icon. */
    private static ListView list() throws InterruptedException {
        ListView list = fields(ListView.class).get(0);
        // Polls up to 250 times, 20 ms apart (about 5 s). Each pass runs the main looper and
        // checks that rows exist and every row's icon is set.
        for (int wait = 0; wait < 250; wait++) {
            idle();
            boolean loaded = list.getChildCount() > 0;
            for (int i = 0; i < list.getChildCount(); i++)
                loaded &= ((ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getDrawable() != null;
            if (loaded) return list;
            Thread.sleep(20);
        }
        throw new AssertionError("thumbnails not loaded");
    }

    /** The folder that the latest file list dialog shows, above its list. */
    private static String path(ListView list) {
        // The path text is the first child of the list's parent.
        return ((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).getText().toString();
    }

    private static String row(ListView list, int index) {
        return ((TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    @Test
    public void openLoadsCheckedImagesAsFrames() throws Exception {
        image("b.jpg", 3, 3, 0xFF0000FF);
        image("a.png", 2, 2, 0xFFFF0000);
        click(R.id.open_button);
        ListView list = list();
        // Row 0 is "../" and images are sorted by name, so a.png comes before b.jpg.
        assertEquals("a.png", row(list, 1));
        // Clicking a row checks it. OK loads the checked images as frames in row order: a.png (2x2
        // red), then b.jpg (3 wide).
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, strip().getChildCount());
        assertEquals(0xFFFF0000, frame(0).getPixel(1, 1));
        assertEquals(3, frame(1).getWidth());
        stroke(at(frame(0), 0, 0));
        // A stroke on a loaded frame can be undone back to the file's pixels.
        click(R.id.undo_button);
        assertEquals(0xFFFF0000, frame(0).getPixel(0, 0));
        assertTrue(canvas().isShown());
    }

    @Test
    public void openListsFoldersThenImagesAndWalksFolders() throws Exception {
        image("z.png", 2, 2, 0xFF00FF00);
        image("notes.txt", 1, 1, 0);
        new File(home, "sub").mkdirs();
        click(R.id.open_button);
        ListView list = list();
        // notes.txt is left out. "../" comes first, then the folder, then images. Folder rows hide
        // their checkbox.
        assertEquals(3, list.getCount());
        assertEquals("../", row(list, 0));
        assertEquals("sub/", row(list, 1));
        assertEquals("z.png", row(list, 2));
        assertEquals(View.GONE, ((ViewGroup) list.getChildAt(1)).getChildAt(2).getVisibility());
        assertTrue(((ImageView) ((ViewGroup) list.getChildAt(2)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // Clicking a folder row lists that folder, where only "../" shows. Clicking "../" goes
        // back up.
        list.getChildAt(1).performClick();
        list = list();
        assertEquals(1, list.getCount());
        assertEquals(new File(home, "sub").getPath(), path(list));
        list.getChildAt(0).performClick();
        list = list();
        assertEquals("z.png", row(list, 2));

        // Open with nothing checked does nothing
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(canvas());
        assertEquals(1, strip().getChildCount());
        assertFalse(((CheckBox) ((ViewGroup) list.getChildAt(2)).getChildAt(2)).isChecked());
    }

    @Test
    public void saveWritesOverTheFileAndItsScaledCopy() throws Exception {
        File file = image("art.png", 4, 4, 0xFFFF0000);
        click(R.id.open_button);
        list().getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The displayed size, which names the scaled copy art_W_H.png.
        int width = canvas().getRealDimensions().first, height = canvas().getRealDimensions().second;
        // The copy is pre-made as 1x1 white so that Save has a file to write over.
        File copy = image("art_" + width + "_" + height + ".png", 1, 1, 0xFFFFFFFF);
        click(R.id.erase_button);
        stroke(at(frame(0), 0, 0));
        // Save writes the opened file at its own size and the copy at the displayed size, red at
        // its far corner.
        click(R.id.save_button);
        assertEquals(0, BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0));
        assertEquals(0xFFFF0000, BitmapFactory.decodeFile(file.getPath()).getPixel(3, 3));
        Bitmap scaled = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(width, scaled.getWidth());
        assertEquals(0xFFFF0000, scaled.getPixel(width - 1, height - 1));
    }

    @Test
    public void saveOfANewFrameGoesToSaveAs() {
        newCanvas("4", "4");
        // A new canvas has no file, so Save opens Save As named Untitled in field 1, and OK writes
        // Untitled.png.
        click(R.id.save_button);
        assertEquals("Untitled", field(1).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(home, "Untitled.png").exists());
    }

    @Test
    public void saveAsWritesOriginalAndDisplayedSizeInAChosenNewFolder() throws Exception {
        newCanvas("4", "2");
        click(R.id.fill_button);
        // With fill on, one tap turns the whole 4x2 frame red.
        stroke(at(frame(0), 1, 1));
        click(R.id.save_as_button);
        // References are kept to both dialogs because dialog() only ever returns the latest one.
        androidx.appcompat.app.AlertDialog saveAs = dialog();
        field(0).performClick();
        androidx.appcompat.app.AlertDialog chooser = dialog();
        ListView folders = list();
        // The neutral button opens a new-folder dialog. OK creates Sprites and the chooser then
        // lists it.
        press(DialogInterface.BUTTON_NEUTRAL);
        field(0).setText("Sprites");
        press(DialogInterface.BUTTON_POSITIVE);
        File folder = new File(home, "Sprites");
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), path(folders));
        // The chooser's OK fills the folder field of Save As.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(folder.getPath(), fields(saveAs, EditText.class).get(0).getText().toString());

        // an empty name saves nothing
        fields(saveAs, EditText.class).get(1).setText("");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, folder.list().length);

        click(R.id.save_as_button);
        // A fresh Save As starts in home again, since the earlier one wrote nothing.
        assertEquals(home.getPath(), field(0).getText().toString());
        field(0).setText(folder.getPath());
        field(1).setText("hero");
        // With both spinners at choice 1 the save writes hero.jpg at 4x2 and a displayed-size
        // hero_W_H.jpg. JPEG is lossy, so the red check uses thresholds.
        fields(Spinner.class).get(0).setSelection(1);
        fields(Spinner.class).get(1).setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        int width = canvas().getRealDimensions().first, height = canvas().getRealDimensions().second;
        Bitmap saved = BitmapFactory.decodeFile(new File(folder, "hero.jpg").getPath());
        assertEquals(4, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(1, 1)) > 0xF0 && Color.green(saved.getPixel(1, 1)) < 0x10);
        assertEquals(height, BitmapFactory.decodeFile(new File(folder, "hero_" + width + "_" + height + ".jpg").getPath()).getHeight());
        assertEquals(2, folder.list().length);
    }
}
