/*
 * Starts a background document load when the screen is created and, once the callback delivers the
 * list, writes the elapsed time, the item count and the list contents to the log through
 * Logger.logError.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.callback.ListCallback;
import com.evtenia.dingdinglaoshi.network.DocumentLoadTask;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<Document> documents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        initTitleBar();
        // start is final so the anonymous callback can read it; the logged duration runs from here
        // to the callback, e.g. start 1000 and end 1350 logs 350 milliseconds.
        final long start = System.currentTimeMillis();
        DocumentLoadTask task = new DocumentLoadTask(this, new ListCallback<Document>() {
            @Override
            public void onLoaded(List<Document> data) {
                long end = System.currentTimeMillis();
                Logger.logError("扫描时长：" + (end -start));
                Logger.logError("数据长度：" + data.size());
                Logger.logError("数据详情：" + data);
            }
        });
        // The task receives the callback at construction and reports its result through onLoaded,
        // which only logs.
        task.execute();
    }

    private void initTitleBar() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

}
