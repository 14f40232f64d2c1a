/*
 * Lists one directory for a ListView: subdirectories first, then .png and .jpg files when showFile
 * is set, each group sorted ignoring case, with a ../ entry except at the external storage root.
 * init builds the name list and the fileChecked and drawables arrays sized to match it. getView
 * builds the rows and keeps the ListView, and the first row's layout measures the icon and starts
 * an ImageLoader. The loader fills drawables in the background and asks for a redraw after each
 * entry. Tapping a directory calls update, which cancels the loader, rebuilds the lists and starts
 * a new loader.
 */
package com.seltara.pixelstation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileListViewAdapter extends BaseAdapter {

    Context context;

    List<String> fileList;
    File currentDir;             //current directory
    /**
     * Indexed like fileList; each entry stays null until the loader reaches it, so rows show no
     * icon at first.
     */
    Drawable[] drawables;        //for both thumbnails and directory icons
    boolean showFile;            //if false, only allow directory to be chosen
    /**
     * Indexed like fileList and replaced by init, so checks are lost when the directory changes.
     */
    boolean[] fileChecked;
    /**
     * Maps list position to the full path of each checked file; being a TreeMap, it makes
     * getCheckedFiles return files in list order.
     */
    TreeMap<Integer, String> checkedFilesDict;
    ListView listView;
    TextView currentDirTextView;
    /**
     * Zero until the first row is built, then MATCH_PARENT as a marker, then the icon's measured
     * size in pixels.
     */
    int imageWidth, imageHeight;
    ImageLoader imageLoader;

    public FileListViewAdapter(String filePath, boolean showFile, TextView currentDirTextView, Context context) {
        super();
        this.context = context;
        this.showFile = showFile;
        this.currentDirTextView = currentDirTextView;
        init(filePath);
    }

    //remove resource
    public void release(){
        // update calls a method on listView, so it must not run after this.
        listView = null;
        drawables = null;
    }

    private void init(String filePath){
        // Builds new objects for every field tied to a directory, so anything still holding the
        // old list or arrays keeps seeing the old listing.
        currentDir = new File(filePath);
        fileList = new ArrayList<>();
        checkedFilesDict = new TreeMap<>();

        final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

        //add ../ if not at root
        if(!currentDir.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
            fileList.add("../");

        File[] files = currentDir.listFiles();
        // listFiles gives null for a path that is not a readable directory, which leaves only the
        // ../ entry, if there is one.
        if(files != null) {
            //sort alphabetically ignoring case
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    String name1 = file1.getName().toLowerCase(), name2 = file2.getName().toLowerCase();
                    return name1.compareTo(name2);
                }
            });

            // Two passes over the sorted array put all directories before files, and each group
            // stays alphabetical.
            for (File file : files) {
                if (file.isDirectory())
                    fileList.add(file.getName() + "/");
            }
            for (File file : files) {
                // The suffix test is case-sensitive, so a name ending in .PNG or .JPG is left out.
                if (!file.isDirectory() && showFile && (file.getName().endsWith(".png") || file.getName().endsWith(".jpg"))) //filter only png and jpg
                    fileList.add(file.getName());
            }
        }

        // Sized only after fileList is complete, so positions in all three line up.
        fileChecked = new boolean[fileList.size()];
        drawables = new Drawable[fileList.size()];           //stores thumbnail and directory icon bitmap
    }

    //update only if a new directory is chosen
    public void update(String filePath){
        // The old task checks isCancelled between entries and writes only into the arrays it
        // captured, so it cannot touch the new listing.
        imageLoader.cancel(true);
        if(currentDirTextView != null)
            currentDirTextView.setText(filePath);
        init(filePath);
        notifyDataSetChanged();
        // Jumps back to the top of the new listing; listView is set only once getView has run.
        listView.setSelectionAfterHeaderView();
        // An AsyncTask runs only once, so a new one is made, reusing the size measured from the
        // first row.
        imageLoader = new ImageLoader(this);
        imageLoader.execute(imageWidth, imageHeight);
    }


    public void stopLoading(){
        if(imageLoader!=null)
            imageLoader.cancel(true);
    }

    public boolean getFileChecked(int position){
        return fileChecked[position];
    }

    /**
     * Keeps only checked files whose drawable holds a bitmap, so a file the loader has not reached
     * yet, or could not decode, is left out.
     */
    public List<File> getCheckedFiles(){
        List<File> checkedFiles = new ArrayList<>();

        for(Map.Entry<Integer, String> entry : checkedFilesDict.entrySet()){
            if(drawables[entry.getKey()] != null && ((BitmapDrawable)drawables[entry.getKey()]).getBitmap() != null){
                checkedFiles.add(new File(entry.getValue()));
            }
        }

        return checkedFiles;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int i) {
        return currentDir.getPath() + "/" + fileList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if(view == null)
        {
            // 16dp in pixels, rounded to nearest: at density 2.0, 16*2+0.5 = 32.5 truncates to 32.
            final int cellPadding = (int)(16*context.getResources().getDisplayMetrics().density+0.5f);


            LinearLayout layout = new LinearLayout(context);
            ImageView icon = new ImageView(context);        //left side thumbnail/icon
            icon.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
            layout.addView(icon);

            // Setting MATCH_PARENT (-1) makes both values nonzero, so only the first row built
            // attaches the listener.
            if(imageWidth == 0 || imageHeight == 0){        //only initialize once
                imageWidth = LinearLayout.LayoutParams.MATCH_PARENT;
                imageHeight = LinearLayout.LayoutParams.MATCH_PARENT;
                icon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed on its first call, so the loader starts once from the first real
                        // layout and later size changes are ignored.
                        view.removeOnLayoutChangeListener(this);
                        imageWidth = right - left;
                        imageHeight = bottom - top;

                        imageLoader = new ImageLoader(FileListViewAdapter.this);
                        imageLoader.execute(imageWidth, imageHeight);
                    }
                });
            }

            TextView tv = new TextView(context);        //right side file name text view
            tv.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            tv.setTextColor(Color.WHITE);
            tv.setEllipsize(TextUtils.TruncateAt.START);
            tv.setMaxLines(1);
            tv.setSingleLine(true);
            layout.addView(tv);

            CheckBox checkBox = new CheckBox(context);      //right side checkbox
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(checkBox);
            view = layout;
        }

        // Rows are recycled, so everything below rebinds the view to this position, including its
        // listeners.
        LinearLayout layout = (LinearLayout)view;
        ImageView icon = (ImageView)layout.getChildAt(0);
        TextView tv = (TextView) layout.getChildAt(1);
        CheckBox checkBox = (CheckBox) layout.getChildAt(2);

        File file;
        // The ../ entry stands for the parent directory rather than a child named "..".
        if(fileList.get(position) == "../")
            file = currentDir.getParentFile();
        else
            file = new File(currentDir.getPath() + "/" + fileList.get(position));

        // Against the icon's weight of 2, directories get 11 because their checkbox is hidden, and
        // files get 10 to leave room for it.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, file.isDirectory() ? 11 : 10));     //change weight
        tv.setText(fileList.get(position));
        icon.setImageDrawable(drawables[position]);

        if(file.isDirectory()){
            checkBox.setVisibility(View.GONE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update(file.getPath());
                }
            });
        }
        else{
            checkBox.setVisibility(View.VISIBLE);       //choose file if no directory
            // The stored state is applied before this position's listener is attached, so on a
            // recycled row the change goes to the listener left from its previous position.
            checkBox.setChecked(fileChecked[position]);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes are recorded only while the checkbox is shown on screen.
                    if(checkBox.isShown()) {
                        fileChecked[position] = checkBox.isChecked();
                        if(checkBox.isChecked())
                            checkedFilesDict.put(position, (String)getItem(position));
                        else
                            checkedFilesDict.remove(position);
                    }
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tap toggles the checkbox, so it is recorded through the same listener
                    // as a direct check.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }

        // Kept so that update can reset the scroll position.
        listView = (ListView)parent;
        return view;
    }

    //resize
    private Bitmap bitmapResizer(Bitmap bitmap, int width, int height){
        Bitmap newBitmap;
        float scale;
        if(width / (float)bitmap.getWidth() < height / (float)bitmap.getHeight())       //select smallest scaling factor
            scale = width / (float)bitmap.getWidth();
        else
            scale = height / (float)bitmap.getHeight();

        newBitmap = Bitmap.createBitmap((int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint());
        return newBitmap;
    }

    /**
     * Static, so the task reaches the adapter only through its field; execute takes the icon width
     * and height in pixels.
     */
    private static class ImageLoader extends AsyncTask<Object, Void, Void>{
        FileListViewAdapter adapter;

        public ImageLoader(FileListViewAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Object... objects) {
            int width = (int)objects[0], height = (int)objects[1];
            Bitmap bitmap;
            // The listing is taken once, so a new directory that init swaps in while this task
            // runs never receives this one's thumbnails.
            List<String> fileList = adapter.fileList;
            File currentDir = adapter.currentDir;
            Drawable[] drawables = adapter.drawables;
            // Bounded by both sizes, so the list and the array captured together are never read
            // past either end.
            for(int i = 0; i < fileList.size() && !isCancelled() && i < drawables.length; i++){
                File thisFile;
                if(fileList.get(i) == "../")
                    thisFile = currentDir.getParentFile();
                else
                    thisFile = new File(currentDir.getPath() + "/" + fileList.get(i));
                if(thisFile.isDirectory()){
                    drawables[i] = adapter.context.getResources().getDrawable(R.drawable.folder_w);     //get folder image if directory
                }
                else{
                    // A file that cannot be decoded gives null, which is wrapped as a
                    // BitmapDrawable with no bitmap, and getCheckedFiles skips it.
                    bitmap = BitmapFactory.decodeFile(currentDir.getPath() + "/" + fileList.get(i));
                    if(bitmap != null){

                        float scale;
                        // Covers the cell using the larger factor: 400x200 into 100x100 gives
                        // max(0.25, 0.5) = 0.5, so 200x100.
                        if (width / (float) bitmap.getWidth() > height / (float) bitmap.getHeight())       //select largest scaling factor
                            scale = width / (float) bitmap.getWidth();
                        else
                            scale = height / (float) bitmap.getHeight();

                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
                    }
                    drawables[i] = new BitmapDrawable(adapter.context.getResources(), bitmap);
                }
                ((MainActivity)adapter.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the loop, whether it ended or was stopped early by a
            // short array.
            adapter.notifyDataSetChanged();
        }
    }

}
