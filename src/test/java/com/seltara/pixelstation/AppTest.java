package com.seltara.pixelstation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as the launcher does and drives it through its own controls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, as a launch does.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    protected static void idle() {
        // Robolectric's main looper runs posted work only when idled, so every UI step here is
        // followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item {@code which} of the latest dialog's list. */
    protected static void pick(int which) {
        // A null view is enough: position and id are both the item index.
        dialog().getListView().performItemClick(null, which, which);
        idle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest dialog. */
    protected static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The latest dialog's views of a type, in layout order: fields(EditText.class).get(0) is its first field. */
    protected static <T extends View> List<T> fields(Class<T> type) {
        return fields(dialog(), type);
    }

    protected static <T extends View> List<T> fields(AlertDialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Searching from the decor view finds both the alert's own views and any custom layout set
        // into it.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    protected static EditText field(int index) {
        return fields(EditText.class).get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // This is a depth-first walk, parent before children, so the list comes out in layout
        // order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Home tab New, then the size typed into the dialog and OK. */
    protected void newCanvas(String width, String height) {
        click(R.id.new_button);
        field(0).setText(width);
        field(1).setText(height);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    protected DrawingView canvas() {
        // The canvas is top_layout's first child. getChildAt returns null when no canvas is open,
        // which tests check for.
        return (DrawingView) ((ViewGroup) activity.findViewById(R.id.top_layout)).getChildAt(0);
    }

    protected LinearLayout strip() {
        // The thumbnail LinearLayout is the scroll view's only child.
        return (LinearLayout) activity.animationView.getChildAt(0);
    }

    /** The bitmap of frame {@code index}, as its thumbnail in the strip shows it. */
    protected Bitmap frame(int index) {
        // Tests treat this bitmap as the frame itself: strokes must change it, and assertSame
        // tracks frames as they move.
        return ((BitmapDrawable) ((ImageView) strip().getChildAt(index)).getDrawable()).getBitmap();
    }

    /** Screen position of the centre of pixel (x, y) of the current frame, at 1x zoom. */
    protected float[] at(Bitmap frame, int x, int y) {
        Pair<Integer, Integer> real = canvas().getRealDimensions();
        // The canvas image is centred in the view, so its top-left corner sits half the spare
        // space in.
        float left = (canvas().getWidth() - real.first) / 2f, top = (canvas().getHeight() - real.second) / 2f;
        // Each pixel spans real size over frame size. With a real width of 400 and a frame width
        // of 4, pixel 1's centre is left + 1.5 * 100.
        return new float[]{left + (x + 0.5f) * real.first / frame.getWidth(), top + (y + 0.5f) * real.second / frame.getHeight()};
    }

    protected void touch(int action, float[] point) {
        // The event is recycled after dispatch, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
        canvas().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view drawn into a bitmap of its own size, as the screen would show it. */
    protected static Bitmap draw(View view) {
        // The bitmap is exactly the view's size. A view not yet laid out has zero size, and
        // createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether row y holds a mostly opaque white pixel in the {@code span} columns just left of {@code left}. */
    protected static boolean whiteLeftOf(Bitmap bitmap, int left, int span, int y) {
        // Columns left - span to left - 1 are checked. left must be at least span, or getPixel
        // throws.
        for (int x = left - span; x < left; x++)
            if (Color.alpha(bitmap.getPixel(x, y)) > 0x80 && (bitmap.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) return true;
        return false;
    }

    /** A one-finger stroke through the given screen points. */
    protected void stroke(float[]... points) {
        // The first point goes down, the middle points move, and the last point is lifted where it
        // already is. One point makes a tap, and an empty call throws.
        touch(MotionEvent.ACTION_DOWN, points[0]);
        for (int i = 1; i < points.length; i++) touch(MotionEvent.ACTION_MOVE, points[i]);
        touch(MotionEvent.ACTION_UP, points[points.length - 1]);
        idle();
    }
}
