/*
 * Shows the device's pictures in a grid read from the media store, keeps the chosen paths in
 * selected, and ends the activity with those paths as its result. Callers open it through start,
 * whose extra keys onCreate reads back. The optional camera tile sits at position 0 and shifts
 * every picture one place, which getItem undoes. A photo taken from the camera tile ends the
 * selection at once.
 */
package com.evtenia.dingdinglaoshi.multiimageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks pictures from the phone's images (newest first), optionally starting with a camera tile.
 * In single mode a tap returns that picture; otherwise taps toggle up to maxCount pictures and
 * "完成" returns them. The paths come back in the extra "select_result" (ArrayList of String).
 */
public class MultiImageSelectorActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 100;

    private boolean showCamera;
    private int maxCount;
    private boolean single;
    /**
     * Paths from the media store, newest first; grid position p maps to images.get(p - 1) when the
     * camera tile shows, else to images.get(p).
     */
    private final ArrayList<String> images = new ArrayList<>();
    /**
     * Chosen paths in tap order; it may start with paths passed by the caller that are not among
     * images.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private TextView commitButton;
    private ImageAdapter adapter;

    public static void start(Activity activity, boolean showCamera, int maxCount, boolean single,
                             ArrayList<String> selected, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // These keys must match the ones onCreate reads; a key that differs falls back to that
        // read's default: no camera, 9 pictures, multi mode.
        intent.putExtra("show_camera", showCamera);
        intent.putExtra("max_select_count", maxCount);
        intent.putExtra("single_mode", single);
        if (selected != null) {
            intent.putStringArrayListExtra("default_list", selected);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        showCamera = getIntent().getBooleanExtra("show_camera", false);
        maxCount = getIntent().getIntExtra("max_select_count", 9);
        single = getIntent().getBooleanExtra("single_mode", false);
        ArrayList<String> preselected = getIntent().getStringArrayListExtra("default_list");
        if (preselected != null) {
            selected.addAll(preselected);
        }
        loadImages();
        GridView grid = (GridView) findViewById(R.id.grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        commitButton = (TextView) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
        // Single mode has no commit button, since a tap there finishes at once.
        commitButton.setVisibility(single ? View.GONE : View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        updateCommit();
    }

    private void loadImages() {
        // Asks only for the file path column, sorted by date added, newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid with only the camera tile, if it shows.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file is gone or is not a regular file are left out, so the grid shows
                // only pictures that exist on disk.
                if (path != null && new File(path).isFile()) {
                    images.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void updateCommit() {
        // With two of nine chosen this reads 完成(2/9); the button stays disabled until at least one
        // picture is chosen.
        commitButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
        commitButton.setEnabled(!selected.isEmpty());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The camera tile never enters selected; its photo arrives in onActivityResult.
        if (showCamera && position == 0) {
            startActivityForResult(new Intent(this, TakePhotoActivity.class), REQUEST_CAMERA);
            return;
        }
        String path = adapter.getItem(position);
        if (single) {
            selected.clear();
            selected.add(path);
            finishWithResult();
        } else if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateCommit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit) {
            finishWithResult();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
                && data.getStringExtra("path") != null) {
            // The new photo replaces the selection in single mode or at the limit: with maxCount 9
            // and 9 chosen the result holds only the photo, while 3 chosen become 4.
            if (single || selected.size() >= maxCount) {
                selected.clear();
            }
            selected.add(data.getStringExtra("path"));
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // Returns a copy, so the activity's own list is not handed out.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(selected)));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public String getItem(int position) {
            // Null marks the camera tile; getView relies on this to draw it.
            return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each branch below sets the camera label, picture and check
            // mark, else a row could keep a previous row's state.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_select_image, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView camera = (TextView) view.findViewById(R.id.tv_camera);
            View check = view.findViewById(R.id.checkmark);
            String path = getItem(position);
            if (path == null) {
                camera.setVisibility(View.VISIBLE);
                // Clears a picture left over from a recycled row.
                image.setImageDrawable(null);
                check.setVisibility(View.GONE);
            } else {
                camera.setVisibility(View.GONE);
                Glide.with(MultiImageSelectorActivity.this).load(new File(path)).centerCrop().into(image);
                check.setVisibility(single ? View.GONE : View.VISIBLE);
                check.setSelected(selected.contains(path));
            }
            return view;
        }
    }
}
