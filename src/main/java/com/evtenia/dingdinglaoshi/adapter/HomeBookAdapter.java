/*
 * Lists books as selectable rows showing a cover, an area-grade-course line, the title, and author
 * and publisher text, and tracks one selected book. Binding compares each book with the selected
 * one to mark the row and show its tip image. A row tap stores that book as selected, rebinds all
 * rows, and then reports the book to the OnBookChangeListener if one is set. No book is marked
 * until the first tap.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;

import java.util.List;

public class HomeBookAdapter extends RecyclerView.Adapter<HomeBookAdapter.BookViewHolder> {
    private Context context;
    private List<BookInfo> books;
    /**
     * Compared with equals during binding, so the marked row follows BookInfo's equality; null
     * until the first tap.
     */
    private BookInfo selected;
    private OnBookChangeListener listener;

    public HomeBookAdapter(Context context, List<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_choose_home_book, parent, false);
        BookViewHolder holder = new BookViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(BookViewHolder bookViewHolder, int position) {
        final BookInfo bookInfo = books.get(position);
        bookViewHolder.itemView.setSelected(bookInfo.equals(selected));
        bookViewHolder.tipImage.setVisibility(bookInfo.equals(selected) ? View.VISIBLE : View.GONE);
        // Used when the book lists no area; otherwise the first area's city is used, giving e.g.
        // the city, a space, the grade name, a space and the course.
        String area = "全国";
        List<ProAndCity> areaInfos = bookInfo.getArea();
        if (areaInfos != null && !areaInfos.isEmpty()) {
            area = areaInfos.get(0).getCity();
        }
        String gradeCourse = area + " " + GradeUtils.toGradeName(bookInfo.getGrade()) + " " + bookInfo.getCourse();
        bookViewHolder.grade.setText(gradeCourse);
        bookViewHolder.bookName.setText(bookInfo.getBookname());
        // Author followed by "编著", then a line break and the publisher.
        String press = bookInfo.getAuthor() + "编著" + "\n" + bookInfo.getPublisher();
        bookViewHolder.press.setText(press);
        ImageLoader.getInstance().loadWithDefault(context, bookInfo.getCoverurl(), bookViewHolder.cover, R.mipmap.icon_book_default);
        bookViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = bookInfo;
                // Rebinds every row so the previously selected row loses its mark and the tapped
                // one gains it.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onBookChange(bookInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void setOnBookChangeListener(OnBookChangeListener listener) {
        this.listener = listener;
    }

    class BookViewHolder extends RecyclerView.ViewHolder{
        ImageView cover, tipImage;
        TextView grade, bookName, press;

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.image);
            tipImage = itemView.findViewById(R.id.tips_image);
            grade = itemView.findViewById(R.id.tv_grade);
            bookName = itemView.findViewById(R.id.tv_name);
            press = itemView.findViewById(R.id.tv_press);
        }
    }

    /**
     * Receives the book after each tap, including a repeat tap on the book already selected.
     */
    public interface OnBookChangeListener {
        void onBookChange(BookInfo bookInfo);
    }
}
