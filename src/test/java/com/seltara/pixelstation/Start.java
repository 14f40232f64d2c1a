package com.seltara.pixelstation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (README: mvn -q test -Dtest=Start): MainActivity launched under Robolectric,
 * its window and the Welcome dialog over it drawn into target/screenshot.png.
 */
public class Start extends AppTest {
    @Test
    public void screenshot() throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Scrim: alpha 0x99 is 153/255, about 60% black, dimming the window before the dialog is
        // drawn over it.
        canvas.drawColor(0x99000000);
        View welcome = dialog().getWindow().getDecorView();
        // Centres the dialog, so a 1080-wide window and 900-wide dialog give an x offset of 90.
        canvas.translate((root.getWidth() - welcome.getWidth()) / 2f, (root.getHeight() - welcome.getHeight()) / 2f);
        welcome.draw(canvas);
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
