/*
 * Shows the current homework book and lets the user open it or swap it for another. On creation
 * the views are bound, then the last assigned book is fetched from the server. The book-choosing
 * screen can replace that book through onActivityResult; it is started with request code 17 from
 * either the title bar or the empty-state prompt. Both paths store the book in the single book
 * field and call refreshBookView, which switches between the book card and the prompt and fills in
 * the card.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.LastBookBean;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;
import java.util.Map;

public class PublishHomeworkActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Activity context) {
        Intent intent = new Intent(context, PublishHomeworkActivity.class);
        context.startActivity(intent);
    }

    /**
     * The book shown on the card. It is null until the server or the chooser supplies one; while
     * it is null the card is hidden and taps on it do nothing.
     */
    private BookInfo book;

    private View         bookLayout;
    private ImageView    coverView;
    private TextView     gradeView;
    private TextView     nameView;
    private TextView     pressView;
    private TextView chooseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_homework);

        // Views must be bound before loadLastBook, because its callback ends in refreshBookView,
        // which touches bookLayout and chooseView.
        initTitleBar();
        loadLastBook();
    }


    private void initTitleBar() {
        setTitleRes(R.string.publish_homework);
        showRightTitle();
        setRightTitleRes(R.string.choose_other_book);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishHomeworkActivity.this, ChooseHomeBookActivity.class);
                // Request code 17 is the one onActivityResult checks. The empty-state prompt in
                // onClick starts the same screen with the same code, so both return through one
                // path.
                startActivityForResult(intent, 17);
            }
        });

        bookLayout = findViewById(R.id.rl_book);
        coverView  = (ImageView) findViewById(R.id.image);
        gradeView  = (TextView) findViewById(R.id.tv_grade);
        nameView   = (TextView) findViewById(R.id.tv_name);
        pressView  = (TextView) findViewById(R.id.tv_press);
        chooseView = (TextView) findViewById(R.id.tv_first);
        bookLayout.setOnClickListener(this);
        chooseView.setOnClickListener(this);
    }

    /**
     * Fetches the most recently assigned book using the login parameters. A null parse result or a
     * non-zero code shows a toast and leaves the view as it was. On success a missing book still
     * reaches refreshBookView, which then shows the choose prompt.
     */
    private void loadLastBook() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();

        UploadService.getInstance().sendRequest(ApiUrls.GET_LAST_BOOK, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestType, String response) {
                LastBookBean bean = GsonUtils.fromJson(response, LastBookBean.class);

                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                    return;
                }

                book = bean.getLast_assignment_book();
                // The response carries the book's id in book_id; it is copied into id so that
                // later code reading getId sees it.
                if (book != null) {
                    book.setId(book.getBook_id());
                }
                refreshBookView();
            }

            @Override
            public void onFail(int requestType, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_book:
                // Guards the time before any book is known, so a click never passes null on to the
                // unit list.
                if (null != book) {
                    HomeworkUnitListActivity.start(this, book);
                }
                break;
            case R.id.tv_first:
                Intent intent = new Intent(PublishHomeworkActivity.this, ChooseHomeBookActivity.class);
                startActivityForResult(intent, 17);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //添加作业本
        if (requestCode == 17 && data != null) {
            // resultCode is not checked: any return whose data holds a non-null "book" extra
            // replaces the current book. A missing intent or extra keeps the old book.
            BookInfo book = (BookInfo) data.getSerializableExtra("book");
            if (null != book) {
                this.book = book;
                refreshBookView();
            }
        }
    }


    /**
     * 更新作业本展示
     */
    private void refreshBookView() {
        // With no book, only the prompt to choose one is visible; otherwise the card is shown and
        // its fields are filled in below.
        if (null == book) {
            bookLayout.setVisibility(View.GONE);
            chooseView.setVisibility(View.VISIBLE);
        } else {
            bookLayout.setVisibility(View.VISIBLE);
            chooseView.setVisibility(View.GONE);

            // The region label starts as the literal nationwide text. It becomes the city of the
            // first area when the book lists any; further areas are ignored.
            String province = "全国";
            List<ProAndCity> areas = book.getArea();
            if (!(areas == null || areas.isEmpty())) {
                province = areas.get(0).getCity();
            }

            // Builds one line from region, grade name and course joined by single spaces. For
            // example, a book with one area and course C gives "<city> <grade name> C".
            String contentStr = province + " " + GradeUtils.toGradeName(book.getGrade()) + " " + book.getCourse();
            gradeView.setText(contentStr);
            nameView.setText(book.getBookname());
            // Puts the author with the 编著 suffix on the first line and the publisher on the
            // second.
            String pressText = book.getAuthor() + "编著\n" + book.getPublisher();
            pressView.setText(pressText);
            ImageLoader.getInstance().loadWithDefault(this, book.getCoverurl(), coverView, R.mipmap.icon_book_default);
        }

    }

}
