/*
 * Edits an honor entry whose pictures are shown in a grid, with maxCount set to one. selectedPaths
 * holds the chosen images. displayPaths mirrors them for the grid and, while fewer than maxCount
 * are chosen, ends with a "0" entry that the adapter draws as the add button. The original lists
 * and originalName record what the screen was opened with so that submit can compare against them.
 * When only the name changed, submit returns just the new name; when the pictures changed, it
 * starts one upload task per selected image. Pictures are picked through the multi-image selector
 * with request code 88, and a long press asks for confirmation before removing a picture from both
 * lists.
 */
package com.evtenia.dingdinglaoshi.ui.certificate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.multiimageselector.MultiImageSelectorActivity;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;

/**
 * @description: 添加荣誉（可修改）
 */
public class AddOtherHonorActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private EditText nameEdit;
    private GridView gridView;

    private ArrayList<String> selectedPaths = new ArrayList<>();//选中的图片
    private ArrayList<String> imageIds = new ArrayList<>();//图片的id
    private ArrayList<String> displayPaths = new ArrayList<>();//显示的图片，及“添加图片”按钮这个模块
    private ArrayList<String> originalPaths = new ArrayList<>();//修改进来时，原有的图片路径
    private ArrayList<String> originalImageIds = new ArrayList<>();//修改进来时，原有的图片id
    private String honorName = "";//荣誉名
    private String originalName;
    private ImageGridAdapter adapter;
    /**
     * The upper bound on pictures, read by the placeholder logic and passed to the selector as its
     * limit.
     */
    private int maxCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_other_honor);
        if (getIntent().getExtras() != null) {
            ArrayList<String> array = getIntent().getExtras().getStringArrayList("imgPath");
            // Received paths go into the selected, displayed and original lists alike, so an
            // untouched screen compares as unchanged.
            if (array != null && array.size() > 0) {
                selectedPaths.addAll(array);
                displayPaths.addAll(selectedPaths);

                originalPaths.addAll(array);
            }
            honorName = getIntent().getExtras().getString("honor_name", "");
            originalName = honorName;
            // At most one image id is taken from the extras.
            String imageIdStr = getIntent().getExtras().getString("honor_image_id");
            if (!TextUtils.isEmpty(imageIdStr)) {
                imageIds.add(imageIdStr);
                originalImageIds.add(imageIdStr);
            }
        }
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.add_other_honor);
        showRightTitle();
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        nameEdit = (EditText) findViewById(R.id.edit);
        nameEdit.setText(honorName);
        gridView = (GridView) findViewById(R.id.gridview);
        // The "0" entry is the add-picture cell. It is appended only while there is room for
        // another picture, so with one picture already present no add cell is shown.
        if (displayPaths.size() < maxCount) {
            displayPaths.add("0");
        }
        adapter = new ImageGridAdapter(this, displayPaths);
        gridView.setAdapter(adapter);
        loadingDialog = new LoadingDialog(this, R.style.dialog);
    }

    private void submit() {
        // When isChanged holds and isSameImages also holds, only the name differs, so the result
        // carries the new name without any upload. A change in pictures starts the uploads
        // instead.
        honorName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(honorName)) {
            ToastUtils.showToast(R.string.honor_connot_null);
        } else if (selectedPaths.isEmpty()) {
            ToastUtils.showToast(R.string.commit_related_picture);
        } else if (!isChanged()) {
            finish();
        } else if (isSameImages()) {
            finishWithResult();
        } else {
            uploadAll();
        }
    }

    private void uploadAll() {
        // Starts one upload task per selected path, each executed right away.
        for (String image : selectedPaths) {
            ContentImageUploadTask task = new ContentImageUploadTask(image);
            task.setListener(new ContentImageUploadTask.ContentUploadListener() {
                @Override
                public void onStart(String imagePath) {
                }

                @Override
                public void onFailure(String imagePath) {
                }

                @Override
                public void onSuccess(UploadUtils uploadResult, String imagePath) {
                }
            });
            task.execute();
        }
    }

    private void finishWithResult() {
        // The launching intent is returned as the result data, carrying the edited name.
        Intent result = getIntent();
        result.putExtra("honor_name", honorName);
        setResult(RESULT_OK, result);
        finish();
    }

    //比较修改前后有不同吗
    private boolean isChanged() {
        return !TextUtils.equals(honorName, originalName) || !isSameImages();
    }


    //比较图片有不同吗
    private boolean isSameImages() {
        // An order-insensitive comparison: the sizes must be equal and every original path must
        // appear in the selection. Original [a] matches selected [a], but not [b] or [a, b].
        if (originalPaths.size() == selectedPaths.size()) {
            for (String path : originalPaths) {
                if (!selectedPaths.contains(path)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 88 && resultCode == RESULT_OK) {
            // Rebuilds both lists from the selector's result. The "0" cell is added first and the
            // picks are inserted before it, so it stays last, and it is removed once maxCount is
            // reached. With maxCount 1 and one pick, [pick, "0"] becomes [pick]. With nothing
            // picked, the grid holds only the add cell.
            selectedPaths.clear();
            ArrayList<String> temp = data.getStringArrayListExtra("select_result");
            if (temp != null) {
                selectedPaths.addAll(temp);
            }
            displayPaths.clear();
            displayPaths.add("0");
            displayPaths.addAll(0, selectedPaths);
            if (selectedPaths.size() == maxCount) {
                displayPaths.remove(displayPaths.size() - 1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog = null;
        }
    }

    /**
     * Draws displayPaths: the "0" entry becomes the add button on a white cell, and any other
     * entry becomes a picture on a color_ed cell that can be long-pressed for deletion. It shares
     * the activity's list object, so changes made by the activity appear after
     * notifyDataSetChanged.
     */
    class ImageGridAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        ArrayList<String> paths;
        /**
         * The index awaiting deletion. The long-press listener stores it, and the confirm click
         * reads it.
         */
        private int selectedPosition = -1;

        public ImageGridAdapter(Context mContext, ArrayList<String> listPath) {
            context = mContext;
            paths = listPath;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view-holder reuse. Listeners are reset on each bind because a recycled view
            // keeps the ones set for an earlier position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_grid_image_list, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String path = paths.get(position);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the add cell opens the selector, with maxCount as the limit and request
                    // code 88.
                    if ("0".equals(path)) {
                        MultiImageSelectorActivity.start(AddOtherHonorActivity.this, true, maxCount, false,
                                (paths != null && paths.size() > 0) ? paths : null, 88);
                    }
                }
            });

            if ("0".equals(path)) {
                holder.rootLayout.setBackgroundResource(R.color.white);
                ImageLoader.getInstance().getRequestManager(context).load(R.mipmap.add_big).into(holder.imageView);
                // Clears any long-press listener left over from when this recycled view showed a
                // picture, so the add cell cannot be deleted.
                holder.imageView.setOnLongClickListener(null);
            } else {
                holder.rootLayout.setBackgroundResource(R.color.color_ed);
                String url = paths.get(position);
                ImageLoader.getInstance().load(context, ApiUrls.decodeUrl(url), holder.imageView);

                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The adapter itself is the dialog's click listener. selectedPosition is
                        // set right away, before any dialog button can be clicked.
                        DialogUtils.showConfirmDialog(context, "确定要删除此图片吗？",
                                ImageGridAdapter.this);
                        selectedPosition = position;
                        return true;
                    }
                });
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.confirm) {
                // The same index is removed from both lists. This works because the picks sit at
                // the front of displayPaths in selection order and the add cell, if present, is
                // last. After a removal there is room again, so the add cell is restored if it is
                // missing: [pick] becomes ["0"].
                paths.remove(selectedPosition);
                if (selectedPaths != null && selectedPosition < selectedPaths.size()) {
                    selectedPaths.remove(selectedPosition);
                }
                if (!paths.contains("0")) {
                    paths.add("0");
                }
                notifyDataSetChanged();
            }
        }

        class ViewHolder {
            ImageView imageView;
            RelativeLayout rootLayout;
        }
    }
}
