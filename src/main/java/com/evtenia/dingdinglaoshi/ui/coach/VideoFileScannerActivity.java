/*
 * Runs a DocumentScanTask as soon as the screen is created. Its callback refills the list that the
 * FileExplorerAdapter was built with and refreshes the rows. The confirm button in the title bar
 * reads the adapter's selected position and checks it against that list before returning the
 * chosen document.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.FileExplorerAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.callback.ListCallback;
import com.evtenia.dingdinglaoshi.network.DocumentScanTask;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one file found by DocumentScanTask. The file is returned under "result" with
 * RESULT_OK.
 */
public class VideoFileScannerActivity extends BaseActivity {


    private RecyclerView recyclerView;
    private FileExplorerAdapter adapter;

    /**
     * The adapter holds this same list instance, so the scan result is copied into it with clear
     * and addAll rather than by assigning a new list.
     */
    private List<Document> documents = new ArrayList<>();

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VideoFileScannerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_scanner);
        // initTitleBar creates the adapter, which onLoaded uses, so it must run before the task is
        // started.
        initTitleBar();
        DocumentScanTask task=new DocumentScanTask(new ListCallback<Document>() {
            @Override
            public void onLoaded(List<Document> data) {
                documents.clear();
                documents.addAll(data);
                adapter.notifyDataSetChanged();
            }
        });
        task.execute();
    }

    private void initTitleBar() {
        setTitle("选择文件");
        setRightTitle("确定");
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        showRightTitle();

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager manager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter=new FileExplorerAdapter(this,documents);
        recyclerView.setAdapter(adapter);
    }

    private void confirmSelection() {
        int check=adapter.getSelectedPosition();
        // A negative position means nothing has been picked yet; an index at or past the size is
        // refused the same way, with a prompt.
        if(check<0||check>=documents.size()){
            ToastUtils.showToast("请选择文件");
            return;
        }
        Document document=documents.get(check);
        // The launching intent is reused as the result carrier.
        Intent intent=getIntent();
        intent.putExtra("result",document);
        setResult(RESULT_OK,intent);
        finish();
    }

}
