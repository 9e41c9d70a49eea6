/*
 * Lets the user pick one scanned document and returns it to the calling activity. start launches
 * it for a result; onCreate sets up the title bar and list, then runs DocumentScanTask, whose
 * callback refills the documents list the adapter was built on and refreshes the view. Tapping the
 * right title reads the adapter's selected position and, if it indexes a loaded document, returns
 * that document under the extra "result" with RESULT_OK; otherwise it shows a toast and the screen
 * stays open.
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

public class FileScannerActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FileExplorerAdapter adapter;
    private List<Document> documents = new ArrayList<>();

    /**
     * The caller receives the chosen Document in onActivityResult with the same requestCode.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FileScannerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_scanner);
        // initTitleBar must run before the scan starts, because the callback calls
        // adapter.notifyDataSetChanged and adapter is only assigned there.
        initTitleBar();
        DocumentScanTask task = new DocumentScanTask(new ListCallback<Document>() {
            @Override
            public void onLoaded(List<Document> data) {
                // Refilling in place keeps documents the same object that was passed to the
                // adapter's constructor.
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
                submitSelection();
            }
        });
        showRightTitle();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileExplorerAdapter(this, documents);
        recyclerView.setAdapter(adapter);
    }

	private void submitSelection() {
		int check = adapter.getSelectedPosition();
		// A negative position, or one at or past the list size, goes to the toast; e.g. position 3
		// with two loaded documents asks the user to choose a file.
		if (check >= 0 && check < documents.size()) {
			Document document = documents.get(check);
			// The result reuses the launching intent, so any extras it already carried go back
			// along with "result"; putExtra accepts the Document only because it is Serializable
			// or Parcelable.
			Intent intent = getIntent();
			intent.putExtra("result", document);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			ToastUtils.showToast("请选择文件");
		}
	}
}
