/*
 * Runs a pixel-art editor. A four-page tab pager holds a home toolbar, a color palette, an
 * animation strip and an about page, and one DrawingView in the top layout edits the bitmap of the
 * selected frame. Frames are kept in pixelArts in animation order, with currentIndex naming the
 * open one, and each frame's thumbnail sits at the same index in the strip's first child layout,
 * so every reorder, insert or delete changes both together. Edits come back from the drawing view
 * as pixel maps that fill per-frame undo and redo stacks. Dialogs built in code create, open, save
 * and export frames as PNG, JPEG, numbered image sets or an animated GIF, and each chosen color
 * feeds a history row and a shading grid.
 */
package com.seltara.pixelstation;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.seltara.pixelstation.colorpicker.ColorPickerHView;
import com.seltara.pixelstation.colorpicker.ColorPickerSVView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {
	/**
	 * Created once in onCreate and reused for every frame; create() swaps the bitmap it edits, and
	 * it is attached to top_layout only when the first frame appears.
	 */
	private DrawingView drawingView;
	/**
	 * Eight recent-color slots bound by ColorFragment; a disabled button marks a slot that has
	 * never held a color, and pushColorToHistory fills the row from index 0.
	 */
	private Button[] history;
	/**
	 * Current paint color, starting as red; ColorFragment seeds the shading grid from it and the
	 * color picker opens on it.
	 */
	private int color = Color.RED;
	private HistoryColorView historyColorView;
	/**
	 * Two rows of three derived shades, filled by setShadingColors; the middle column of both rows
	 * holds the adjusted base color.
	 */
	private Button[][] shading;
	/**
	 * Frames in animation order; index i here must match child i of the thumbnail strip and the
	 * index used by setAnimRect.
	 */
	private List<PixelArt> pixelArts;
	/**
	 * -1 means no frame is open; save, saveAs, undo, redo, clearCanvas, copyAnim, saveAnim and
	 * exportAsGif all return early on a negative value.
	 */
	private int currentIndex = -1;
	/**
	 * Directory last shown by a file browser dialog; the "New" folder handlers create their folder
	 * inside whatever path this holds at that moment.
	 */
	private File currentDir;
	/**
	 * Holds this activity so the many anonymous listeners can pass it as a Context without
	 * qualifying the outer instance.
	 */
	private MainActivity mainActivity;
	/**
	 * Shared guard raised while code itself writes into the picker or frame-range fields, so their
	 * TextWatchers skip those writes instead of reacting to them and bouncing values back and
	 * forth.
	 */
	private boolean ignoreTextChanged = false;
	/**
	 * Bound by AnimationFragment when its view is created; its first child is the LinearLayout
	 * that holds one thumbnail per frame.
	 */
	public AnimationView animationView;
	
	/**
	 * Home tab: inflates its layout and resizes its direct ImageButton children to the screen
	 * width.
	 */
	public static class HomeFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // Inflate the layout for this fragment
		    View view = inflater.inflate(R.layout.fragment_home, container, false);
			
			scaleUi(view);
			
		    return view;
		}
		
		/**
		 * Scales only the direct children of the root, with no recursion, by the ratio of the
		 * screen width to a 1080-pixel reference; on a 540-pixel-wide screen the factor is 0.5, so
		 * a 150-pixel button with 20-pixel margins becomes 75 pixels with 10-pixel margins.
		 */
		private void scaleUi(View view) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			float screenWidth = metrics.widthPixels;
			final float refWidth = 1080f;
			float widthScale = screenWidth / refWidth;
			// Fragments are scaled uniformly by the width ratio
			float heightScale = widthScale;
			
			// Because heightScale is copied from widthScale, this test passes only when the width
			// factor differs from exactly 1, so a 1080-pixel-wide screen leaves the layout
			// untouched.
			if(widthScale != heightScale || widthScale != 1f) {
				ViewGroup layout = (ViewGroup) view;
				final int count = layout.getChildCount();
				for (int i = 0; i <= count; i++) {
					View v = layout.getChildAt(i);
					if(v instanceof ImageButton) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
						// The compound assignment casts the float product back to int, truncating
						// any fraction.
						params.width *= widthScale;
						params.height *= heightScale;
						params.leftMargin *= widthScale;
						params.rightMargin *= widthScale;
						params.topMargin *= heightScale;
						params.bottomMargin *= heightScale;
						v.setLayoutParams(params);
					}
				}
			}
		}
	}
	
	/**
	 * Palette tab: binds the history and shading buttons into the activity's fields, paints the
	 * shading grid for the current color, then resizes the layout.
	 */
	public static class ColorFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // Inflate the layout for this fragment
		    View view = inflater.inflate(R.layout.fragment_color, container, false);
			
			// The fragment reaches into MainActivity's private fields directly, which works
			// because it is a nested class and is only created by TabsAdapter inside that
			// activity.
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.historyColorView = view.findViewById(R.id.historyColorView);
			mainActivity.history = new Button[]{
				view.findViewById(R.id.history_button0),
				view.findViewById(R.id.history_button1),
				view.findViewById(R.id.history_button2),
				view.findViewById(R.id.history_button3),
				view.findViewById(R.id.history_button4),
				view.findViewById(R.id.history_button5),
				view.findViewById(R.id.history_button6),
				view.findViewById(R.id.history_button7)};
			// Row 0 and row 1 of the shading grid, three buttons each; setShadingColors addresses
			// them as [row][column].
			mainActivity.shading = new Button[][]{
				{view.findViewById(R.id.shading_button00), view.findViewById(R.id.shading_button01), view.findViewById(R.id.shading_button02)},
				{view.findViewById(R.id.shading_button10), view.findViewById(R.id.shading_button11), view.findViewById(R.id.shading_button12)}};
			// Has to run after shading is assigned, since setShadingColors reads and writes those
			// buttons.
			mainActivity.setShadingColors(mainActivity.color);
			
			scaleUi(view);
			
		    return view;
		}
		
		/**
		 * Walks the whole tree recursively: image views and buttons get their size and margins
		 * scaled, nested layouts get margins and padding scaled and are then descended into.
		 * ImageButton is a subclass of ImageView, so image buttons take the first branch.
		 */
		private void scaleUi(View view) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			float screenWidth = metrics.widthPixels;
			final float refWidth = 1080f;
			float widthScale = screenWidth / refWidth;
			// Fragments are scaled uniformly by the width ratio
			float heightScale = widthScale;
			
			if(widthScale != heightScale || widthScale != 1f) {
				ViewGroup layout = (ViewGroup) view;
				final int count = layout.getChildCount();
				for (int i = 0; i <= count; i++) {
					View v = layout.getChildAt(i);
					if(v instanceof ImageView) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
						params.width *= widthScale;
						params.height *= heightScale;
						params.leftMargin *= widthScale;
						params.rightMargin *= widthScale;
						params.topMargin *= heightScale;
						params.bottomMargin *= heightScale;
						v.setLayoutParams(params);
					} else if(v instanceof Button) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
						params.width *= Math.min(widthScale, heightScale);
						params.height *= Math.min(widthScale, heightScale);
						params.leftMargin *= widthScale;
						params.rightMargin *= widthScale;
						params.topMargin *= heightScale;
						params.bottomMargin *= heightScale;
						v.setLayoutParams(params);
					} else if(v instanceof ViewGroup) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
						params.leftMargin *= widthScale;
						params.rightMargin *= widthScale;
						params.topMargin *= heightScale;
						params.bottomMargin *= heightScale;
						v.setLayoutParams(params);
						
						// Padding is rescaled once per pass, and the int cast truncates, e.g.
						// 15-pixel padding at factor 0.5 becomes 7.
						v.setPadding((int)(v.getPaddingLeft() * widthScale), (int)(v.getPaddingTop() * heightScale), (int)(v.getPaddingRight() * widthScale), (int)(v.getPaddingBottom() * heightScale));
						
						scaleUi(v);
					}
				}
			}
		}
	}
	
	/**
	 * Animation tab: binds animationView into the activity, loads the add-frame icon from the
	 * app's assets, and resizes the layout.
	 */
	public static class AnimationFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // Inflate the layout for this fragment
		    View view = inflater.inflate(R.layout.fragment_animation, container, false);
			
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.animationView = view.findViewById(R.id.animationView);
			ImageView addAnimImageView = view.findViewById(R.id.addAnimImageView);
			// The icon is read from the assets folder; if opening or decoding throws an
			// IOException it is swallowed and the image view is left without a drawable.
			InputStream ims = null;
			try {
				ims = mainActivity.getAssets().open("addanim.png");
				Drawable d = Drawable.createFromStream(ims, null);
				addAnimImageView.setImageDrawable(d);
				ims.close();
			} catch(IOException ex) {}
			
			scaleUi(view);
			
		    return view;
		}
		
		private void scaleUi(View view) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			float screenWidth = metrics.widthPixels;
			final float refWidth = 1080f;
			float widthScale = screenWidth / refWidth;
			// Fragments are scaled uniformly by the width ratio
			float heightScale = widthScale;
			
			// Returns early when the width factor is exactly 1, the same condition the other
			// fragments test the other way round.
			if(widthScale == heightScale && widthScale == 1f) return;
			
			ViewGroup layout = (ViewGroup) view;
			final int count = layout.getChildCount();
			for (int i = 0; i <= count; i++) {
				View v = layout.getChildAt(i);
				// Image buttons get size and margins scaled; layouts get margins and padding
				// scaled and are searched recursively for more image buttons.
				if(v instanceof ImageButton) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
					params.width *= widthScale;
					params.height *= heightScale;
					params.leftMargin *= widthScale;
					params.rightMargin *= widthScale;
					params.topMargin *= heightScale;
					params.bottomMargin *= heightScale;
					v.setLayoutParams(params);
				} else if(v instanceof ViewGroup) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
					
					// Special treatment for AnimationView
					if(v instanceof AnimationView) {
						// Only scale the height because width is determined by widthScale
						params.height *= heightScale;
					}
					
					params.leftMargin *= widthScale;
					params.rightMargin *= widthScale;
					params.topMargin *= heightScale;
					params.bottomMargin *= heightScale;
					v.setLayoutParams(params);
					
					v.setPadding((int)(v.getPaddingLeft() * widthScale), (int)(v.getPaddingTop() * heightScale), (int)(v.getPaddingRight() * widthScale), (int)(v.getPaddingBottom() * heightScale));
					
					scaleUi(v);
				}
			}
		}
	}
	
	/**
	 * About tab: turns two HTML anchors into tappable links.
	 */
	public static class AboutFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // Inflate the layout for this fragment
		    View view = inflater.inflate(R.layout.fragment_about, container, false);
			
			TextView tv = view.findViewById(R.id.studio_s_textView);
			TextView emailTextView = view.findViewById(R.id.email_textView);
			// LinkMovementMethod is what routes taps on the anchor spans produced by Html.fromHtml
			// to their targets; without it the text would render but not respond.
			tv.setClickable(true);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			String text = "<a href=\"https://studio.example/apps\">Example Studio</a>";
			tv.setText(Html.fromHtml(text));
			
			emailTextView.setClickable(true);
			emailTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String emailLink = "<a href=\"mailto:support@studio.example?subject=Pixel Station Support\">Pixel Station Support</a>";
			emailTextView.setText(Html.fromHtml(emailLink));
			emailTextView.setLinkTextColor(Color.WHITE);
		    return view;
		}
	}
	
	/**
	 * Supplies the four tab pages; each call to getItem builds a fresh fragment for positions 0 to
	 * 3.
	 */
	public class TabsAdapter extends FragmentPagerAdapter {
		public Fragment[] fragments;
			
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Must match the four cases of getItem and the four getTabAt calls in onCreate.
			return 4;
		}
		
		@Override
		public Fragment getItem(int position) {
			switch(position) {
			case 0:
				return new HomeFragment();
			case 1:
				return new ColorFragment();
			case 2:
				return new AnimationFragment();
			case 3:
				return new AboutFragment();
			}
			return fragments[position];
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are left blank because onCreate replaces every tab with an icon view.
			return "";
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Builds the tab pager and its icon tabs, asks for storage permissions, creates the drawing
	 * view and its frame list, then opens the welcome dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainActivity = this;
		
		ViewPager viewPager = findViewById(R.id.viewPager);
		TabsAdapter tabsAdapter = new TabsAdapter(getSupportFragmentManager());
		TabLayout tabLayout = findViewById(R.id.tabLayout);

		viewPager.setAdapter(tabsAdapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// A limit of 3 keeps all four pages alive at once, so fields bound by fragments, such as
		// history, shading and animationView, stay attached while their tab is not shown.
		viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
		
		ImageView tabImageView = new ImageView(this);
		tabImageView.setImageResource(R.drawable.home);
		// setupWithViewPager has just created one tab per page, so indexes 0 to 3 exist here.
		tabLayout.getTabAt(0).setCustomView(tabImageView);
		tabImageView = new ImageView(this);
		tabImageView.setImageResource(R.drawable.palette);
		tabLayout.getTabAt(1).setCustomView(tabImageView);
		tabImageView = new ImageView(this);
		tabImageView.setImageResource(R.drawable.movie);
		tabLayout.getTabAt(2).setCustomView(tabImageView);
		tabImageView = new ImageView(this);
		tabImageView.setImageResource(R.drawable.information);
		tabLayout.getTabAt(3).setCustomView(tabImageView);
		
        // Legacy write permission is asked for only on API levels from M through Q, where runtime
        // permissions exist and that permission still applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			Toast.makeText(mainActivity, "Permission to access photos is required for loading images", Toast.LENGTH_LONG).show();
        }
        
		// The media-images permission is asked for on every API level, independent of the check
		// above.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 0);
			Toast.makeText(mainActivity, "Permission to access photos is required for loading images", Toast.LENGTH_LONG).show();
		}
		
		// The view is created detached; createDrawingView and the open handler add it to
		// top_layout only when top_layout has no child yet.
		drawingView = new DrawingView(this);
		
		pixelArts = new ArrayList<PixelArt>();
		
		// pixelArts must exist before the welcome dialog can lead to newFile or openFile.
		welcome();
	}
	
	/**
	 * Attaches the drawing view on first use, makes a blank transparent frame of the given size
	 * and shows it with no second bitmap; the caller inserts the frame into pixelArts. Bitmap
	 * allocation can throw OutOfMemoryError, which newFile catches.
	 */
	private PixelArt createDrawingView(int width, int height) {
		LinearLayout topLayout = findViewById(R.id.top_layout);
		
		if(topLayout.getChildCount() == 0) topLayout.addView(drawingView);
		
		PixelArt pixelArt = new PixelArt(width, height);
		drawingView.create(pixelArt.bitmap, null);
		
		return pixelArt;
	}
	
	/**
	 * Applies a color everywhere it matters: the stored field, the drawing paint, the history row
	 * and the shading grid, then selects paint mode so picking a color also leaves erase mode.
	 */
	public void setColor(int color) {
		this.color = color;
		drawingView.paint.setColor(color);
		
		pushColorToHistory(color);
		setShadingColors(color);
		
		changeDrawingMode(findViewById(R.id.paint_button));
	}
	
	/**
	 * One animation frame: a mutable ARGB_8888 bitmap, its file path ("" until saved or opened),
	 * and its own undo and redo stacks, so history follows the frame when frames are reordered.
	 */
	public class PixelArt {
		public Bitmap bitmap;
		public String filename;
		/**
		 * Each entry is a pixel map produced by the drawing view; undo and redo feed one back into
		 * drawPixelMap.
		 */
		public Stack<Map<Integer, Integer>> undoStack;
		public Stack<Map<Integer, Integer>> redoStack;
		
		PixelArt(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setHasAlpha(true);
			filename = "";
			undoStack = new Stack<Map<Integer, Integer>>();
			redoStack = new Stack<Map<Integer, Integer>>();
		}
		
		/**
		 * copy() returns a new mutable bitmap, so edits never touch the decoded or source bitmap
		 * passed in.
		 */
		PixelArt(Bitmap bitmap) {
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.bitmap.setHasAlpha(true);
			filename = "";
			undoStack = new Stack<Map<Integer, Integer>>();
			redoStack = new Stack<Map<Integer, Integer>>();
		}
	}
	
	/**
	 * Records one edit on the open frame's undo stack, keeping at most 50 entries.
	 */
	public void pushToUndoStack(Map<Integer, Integer> pixelMap, boolean clearRedoStack) {
		// An empty map means nothing changed, so no undo step is made for it.
		if(pixelMap.isEmpty()) return;
		
		Stack<Map<Integer, Integer>> undoStack = pixelArts.get(currentIndex).undoStack;
		Stack<Map<Integer, Integer>> redoStack = pixelArts.get(currentIndex).redoStack;
		
		undoStack.push(pixelMap);
		// Stack extends Vector with index 0 at the bottom, so removing index 0 drops the oldest
		// step; pushing a 51st step discards the first.
		if(undoStack.size() > 50) undoStack.remove(0);
		// New edits clear the redo stack, while redo passes false so the remaining redo steps
		// survive its own push.
		if(clearRedoStack) redoStack.clear();
	}
	
	/**
	 * Unlike pushToUndoStack this neither caps the stack nor skips empty maps.
	 */
	public void pushToRedoStack(Map<Integer, Integer> pixelMap) {
		Stack<Map<Integer, Integer>> redoStack = pixelArts.get(currentIndex).redoStack;
		redoStack.push(pixelMap);
	}
	
	/**
	 * Moves a color to the front of the history row, shifting older colors right, or only
	 * highlights it when it is already present.
	 */
	private void pushColorToHistory(int color) {
		int i;
		// Stops at the first unused slot (enabling it), returns on a slot already holding the
		// color, or stops at the last slot. A disabled slot is checked before its background is
		// read, so the ColorDrawable cast only touches slots that already hold a color.
		for(i = 0; i != history.length; i++) {
			if(!history[i].isEnabled()) {
				history[i].setEnabled(true);
				break;
			} else if(((ColorDrawable)history[i].getBackground()).getColor() == color) {
				historyColorView.setHistoryColorIndex(i);
				return;
			}
			if(i == history.length - 1) {
				break;
			}
		}
		
		// Shifts each slot from i down to 1 one place right and writes the new color into slot 0.
		// With A, B, C in slots 0 to 2 and slot 3 unused, pushing D gives D, A, B, C; with all
		// eight full, slot 7's color is overwritten by slot 6's.
		for(;i >= 0; i--) {
			history[i].setBackgroundColor(i > 0 ? ((ColorDrawable)history[i - 1].getBackground()).getColor() : color);
		}
		historyColorView.setHistoryColorIndex(0);
	}
	
	/**
	 * Rebuilds the six shading swatches from one color: a lightened and a darkened variant in row
	 * 0, and the same with the hue nudged in row 1.
	 */
	private void setShadingColors(int color) {
		int i, j;
		// If the color already sits on any swatch, the grid is left as it is, so picking a shade
		// from the grid does not rebuild the grid around it.
		for(i = 0; i != shading.length; i++) {
			for(j = 0; j != shading[i].length; j++) {
				if(((ColorDrawable)shading[i][j].getBackground()).getColor() == color) return;
			}
		}
		
		// All swatches are enabled before being given colors.
		for(i = 0; i != shading.length; i++) {
			for(j = 0; j != shading[i].length; j++) {
				shading[i][j].setEnabled(true);
			}
		}
		
		// hsv holds hue in degrees 0 to 360, saturation and value in 0 to 1, as Color.colorToHSV
		// defines them.
		float[] hsv = new float[3]; 
		Color.colorToHSV(color, hsv);
		
		// Grays (saturation 0) have their value pulled into the middle band: below 1/3 gains 1/3,
		// above 2/3 loses 1/3, so black becomes 0.333 and white becomes 0.667, leaving room to
		// lighten and darken.
		if(hsv[1] == 0) {
			if(hsv[2] < 2f / 6f) hsv[2] += 2f / 6f;
			if(hsv[2] > 4f / 6f) hsv[2] -= 2f / 6f;
		} else {
			// Bright colors with saturation under 0.5 gain 0.5, e.g. 0.2 becomes 0.7, so the
			// lightened swatch, which subtracts 0.5, stays at or above 0.
			if(hsv[2] > 2f / 6f) {
				if(hsv[1] < 0.5f) hsv[1] += 0.5f;
			} else {
				// Dark colors are lifted: saturation maps into 0.5 to 1 and value becomes 1/3 plus
				// twice the old value, e.g. value 0.1 becomes 0.533.
				hsv[1] = 0.5f + 0.5f * hsv[1];
				hsv[2] = 2f / 6f + 2 * hsv[2];
			}
		}
		// The middle column of both rows shows the adjusted base.
		shading[0][1].setBackgroundColor(Color.HSVToColor(hsv));
		shading[1][1].setBackgroundColor(Color.HSVToColor(hsv));
		// Lightened swatch: saturation minus 0.5, or for a gray the value plus 1/3. Pure red (0,
		// 1, 1) passes the adjustment unchanged and gives (0, 0.5, 1) here.
		shading[0][0].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0], hsv[1] == 0 ? 0 : hsv[1] - 0.5f, hsv[1] == 0 ? hsv[2] + 2f / 6f : hsv[2]}));
		// Darkened swatch: saturation stretched as (s − 0.5) × 2 and value as (v − 1/3) / 2; pure
		// red gives (0, 1, 0.333).
		shading[0][2].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0], (hsv[1] - 0.5f) * 2, (hsv[2] - 2f / 6f) / 2}));
		// Row 1 repeats the light and dark swatches with the hue turned toward 60 degrees for the
		// light one and toward 240 degrees for the dark one. For hue 120 the light hue is 120 +
		// (60 − 120) / 2 = 90 and the dark hue 120 + (240 − 120) / 2 = 180.
		if(hsv[0] >= 60f && hsv[0] < 240f) {
			shading[1][0].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0] + 1 * (60f - hsv[0]) / 2, hsv[1] - 0.5f, hsv[2]}));
			shading[1][2].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0] + 1 * (240f - hsv[0]) / 2, (hsv[1] - 0.5f) * 2, (hsv[2] - 2f / 6f) / 2}));
		} else if(hsv[0] < 60f) {
			// Below 60 degrees the light hue moves a third of the way up to 60 and the dark hue
			// comes from the arc through 0; hue 30 gives 40 and 240 + 2 × (30 + 120) / 3 = 340.
			shading[1][0].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0] + 1 * (60f - hsv[0]) / 3, hsv[1] - 0.5f, hsv[2]}));
			shading[1][2].setBackgroundColor(Color.HSVToColor(new float[]{240f + 2 * (hsv[0] + 360f - 240f) / 3, (hsv[1] - 0.5f) * 2, (hsv[2] - 2f / 6f) / 2}));
		} else if(hsv[0] >= 330f) {
			// From 330 degrees the light hue wraps past 360 toward 60; hue 345 gives 345 + 75 / 3
			// − 360 = 10, and the dark hue 240 + 2 × 105 / 3 = 310.
			shading[1][0].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0] + 1 * (420f - hsv[0]) / 3 - 360f, hsv[1] - 0.5f, hsv[2]}));
			shading[1][2].setBackgroundColor(Color.HSVToColor(new float[]{240f + 2 * (hsv[0] - 240f) / 3, (hsv[1] - 0.5f) * 2, (hsv[2] - 2f / 6f) / 2}));
		} else {
			// For hues from 240 up to 330, e.g. 300, the dark hue is 240 + 2 × 60 / 3 = 280 and
			// the light hue 300 + 120 / 3 = 340.
			shading[1][2].setBackgroundColor(Color.HSVToColor(new float[]{240f + 2 * (hsv[0] - 240f) / 3, (hsv[1] - 0.5f) * 2, (hsv[2] - 2f / 6f) / 2}));
			shading[1][0].setBackgroundColor(Color.HSVToColor(new float[]{hsv[0] + 1 * (420f - hsv[0]) / 3, hsv[1] - 0.5f, hsv[2]}));
		}
	}
	
	/**
	 * Inserts a thumbnail for a frame at the given strip index and makes a tap on it select that
	 * frame.
	 */
	private void addBitmapImageView(final Bitmap bitmap, int index) {
		LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
		
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// Turning filtering off keeps pixels as hard blocks when the small bitmap is scaled up to
		// the strip height.
		drawable.setFilterBitmap(false);
		ImageView imageView = new ImageView(this);
		layout.addView(imageView, index);
		
		// Height fills the strip and adjustViewBounds with CENTER_INSIDE sizes the width from the
		// bitmap's aspect ratio, which is the width setAnimRect recomputes.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Each thumbnail's right margin is copied from the strip's left margin, spacing thumbnails
		// apart.
		params.setMargins(0, 0, ((ViewGroup.MarginLayoutParams)animationView.getLayoutParams()).leftMargin, 0);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);
		imageView.setImageDrawable(drawable);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read at tap time rather than captured, because later inserts, moves
				// and deletes shift thumbnails.
				int index = layout.indexOfChild(v);
				
				if(currentIndex != index) {
					currentIndex = index;
					
					// The previous frame is passed to create as the second bitmap only when its
					// width and height both equal the selected frame's; otherwise null is passed.
					if(currentIndex > 0 && pixelArts.get(currentIndex).bitmap.getWidth() == pixelArts.get(currentIndex - 1).bitmap.getWidth() && pixelArts.get(currentIndex).bitmap.getHeight() == pixelArts.get(currentIndex - 1).bitmap.getHeight()) {
						drawingView.create(pixelArts.get(currentIndex).bitmap, pixelArts.get(currentIndex - 1).bitmap);
					} else {
						drawingView.create(pixelArts.get(currentIndex).bitmap, null);
					}
					
					setAnimRect();
				}
			}
		});
	}
	
	/**
	 * Offers New or Open at startup; the dialog can be cancelled, leaving no frame open.
	 */
	public void welcome() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Welcome");
        alert.setItems(new CharSequence[]{"New", "Open"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0:
						// Passing null makes newFile start a fresh document rather than append a
						// frame.
						newFile(null);
						break;
					case 1:
						openFile(null);
						break;
					}
				}
			});
        alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Asks for a size and either replaces the whole animation with one blank frame or, when called
	 * from the add-frame image view, appends a blank frame after the last one.
	 */
	public void newFile(final View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		TextInputLayout layoutWidth = new TextInputLayout(this);
		TextInputLayout layoutHeight = new TextInputLayout(this);
		final EditText editTextWidth = new EditText(this);
		final EditText editTextHeight = new EditText(this);
		editTextWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		editTextHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		layoutWidth.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layoutHeight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		editTextWidth.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextHeight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutWidth.addView(editTextWidth);
		layoutHeight.addView(editTextHeight);
		layoutWidth.setHint("Width");
		layoutHeight.setHint("Height");
		// The size defaults to 32 × 32, or to the last frame's size when appending.
		if(view != findViewById(R.id.addAnimImageView) || pixelArts.size() <= 0) {
			editTextWidth.setText("32");
			editTextHeight.setText("32");
		} else {
			editTextWidth.setText(Integer.toString(pixelArts.get(pixelArts.size() - 1).bitmap.getWidth()));
			editTextHeight.setText(Integer.toString(pixelArts.get(pixelArts.size() - 1).bitmap.getHeight()));
		}
		// Padding values are raw pixels, 48 on the sides, 40 on top and 48 below.
		layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
		layout.addView(layoutWidth);
		layout.addView(layoutHeight);
		alert.setTitle("New File");
		alert.setView(layout);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty or non-numeric input does nothing; the dialog still closes because builder
				// buttons dismiss it after the listener returns.
				if(editTextWidth.getText().toString().equals("") || editTextHeight.getText().toString().equals("")) {
					return;
				}
				
				try {
					Integer.parseInt(editTextWidth.getText().toString());
					Integer.parseInt(editTextHeight.getText().toString());
				} catch(Exception ex) {
					return;
				}
				
				int width = Integer.parseInt(editTextWidth.getText().toString());
				int height = Integer.parseInt(editTextHeight.getText().toString());
				PixelArt pixelArt;
				// Zero or negative sizes are ignored the same way.
				if(width > 0 && height > 0) {
					try {
						// The frame is allocated before the old document is cleared, so an
						// OutOfMemoryError leaves the current animation intact.
						pixelArt = createDrawingView(width, height);
					} catch(OutOfMemoryError ex) {
						Toast.makeText(mainActivity, "Error: Not enough memory", Toast.LENGTH_SHORT).show();
						return;
					} catch(Exception ex) {
						Toast.makeText(mainActivity, "Error: Not enough memory", Toast.LENGTH_SHORT).show();
						return;
					}
					// Replacing the document resets the list and removes every strip child except
					// the last one, which is not a frame thumbnail; moveAnim's bound of child
					// count − 2 rests on the same layout.
					if(view != findViewById(R.id.addAnimImageView)) {
						currentIndex = 0;
						pixelArts = new ArrayList<PixelArt>();
						LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
						if(layout.getChildCount() > 1) layout.removeViews(0, layout.getChildCount() - 1);
					} else {
						// Appending selects the new frame at the end of the list.
						currentIndex = pixelArts.size();
					}
					
					pixelArts.add(currentIndex, pixelArt);
					
					addBitmapImageView(pixelArt.bitmap, currentIndex);
					
					// Same rule as in the thumbnail click: the previous frame is passed only when
					// both dimensions match.
					if(currentIndex > 0 && pixelArts.get(currentIndex).bitmap.getWidth() == pixelArts.get(currentIndex - 1).bitmap.getWidth() && pixelArts.get(currentIndex).bitmap.getHeight() == pixelArts.get(currentIndex - 1).bitmap.getHeight()) {
						drawingView.create(pixelArts.get(currentIndex).bitmap, pixelArts.get(currentIndex - 1).bitmap);
					} else {
						drawingView.create(pixelArts.get(currentIndex).bitmap, null);
					}
					
					setAnimRect();
				}
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Opens a multi-file browser at Pictures/PixelStation on external storage, creating that
	 * folder if missing, and loads every checked file as a frame in list order.
	 */
	public void openFile(View view) {
		currentDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/PixelStation");
		if(!currentDir.exists()) currentDir.mkdirs();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView textView = new TextView(this);
		final ListView listView = new ListView(this);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textView.setPadding(0, 0, 0, 64 - 24);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textView.setEllipsize(TextUtils.TruncateAt.START);
		textView.setMaxLines(1);
		textView.setSingleLine(true);
		textView.setText(currentDir.getPath());
		
		// The header TextView is handed to the adapter; this is the only browser whose checked
		// files are read back.
		final FileListViewAdapter adapter = new FileListViewAdapter(currentDir.getPath(), true, textView, this);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		
		layout.setPadding(64 - 16, 64 - 24, 64 - 16, 0);
		layout.addView(textView);
		layout.addView(listView);
		alert.setTitle("Open");
		alert.setView(layout);
		alert.setPositiveButton("Open", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With nothing to list, the adapter's loading is stopped and released and the
				// dialog closes.
				if(adapter.getCount() <= 0) {
					adapter.stopLoading();
					adapter.release();
					dialog.dismiss();
					return;
				}
				
				List<File> list = adapter.getCheckedFiles();
				
				// With no file checked the current animation is kept.
				if(list.isEmpty()) return;
				
				// The old frames and all thumbnails but the trailing child are dropped before
				// loading.
				pixelArts = new ArrayList<PixelArt>();
				
				currentIndex = 0;
				
				LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
				if(layout.getChildCount() > 1) layout.removeViews(0, layout.getChildCount() - 1);
				
				// Each decoded bitmap is copied into a new frame that remembers its path, and its
				// thumbnail is inserted at the same index.
				for(File file : list) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					pixelArts.add(new PixelArt(bitmap));
					pixelArts.get(currentIndex).filename = file.getPath();
					addBitmapImageView(pixelArts.get(currentIndex).bitmap, currentIndex);
					
					currentIndex++;
				}
				currentIndex = 0;
				
				// Later browsers start in the folder of the first opened file.
				currentDir = new File(pixelArts.get(currentIndex).filename).getParentFile();
				
				LinearLayout topLayout = findViewById(R.id.top_layout);
				
				if(topLayout.getChildCount() == 0) topLayout.addView(drawingView);
				
				// Unlike the other selection paths, the first frame is shown with no second bitmap
				// whatever the sizes.
				drawingView.create(pixelArts.get(currentIndex).bitmap, null);
				
				setAnimRect();
				
				// Every close path (empty list, open, cancel) stops the adapter's loading; open
				// and the empty-list path also release it.
				adapter.stopLoading();
				adapter.release();
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				adapter.stopLoading();
				adapter.release();
			}
		});
		alert.show();
	}
	
	/**
	 * Overwrites the open frame's file, falling back to Save As when it has no path or the write
	 * fails.
	 */
	public void save(View view) {
		if(currentIndex < 0) return;
		
		String filename = pixelArts.get(currentIndex).filename;
		if(filename == "") {
			saveAs(view);
		} else {
			Pair<Integer, Integer> dimensions = drawingView.getRealDimensions();
			Integer width = dimensions.first;
			Integer height = dimensions.second;
			// The scaled copy's name inserts the drawing view's real width and height before the
			// extension, e.g. /p/cat.png at 640 × 640 becomes /p/cat_640_640.png.
			String filename2 = filename.substring(0, filename.lastIndexOf(".")) + "_" + width.toString() + "_" + height.toString() + filename.substring(filename.lastIndexOf("."));
			File file = new File(filename2);
			
			// The scaled copy is written again only if one was saved before
			if(saveImage(filename, pixelArts.get(currentIndex), file.exists())) {
				Toast.makeText(mainActivity, "Image saved", Toast.LENGTH_SHORT).show();
			} else {
				// Clearing the path makes Save As start with "Untitled".
				Toast.makeText(mainActivity, "Please save to a new file: Unable to overwrite the original image", Toast.LENGTH_LONG).show();
				pixelArts.get(currentIndex).filename = "";
				saveAs(view);
			}
		}
	}
	
	/**
	 * Lets the user choose a folder, name, PNG or JPG, and whether a scaled copy is also written,
	 * then saves the open frame there.
	 */
	public void saveAs(View view) {
		if(currentIndex < 0) return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextInputLayout layoutDir = new TextInputLayout(this);
		LinearLayout layout2 = new LinearLayout(this);
		TextInputLayout layoutFilename = new TextInputLayout(this);
		final EditText editTextDir = new EditText(this);
		final EditText editTextFilename = new EditText(this);
		final Spinner spinnerFiletype = new Spinner(this);
		final Spinner spinnerQuality = new Spinner(this);
		layoutDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutFilename.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
		editTextDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextFilename.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		spinnerFiletype.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		spinnerQuality.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutDir.addView(editTextDir);
		layoutFilename.addView(editTextFilename);
		layout2.addView(layoutFilename);
		layout2.addView(spinnerFiletype);
		layoutDir.setHint("Directory");
		layoutFilename.setHint("File name");
		editTextDir.setText(Environment.getExternalStorageDirectory().getPath() + "/Pictures/PixelStation");
		// The name field defaults to the current file's name with its extension removed.
		if(pixelArts.get(currentIndex).filename == "") {
			editTextFilename.setText("Untitled");
		} else {
			File currentFile = new File(pixelArts.get(currentIndex).filename); 
			String currentFilename = currentFile.getName();
			editTextFilename.setText(currentFilename.substring(0, currentFilename.lastIndexOf(".")));
		}
		String[] filetypes = {".png", ".jpg"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, filetypes);
		spinnerFiletype.setAdapter(spinnerAdapter);
		String[] qualities = {"Original Quality only", "Original and High Quality"};
		ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, qualities);
		spinnerQuality.setAdapter(spinnerAdapter2);
		// Not focusable, so the field cannot be typed into and a tap opens the folder browser
		// instead.
		editTextDir.setFocusable(false);
		// Opens a folder browser on the typed path, creating it if missing; OK copies the
		// browser's current path back into the directory field.
		editTextDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDir = new File(editTextDir.getText().toString());
				if(!currentDir.exists()) currentDir.mkdirs();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
				
				LinearLayout layout = new LinearLayout(mainActivity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final TextView textView = new TextView(mainActivity);
				final ListView listView = new ListView(mainActivity);
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setPadding(0, 0, 0, 64 - 24);
				listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				textView.setEllipsize(TextUtils.TruncateAt.START);
				textView.setMaxLines(1);
				textView.setSingleLine(true);
				textView.setText(currentDir.getPath());
				
				final FileListViewAdapter adapter = new FileListViewAdapter(currentDir.getPath(), false, textView, mainActivity);
				listView.setAdapter(adapter);
				listView.setItemsCanFocus(false);
				
				layout.setPadding(64 - 16, 64 - 24, 64 - 16, 0);
				layout.addView(textView);
				layout.addView(listView);
				alert.setTitle("Directory");
				alert.setView(layout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The header TextView was given to the adapter, and its text at this point
						// is taken as the chosen folder.
						String dir = textView.getText().toString();
						currentDir = new File(dir);
						editTextDir.setText(dir);
						
						adapter.stopLoading();
						adapter.release();
						dialog.dismiss();
					}
				});
				// The neutral button gets no listener here; one is attached in onShow, because
				// listeners set through the builder dismiss the dialog after they run.
				alert.setNeutralButton("New", null);
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				// Cancelling only stops loading, leaving the adapter unreleased.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						adapter.stopLoading();
					}
				});
				
				final AlertDialog alertDialog = alert.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
								
								TextInputLayout layout = new TextInputLayout(mainActivity);
								final EditText editText = new EditText(mainActivity);
								layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								layout.addView(editText);
								layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
								layout.setHint("Name");
								editText.setText("New Folder");
								alert.setTitle("New Folder");
								alert.setView(layout);
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The new folder goes inside currentDir; if it exists
										// after mkdirs, the browser moves into it, otherwise the
										// name dialog just closes.
										String newDir = currentDir + "/" + editText.getText().toString();
										File newFile = new File(newDir);
										if(!newFile.exists()) newFile.mkdirs();
										if(newFile.exists()) {
											currentDir = newFile;
											adapter.update(newDir);
											
											dialog.dismiss();
										} else {
											dialog.cancel();
										}
									}
								});
								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								alert.show();
							}
						});
					}
				});
				
				alertDialog.show();
			}
		});
		layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
		layout.addView(layoutDir);
		layout.addView(layout2);
		layout.addView(spinnerQuality);
		alert.setTitle("Save As");
		alert.setView(layout);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(editTextDir.getText().toString().equals("") || editTextFilename.getText().toString().equals("")) return;
				
				// The folder is created if missing, and an empty file is created before it is
				// written.
				File directory = new File(editTextDir.getText().toString());
				if(!directory.exists()) directory.mkdirs();
				File file = new File(directory, editTextFilename.getText().toString() + spinnerFiletype.getSelectedItem().toString());
				if(!file.exists()) try{file.createNewFile();}catch(Exception ex){}
				pixelArts.get(currentIndex).filename = editTextDir.getText().toString() + "/" + editTextFilename.getText().toString() + spinnerFiletype.getSelectedItem().toString();
				// Spinner position 1, "Original and High Quality", asks saveImage for the scaled
				// copy too.
				if(saveImage(pixelArts.get(currentIndex).filename, pixelArts.get(currentIndex), spinnerQuality.getSelectedItemPosition() == 1)) {
					Toast.makeText(mainActivity, "Image saved", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mainActivity, "Error: Invalid file", Toast.LENGTH_SHORT).show();
				}
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Writes a frame to disk by extension, then optionally writes a scaled, white-backed copy
	 * beside it; returns false if either write throws.
	 */
	public boolean saveImage(String filename, PixelArt pixelArt, boolean isQualityDouble) {
		Bitmap bitmap = pixelArt.bitmap;
		File file = new File(filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 0 has no effect on it.
			if(filename.endsWith("png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			} else if(filename.endsWith("jpg")) {
				// JPEG stores no alpha, so the frame is first drawn over white and the flattened
				// copy is encoded at quality 100.
				Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Canvas canvas = new Canvas(newBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			fos.flush();
			fos.close();
			
			// Asks the media scanner to index the new file so it shows up in gallery apps.
			MediaScannerConnection.scanFile(mainActivity, new String[]{filename}, null, null);
		} catch(Exception ex) {
			// On failure the stream is closed quietly and false is returned, skipping the scaled
			// copy.
			try{if(fos != null) fos.close();}catch(Exception ex2){}
			return false;
		}
		
		// The scaled copy is flattened onto white even for PNG, and is sized to the drawing view's
		// real dimensions.
		if(isQualityDouble) {
			Pair<Integer, Integer> dimensions = drawingView.getRealDimensions();
			Integer width = dimensions.first;
			Integer height = dimensions.second;
			String filename2 = filename.substring(0, filename.lastIndexOf(".")) + "_" + width.toString() + "_" + height.toString() + filename.substring(filename.lastIndexOf("."));
			File file2 = new File(filename2);
			
			Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			try {
				fos = new FileOutputStream(file2);
				if(filename2.endsWith("png")) {
					// Passing false to createScaledBitmap turns off filtering, so each pixel grows
					// into a hard-edged block.
					Bitmap.createScaledBitmap(newBitmap, width, height, false).compress(Bitmap.CompressFormat.PNG, 0, fos);
				} else if(filename2.endsWith("jpg")) {
					Bitmap.createScaledBitmap(newBitmap, width, height, false).compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				fos.flush();
				fos.close();
				
				MediaScannerConnection.scanFile(mainActivity, new String[]{filename2}, null, null);
			} catch(Exception ex) {
				try{if(fos != null) fos.close();}catch(Exception ex2){}
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reverts the last edit of the open frame.
	 */
	public void undo(View view) {
		if(currentIndex < 0) return;
		
		Stack<Map<Integer, Integer>> undoStack = pixelArts.get(currentIndex).undoStack;
		
		if(undoStack.empty()) return;
		
		Map<Integer, Integer> pixelMap = undoStack.pop();
		// drawPixelMap's return value is stored as the redo step, so it has to describe the pixels
		// that the applied map overwrote.
		pushToRedoStack(drawingView.drawPixelMap(pixelMap));
	}
	
	/**
	 * Back undoes instead of leaving; super is not called, so back never closes the activity.
	 */
	@Override
	public void onBackPressed() {
		undo(null);
	}
	
	/**
	 * Reapplies the last undone edit of the open frame.
	 */
	public void redo(View view) {
		if(currentIndex < 0) return;
		
		Stack<Map<Integer, Integer>> redoStack = pixelArts.get(currentIndex).redoStack;
		
		if(redoStack.empty()) return;
		
		Map<Integer, Integer> pixelMap = redoStack.pop();
		// false keeps the rest of the redo stack in place.
		pushToUndoStack(drawingView.drawPixelMap(pixelMap), false);
	}
	
	/**
	 * Tints the chosen tool's button white and the other gray, and sets the drawing mode: 0
	 * paints, 1 erases.
	 */
	public void changeDrawingMode(View view) {
		switch(view.getId()) {
		case R.id.paint_button:
			view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.erase_button).getBackground().setColorFilter(Color.argb(255, 158, 158 ,158), PorterDuff.Mode.SRC_ATOP);
			drawingView.drawingMode = 0;
			break;
		case R.id.erase_button:
			view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			findViewById(R.id.paint_button).getBackground().setColorFilter(Color.argb(255, 158, 158 ,158), PorterDuff.Mode.SRC_ATOP);
			drawingView.drawingMode = 1;
			break;
		}
	}
	
	/**
	 * The map returned by clearing is pushed as one undo step, so a clear can be undone.
	 */
	public void clearCanvas(View view) {
		if(currentIndex < 0) return;
		
		pushToUndoStack(drawingView.clearCanvas(), true);
	}
	
	/**
	 * Toggles the grid, redraws at once, and tints the button white when on and gray when off;
	 * fill and eyedrop below use the same tint rule.
	 */
	public void toggleGrid(View view) {
		drawingView.bGrid = !drawingView.bGrid;
		drawingView.invalidate();
		
		if(drawingView.bGrid) {
			view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} else {
			view.getBackground().setColorFilter(Color.argb(255, 158, 158 ,158), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	/**
	 * The tapped view must have a plain color background, since its ColorDrawable color becomes
	 * the new paint color.
	 */
	public void setColorFromButton(View view) {
		setColor(((ColorDrawable)view.getBackground()).getColor());
	}
	
	public void toggleFill(View view) {
		drawingView.bFill = !drawingView.bFill;
		
		if(drawingView.bFill) {
			view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} else {
			view.getBackground().setColorFilter(Color.argb(255, 158, 158 ,158), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	public void toggleEyedrop(View view) {
		drawingView.bEyedrop = !drawingView.bEyedrop;
		
		if(drawingView.bEyedrop) {
			view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} else {
			view.getBackground().setColorFilter(Color.argb(255, 158, 158 ,158), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	/**
	 * Opens a color dialog whose saturation-value square, hue strip, preview, R, G, B and hex
	 * fields all show the same color; OK applies the square's current color.
	 */
	public void openColorPicker(View view) {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
		final ColorPickerSVView SVView = dialogView.findViewById(R.id.color_picker_sv_view);
		final ColorPickerHView HView = dialogView.findViewById(R.id.color_picker_h_view);
		final ImageView pickedColorImageView = dialogView.findViewById(R.id.picked_color_imageView);
		final EditText editTextR = dialogView.findViewById(R.id.r_editText);
		final EditText editTextG = dialogView.findViewById(R.id.g_editText);
		final EditText editTextB = dialogView.findViewById(R.id.b_editText);
		final EditText editTextRGB = dialogView.findViewById(R.id.hex_editText);
		
		// Scaling runs before values are set, adjusting only layout sizes.
		scaleColorPickerUi(dialogView);
		
		SVView.setColor(color);
		HView.setColor(color);
		pickedColorImageView.setBackgroundColor(color);
		editTextR.setText(String.valueOf(Color.red(color)));
		editTextG.setText(String.valueOf(Color.green(color)));
		editTextB.setText(String.valueOf(Color.blue(color)));
		// Masking with 0xFFFFFF drops alpha, so opaque red 0xFFFF0000 shows as "ff0000".
		editTextRGB.setText(String.format("%06x", 0xFFFFFF & color));
		
		// Touches on the square update the preview and fields with the color under the finger.
		SVView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are clamped to the view, e.g. x = −12 becomes 0 and x = width + 5
				// becomes width − 1, so dragging past an edge still reads an edge pixel.
				int x = (int)event.getX();
				if(x < 0) {
					x = 0;
				} else if(x >= SVView.getWidth()) {
					x = SVView.getWidth() - 1;
				}
				
				int y = (int)event.getY();
				if(y < 0) {
					y = 0;
				} else if(y >= SVView.getHeight()) {
					y = SVView.getHeight() - 1;
				}
				
				int pickedColor = SVView.getColor(x, y);
				
				pickedColorImageView.setBackgroundColor(pickedColor);
				
				// The guard stops the field watchers from reacting to these writes and pushing the
				// color back into the views.
				ignoreTextChanged = true;
				editTextR.setText(String.valueOf(Color.red(pickedColor)));
				editTextG.setText(String.valueOf(Color.green(pickedColor)));
				editTextB.setText(String.valueOf(Color.blue(pickedColor)));
				editTextRGB.setText(String.format("%06x", 0xFFFFFF & pickedColor));
				ignoreTextChanged = false;
				
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
		
		// Touches on the hue strip change only the hue of the preview.
		HView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int)event.getX();
				if(x < 0) {
					x = 0;
				} else if(x >= HView.getWidth()) {
					x = HView.getWidth() - 1;
				}
				
				int y = (int)event.getY();
				if(y < 0) {
					y = 0;
				} else if(y >= HView.getHeight()) {
					y = HView.getHeight() - 1;
				}
				
				// Only the hue of the touched strip color is kept and combined with the square's
				// current saturation and value.
				float[] hsv = new float[3];
				int tempColor = HView.getColor(x, y);
				Color.colorToHSV(tempColor, hsv);
				float h = hsv[0];
				
				Color.colorToHSV(SVView.getCurrentColor(), hsv);
				int pickedColor = Color.HSVToColor(new float[]{h, hsv[1], hsv[2]});
				
				pickedColorImageView.setBackgroundColor(pickedColor);
				
				ignoreTextChanged = true;
				editTextR.setText(String.valueOf(Color.red(pickedColor)));
				editTextG.setText(String.valueOf(Color.green(pickedColor)));
				editTextB.setText(String.valueOf(Color.blue(pickedColor)));
				editTextRGB.setText(String.format("%06x", 0xFFFFFF & pickedColor));
				ignoreTextChanged = false;
				
				return false;
			}
		});
		
		// Whenever R, G or B changes, all three are parsed; an empty, non-numeric or above-255
		// value leaves the picker as it is.
		TextWatcher textWatcher = new TextWatcher() {
	        public void afterTextChanged(Editable s) {
				if(ignoreTextChanged) return;
				
				try {
					if(Integer.parseInt(editTextR.getText().toString()) > 255) return;
					if(Integer.parseInt(editTextG.getText().toString()) > 255) return;
					if(Integer.parseInt(editTextB.getText().toString()) > 255) return;
				} catch(Exception ex) {
					return;
				}
				
				// A valid triple drives both views and the preview, then the hex field is
				// refreshed under the guard.
				int newColor = Color.rgb(Integer.parseInt(editTextR.getText().toString()), Integer.parseInt(editTextG.getText().toString()), Integer.parseInt(editTextB.getText().toString()));
				SVView.setColor(newColor);
				HView.setColor(newColor);
				
				pickedColorImageView.setBackgroundColor(newColor);
				ignoreTextChanged = true;
				editTextRGB.setText(String.format("%06x", 0xFFFFFF & newColor));
				ignoreTextChanged = false;
			}
 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		editTextR.addTextChangedListener(textWatcher);
		editTextG.addTextChangedListener(textWatcher);
		editTextB.addTextChangedListener(textWatcher);
		
		// The hex field drives the other controls in the same way, ignoring partial entries.
		editTextRGB.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
				if(ignoreTextChanged) return;
				// Only a full six-character value is tried, so "ff00" waits for two more digits.
				if(s.toString().length() != 6) return;
				
				int newColor;
				try {
					// With "#" prepended, six hex digits parse as an opaque color; anything else
					// throws and is ignored.
					newColor = Color.parseColor("#" + s.toString());
				} catch(Exception ex) {
					return;
				}
				SVView.setColor(newColor);
				HView.setColor(newColor);
				
				pickedColorImageView.setBackgroundColor(newColor);
				ignoreTextChanged = true;
				editTextR.setText(String.valueOf(Color.red(newColor)));
				editTextG.setText(String.valueOf(Color.green(newColor)));
				editTextB.setText(String.valueOf(Color.blue(newColor)));
				ignoreTextChanged = false;
			}
 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Color Picker");
		alert.setView(dialogView);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result is read from the square, not from the preview, so only colors passed
				// to SVView reach the paint.
				setColor(SVView.getCurrentColor());
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Scales the picker by separate width and height ratios against a 1080 × 1776 reference and
	 * recurses into nested layouts.
	 */
	private void scaleColorPickerUi(View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float screenWidth = metrics.widthPixels;
		float screenHeight = metrics.heightPixels;
		final float refWidth = 1080f;
		final float refHeight = 1776f;
		// A 720 × 1280 screen gives factors of about 0.667 wide and 0.721 high.
		float widthScale = screenWidth / refWidth;
		float heightScale = screenHeight / refHeight;
		
		// Returns early only when both factors are exactly 1.
		if(widthScale == heightScale && widthScale == 1f) return;
		
		int childCount = 0;
		if(view instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup)view;
			childCount = layout.getChildCount();
		}
		for (int i = 0; i < childCount; i++) {
			View v = ((ViewGroup)view).getChildAt(i);
			if(v instanceof ImageView) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				// Square image views use the smaller factor on both sides to stay square; others
				// stretch each side by its own factor.
				if(params.width == params.height) {
					params.width *= Math.min(widthScale, heightScale);
					params.height *= Math.min(widthScale, heightScale);
				} else {
					params.width *= widthScale;
					params.height *= heightScale;
				}
				params.leftMargin *= widthScale;
				params.rightMargin *= widthScale;
				params.topMargin *= heightScale;
				params.bottomMargin *= heightScale;
				v.setLayoutParams(params);
			} else if(v instanceof ColorPickerSVView) {
				// The square is resized by the smaller factor on both sides, then searched for
				// children.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				params.width *= Math.min(widthScale, heightScale);
				params.height *= Math.min(widthScale, heightScale);
				params.leftMargin *= widthScale;
				params.rightMargin *= widthScale;
				params.topMargin *= heightScale;
				params.bottomMargin *= heightScale;
				v.setLayoutParams(params);
				
				scaleColorPickerUi(v);
			} else if(v instanceof ViewGroup) {
				// Plain layouts keep their own margins and are only searched for children.
				scaleColorPickerUi(v);
			}
		}
	}
	
	/**
	 * Passes the tapped view on, which newFile compares with the add-frame image view to choose
	 * appending.
	 */
	public void addAnim(View view) {
		newFile(view);
	}
	
	/**
	 * Swaps the open frame with its left or right neighbour in both the list and the strip,
	 * keeping it selected.
	 */
	public void moveAnim(View view) {
		LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
		
		switch(view.getId()) {
		// Removing and re-adding the thumbnail moves the same view, so its tap listener and
		// drawable stay with it.
		case R.id.left_button:
			if(currentIndex > 0) {
				Collections.swap(pixelArts, currentIndex, currentIndex - 1);
				View animImageView = layout.getChildAt(currentIndex);
				layout.removeViewAt(currentIndex);
				layout.addView(animImageView, currentIndex - 1);
				
				currentIndex--;
				
				setAnimRect();
			}
			break;
		case R.id.right_button:
			// The strip holds one child beyond the frames, so with 3 frames it has 4 children and
			// a right move is allowed only from index 0 or 1.
			if(currentIndex < layout.getChildCount() - 2) {
				Collections.swap(pixelArts, currentIndex, currentIndex + 1);
				View animImageView = layout.getChildAt(currentIndex);
				layout.removeViewAt(currentIndex);
				layout.addView(animImageView, currentIndex + 1);
				
				currentIndex++;
				
				setAnimRect();
			}
			break;
		}
	}
	
	/**
	 * Duplicates the open frame, inserts it right after the original, and selects the copy.
	 */
	public void copyAnim(View view) {
		if(currentIndex < 0) return;
		
		// The copy starts with empty undo and redo stacks; the original keeps its own history.
		PixelArt pixelArt = new PixelArt(pixelArts.get(currentIndex).bitmap);
		// The original is passed as the second bitmap; a copy always matches its size.
		drawingView.create(pixelArt.bitmap, pixelArts.get(currentIndex).bitmap);
		pixelArts.add(currentIndex + 1, pixelArt);
		addBitmapImageView(pixelArt.bitmap, currentIndex + 1);
		currentIndex++;
		
		setAnimRect();
	}
	
	/**
	 * Deletes the open frame and selects the one before it, or the new first frame; when none
	 * remain the drawing view is detached.
	 */
	public void deleteAnim(View view) {
		if(currentIndex >= 0) {
			pixelArts.remove(currentIndex);
			LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
			layout.removeViewAt(currentIndex);
			currentIndex--;
		}
		// Deleting index 0 of [A, B] leaves currentIndex −1, so B at index 0 is selected; deleting
		// the only frame leaves −1 and removes the drawing view.
		if(currentIndex < 0) {
			if(pixelArts.size() > 0) {
				currentIndex = 0;
			} else {
				LinearLayout topLayout = findViewById(R.id.top_layout);
				topLayout.removeView(drawingView);
			}
		}
		// The else belongs to the inner if, so with currentIndex −1 neither branch runs and create
		// is not called.
		if(currentIndex >= 0) if(currentIndex > 0 && pixelArts.get(currentIndex).bitmap.getWidth() == pixelArts.get(currentIndex - 1).bitmap.getWidth() && pixelArts.get(currentIndex).bitmap.getHeight() == pixelArts.get(currentIndex - 1).bitmap.getHeight()) {
			drawingView.create(pixelArts.get(currentIndex).bitmap, pixelArts.get(currentIndex - 1).bitmap);
		} else {
			drawingView.create(pixelArts.get(currentIndex).bitmap, null);
		}
		
		setAnimRect();
	}
	
	/**
	 * Plays all frames full screen, each shown for the duration typed in dur_editText.
	 */
	public void playAnim(View view) {
		if(pixelArts.size() == 0) return;
		
		// A non-numeric duration aborts before any frame is built.
		try {
			Integer.parseInt(((EditText)findViewById(R.id.dur_editText)).getText().toString());
		} catch(Exception ex) {
			return;
		}
		
		final AnimationDrawable anim = new AnimationDrawable();
		for(int i = 0; i != pixelArts.size(); i++) {
			Bitmap bitmap = pixelArts.get(i).bitmap;
			BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
			// Filtering off keeps the pixels sharp when the animation is scaled up.
			frame.setFilterBitmap(false);
			anim.addFrame(frame, Integer.parseInt(((EditText)findViewById(R.id.dur_editText)).getText().toString()));
		}
		
		LinearLayout popLayout = new LinearLayout(this);
		popLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageView playImageView = new ImageView(this);
		playImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		playImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		playImageView.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
		playImageView.setImageDrawable(anim);
		popLayout.addView(playImageView);
		
		final PopupWindow pop = new PopupWindow(popLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Every touch is consumed, and lifting a finger anywhere closes the playback.
		pop.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						pop.dismiss();
					}
					return true;
				}
			});
		// Mostly opaque black backdrop behind the animation.
		pop.setBackgroundDrawable(new ColorDrawable(0xDD000000));
		pop.setContentView(popLayout);
		pop.update();
		pop.showAtLocation((View)findViewById(R.id.mainLayout), Gravity.CENTER, 0, 0);
		
		// The animation starts after the popup is on screen; AnimationDrawable loops by default.
		anim.start();
	}
	
	/**
	 * Offers saving every frame as numbered images or exporting them as one GIF.
	 */
	public void saveAnim(View view) {
		if(currentIndex < 0) return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Save/Export Animation");
		String[] options = {"Save as images", "Export as gif"};
		alert.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					saveAsImages();
					break;
				case 1:
					exportAsGif();
					break;
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Saves every frame as a numbered PNG; From and To are kept apart by the frame count so the
	 * range always covers all frames.
	 */
	private void saveAsImages() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextInputLayout layoutDir = new TextInputLayout(this);
		TextInputLayout layoutFilename = new TextInputLayout(this);
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		TextInputLayout layoutFrom = new TextInputLayout(this);
		TextInputLayout layoutTo = new TextInputLayout(this);
		TextInputLayout layoutExt = new TextInputLayout(this);
		final EditText editTextDir = new EditText(this);
		final EditText editTextFilename = new EditText(this);
		final EditText editTextFrom = new EditText(this);
		final EditText editTextTo = new EditText(this);
		final EditText editTextExt = new EditText(this);
		editTextFrom.setInputType(InputType.TYPE_CLASS_NUMBER);
		editTextTo.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView textViewTilde = new TextView(this);
		textViewTilde.setText("~");
		textViewTilde.setTextSize(24f);
		textViewTilde.setGravity(Gravity.CENTER);
		layoutDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutFilename.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutFrom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
		textViewTilde.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		layoutTo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
		layoutExt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
		editTextDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextFilename.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextFrom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextTo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextExt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutDir.addView(editTextDir);
		layoutFilename.addView(editTextFilename);
		layoutFrom.addView(editTextFrom);
		layoutTo.addView(editTextTo);
		layoutExt.addView(editTextExt);
		layoutDir.setHint("Directory");
		layoutFilename.setHint("File name");
		layoutFrom.setHint("From");
		layoutTo.setHint("To");
		layoutExt.setHint("Extension");
		editTextDir.setText(Environment.getExternalStorageDirectory().getPath() + "/Pictures/PixelStation");
		// The directory field and its browser behave as in saveAs.
		editTextDir.setFocusable(false);
		editTextDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDir = new File(editTextDir.getText().toString());
				if(!currentDir.exists()) currentDir.mkdirs();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
				
				LinearLayout layout = new LinearLayout(mainActivity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final TextView textView = new TextView(mainActivity);
				final ListView listView = new ListView(mainActivity);
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setPadding(0, 0, 0, 64 - 24);
				listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				textView.setEllipsize(TextUtils.TruncateAt.START);
				textView.setMaxLines(1);
				textView.setSingleLine(true);
				textView.setText(currentDir.getPath());
				
				final FileListViewAdapter adapter = new FileListViewAdapter(currentDir.getPath(), false, textView, mainActivity);
				listView.setAdapter(adapter);
				listView.setItemsCanFocus(false);
				
				layout.setPadding(64 - 16, 64 - 24, 64 - 16, 0);
				layout.addView(textView);
				layout.addView(listView);
				alert.setTitle("Directory");
				alert.setView(layout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dir = textView.getText().toString();
						currentDir = new File(dir);
						editTextDir.setText(dir);
						
						adapter.stopLoading();
						adapter.release();
						dialog.dismiss();
					}
				});
				alert.setNeutralButton("New", null);
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						adapter.stopLoading();
					}
				});
				
				final AlertDialog alertDialog = alert.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
								
								TextInputLayout layout = new TextInputLayout(mainActivity);
								final EditText editText = new EditText(mainActivity);
								layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								layout.addView(editText);
								layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
								layout.setHint("Name");
								editText.setText("New Folder");
								alert.setTitle("New Folder");
								alert.setView(layout);
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String newDir = currentDir + "/" + editText.getText().toString();
										File newFile = new File(newDir);
										if(!newFile.exists()) newFile.mkdirs();
										if(newFile.exists()) {
											currentDir = newFile;
											adapter.update(newDir);
											
											dialog.dismiss();
										} else {
											dialog.cancel();
										}
									}
								});
								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								alert.show();
							}
						});
					}
				});
				
				alertDialog.show();
			}
		});
		editTextFilename.setText("Untitled");
		editTextFrom.setText("01");
		// With 4 frames the range starts as 01 to 04.
		editTextTo.setText(String.format("%02d", pixelArts.size()));
		editTextExt.setText(".png");
		editTextExt.setEnabled(false);
		// Editing From recomputes To as From + count − 1, e.g. From 05 with 4 frames gives To 08;
		// the guard stops To's watcher from writing From back.
		editTextFrom.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if(ignoreTextChanged) return;
				
				ignoreTextChanged = true;
				try {
					editTextTo.setText(String.format("%02d", Integer.parseInt(editTextFrom.getText().toString()) + pixelArts.size() - 1));
				} catch(Exception ex) {}
				ignoreTextChanged = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Editing To recomputes From as To − count + 1, mirroring the watcher above.
		editTextTo.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if(ignoreTextChanged) return;
				
				ignoreTextChanged = true;
				try {
					editTextFrom.setText(String.format("%02d", Integer.parseInt(editTextTo.getText().toString()) - pixelArts.size() + 1));
				} catch(Exception ex) {}
				ignoreTextChanged = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
		layout.addView(layoutDir);
		layout.addView(layoutFilename);
		layout2.addView(layoutFrom);
		layout2.addView(textViewTilde);
		layout2.addView(layoutTo);
		layout2.addView(layoutExt);
		layout.addView(layout2);
		alert.setTitle("Save As Images");
		alert.setView(layout);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty folder or name, or a non-numeric From or To, cancels the save; To is
				// parsed only as a check.
				if(editTextDir.getText().toString().equals("") || editTextFilename.getText().toString().equals("")) return;
				
				try {
					Integer.parseInt(editTextFrom.getText().toString());
					Integer.parseInt(editTextTo.getText().toString());
				} catch(Exception ex) {
					return;
				}
				
				File directory = new File(editTextDir.getText().toString());
				if(!directory.exists()) directory.mkdirs();
				boolean bSaveSuccess = true;
				// i is the number in the name, starting at From, and j is the frame index; From 01
				// with 3 frames writes Untitled01.png to Untitled03.png. %02d pads to two digits,
				// so 100 stays "100".
				for(int i = Integer.parseInt(editTextFrom.getText().toString()), j = 0; j < pixelArts.size(); i++, j++) {
					File file = new File(directory, editTextFilename.getText().toString() + String.format("%02d", i) + editTextExt.getText());
					if(!file.exists()) try{file.createNewFile();}catch(Exception ex){}
					pixelArts.get(j).filename = editTextDir.getText().toString() + "/" + editTextFilename.getText().toString() + String.format("%02d", i) + editTextExt.getText();
					// Each frame keeps its new path for later Save calls; a failure is recorded
					// and the loop carries on with the remaining frames.
					if(!saveImage(pixelArts.get(j).filename, pixelArts.get(j), false)) bSaveSuccess = false;
				}
				if(bSaveSuccess) {
					Toast.makeText(mainActivity, "Images saved", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mainActivity, "Error: Failed to save some images", Toast.LENGTH_SHORT).show();
				}
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Encodes all frames into one looping GIF, either at frame size or scaled up to the drawing
	 * view's real dimensions.
	 */
	private void exportAsGif() {
		if(currentIndex < 0) return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextInputLayout layoutDir = new TextInputLayout(this);
		TextInputLayout layoutFilename = new TextInputLayout(this);
		TextInputLayout layoutExt = new TextInputLayout(this);
		LinearLayout layout2 = new LinearLayout(this);
		final EditText editTextDir = new EditText(this);
		final EditText editTextFilename = new EditText(this);
		final EditText editTextExt = new EditText(this);
		final Spinner spinnerQuality = new Spinner(this);
		layoutDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutFilename.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
		layoutExt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		editTextDir.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		editTextFilename.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		spinnerQuality.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutDir.addView(editTextDir);
		layoutFilename.addView(editTextFilename);
		layoutExt.addView(editTextExt);
		layout2.addView(layoutFilename);
		layout2.addView(layoutExt);
		layoutDir.setHint("Directory");
		layoutFilename.setHint("File name");
		editTextDir.setText(Environment.getExternalStorageDirectory().getPath() + "/Pictures/PixelStation");
		editTextFilename.setText("Untitled");
		layoutExt.setHint("Extension");
		editTextExt.setText(".gif");
		editTextExt.setEnabled(false);
		// Position 0, "High Quality", is the default and takes the scaled branch below.
		String[] qualities = {"High Quality", "Original Quality"};
		ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, qualities);
		spinnerQuality.setAdapter(spinnerAdapter2);
		editTextDir.setFocusable(false);
		editTextDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDir = new File(editTextDir.getText().toString());
				if(!currentDir.exists()) currentDir.mkdirs();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
				
				LinearLayout layout = new LinearLayout(mainActivity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final TextView textView = new TextView(mainActivity);
				final ListView listView = new ListView(mainActivity);
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setPadding(0, 0, 0, 64 - 24);
				listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				textView.setEllipsize(TextUtils.TruncateAt.START);
				textView.setMaxLines(1);
				textView.setSingleLine(true);
				textView.setText(currentDir.getPath());
				
				final FileListViewAdapter adapter = new FileListViewAdapter(currentDir.getPath(), false, textView, mainActivity);
				listView.setAdapter(adapter);
				listView.setItemsCanFocus(false);
				
				layout.setPadding(64 - 16, 64 - 24, 64 - 16, 0);
				layout.addView(textView);
				layout.addView(listView);
				alert.setTitle("Directory");
				alert.setView(layout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dir = textView.getText().toString();
						currentDir = new File(dir);
						editTextDir.setText(dir);
						
						adapter.stopLoading();
						adapter.release();
						dialog.dismiss();
					}
				});
				alert.setNeutralButton("New", null);
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						adapter.stopLoading();
					}
				});
				
				final AlertDialog alertDialog = alert.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
								
								TextInputLayout layout = new TextInputLayout(mainActivity);
								final EditText editText = new EditText(mainActivity);
								layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								layout.addView(editText);
								layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
								layout.setHint("Name");
								editText.setText("New Folder");
								alert.setTitle("New Folder");
								alert.setView(layout);
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String newDir = currentDir + "/" + editText.getText().toString();
										File newFile = new File(newDir);
										if(!newFile.exists()) newFile.mkdirs();
										if(newFile.exists()) {
											currentDir = newFile;
											adapter.update(newDir);
											
											dialog.dismiss();
										} else {
											dialog.cancel();
										}
									}
								});
								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								alert.show();
							}
						});
					}
				});
				
				alertDialog.show();
			}
		});
		
		layout.setPadding(64 - 16, 64 - 24, 64 - 16, 64 - 16);
		layout.addView(layoutDir);
		layout.addView(layout2);
		layout.addView(spinnerQuality);
		alert.setTitle("Export As Gif");
		alert.setView(layout);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The frame delay comes from dur_editText, so a non-numeric value cancels the
				// export.
				if(editTextDir.getText().toString().equals("") || editTextFilename.getText().toString().equals("")) return;
				
				try {
					Integer.parseInt(((EditText)findViewById(R.id.dur_editText)).getText().toString());
				} catch(Exception ex) {
					return;
				}
				
				File directory = new File(editTextDir.getText().toString());
				if(!directory.exists()) directory.mkdirs();
				File file = new File(directory, editTextFilename.getText().toString() + editTextExt.getText().toString());
				if(!file.exists()) try{file.createNewFile();}catch(Exception ex){}
				
				String filename = editTextDir.getText().toString() + "/" + editTextFilename.getText().toString() + editTextExt.getText().toString();
				// The whole GIF is built in memory and written to the file in one call.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				AnimatedGifEncoder encoder = new AnimatedGifEncoder(); 
				encoder.setDelay(Integer.parseInt(((EditText)findViewById(R.id.dur_editText)).getText().toString()));
				// A repeat count of 0 makes the GIF loop forever.
				encoder.setRepeat(0);
				encoder.start(bos);
				for(PixelArt pixelArt : pixelArts) {
					// "Original Quality" adds each bitmap as it is; any other choice flattens it
					// onto white and scales it without filtering.
					if(spinnerQuality.getSelectedItem().toString().startsWith("Original")) {
						encoder.addFrame(pixelArt.bitmap);
					} else {
						Pair<Integer, Integer> dimensions = drawingView.getRealDimensions();
						Integer width = dimensions.first;
						Integer height = dimensions.second;
						Bitmap bitmap = pixelArt.bitmap;
						Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
						Canvas canvas = new Canvas(newBitmap);
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(bitmap, 0, 0, null);
						encoder.addFrame(Bitmap.createScaledBitmap(newBitmap, width, height, false));
					}
				}
				encoder.finish();
				
				// A write failure closes the stream quietly and shows an error instead of the
				// success message.
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(filename);
					fos.write(bos.toByteArray());
					fos.close();
					
					MediaScannerConnection.scanFile(mainActivity, new String[]{filename}, null, null);
				} catch(Exception ex) {
					try{if(fos != null) fos.close();}catch(Exception ex2){}
					Toast.makeText(mainActivity, "Error: Invalid file", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Toast.makeText(mainActivity, "Gif saved", Toast.LENGTH_SHORT).show();
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Tells the strip which horizontal span to mark as the open frame, from each thumbnail's width
	 * at the strip's height.
	 */
	private void setAnimRect() {
		if(pixelArts.size() != 0) {
			int left = animationView.getPaddingLeft();
			LinearLayout layout = (LinearLayout)animationView.getChildAt(0);
			for(int i = 0; i < currentIndex; i++) {
				Bitmap bitmap = pixelArts.get(i).bitmap;
				// Each thumbnail is strip height ÷ bitmap height × bitmap width wide, plus one
				// padding gap. With a 200-pixel strip, padding 10 and frames of 32 × 32 then 64 ×
				// 32, selecting index 1 gives left = 10 + 200 + 10 = 220.
				left += (int)((float)layout.getHeight() / bitmap.getHeight() * bitmap.getWidth()) + animationView.getPaddingLeft();
			}
			Bitmap bitmap = pixelArts.get(currentIndex).bitmap;
			// Continuing that example, right = 220 + 400 = 620. Before the strip is laid out its
			// height is 0, so every width and the span come out empty.
			int right = (int)((float)layout.getHeight() / bitmap.getHeight() * bitmap.getWidth()) + left;

			animationView.setRect(left, right);
		} else {
			// With no frames the span is cleared.
			animationView.setRect(0, 0);
		}
	}
}
