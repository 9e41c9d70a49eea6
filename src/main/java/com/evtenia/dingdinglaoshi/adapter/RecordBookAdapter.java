/*
 * Lists BookInfo entries for recording. Each row shows a label built from area, grade and course,
 * the title, the author and publisher, the recording percentage and a cover image. A focus icon
 * reflects the book's is_focuse flag, and a need-record view is shown only when that flag is 1.
 * Tapping the row reports its position to ItemClickListener. The icon and the need-record view
 * report through BookActionListener, and this adapter never changes the book itself. Every
 * callback carries the position captured at bind time.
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
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;

import java.util.List;

public class RecordBookAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<BookInfo> books;
    private ItemClickListener listener;
    /**
     * Receives both the focus-toggle request and the need-record tap. While it is null, both taps
     * do nothing.
     */
    private BookActionListener changeListener;

    public RecordBookAdapter(Context context, List<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setChangeListener(BookActionListener listener) {
        changeListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookViewHolder) holder, position);
    }

    public BookViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record_first, parent, false);
        BookViewHolder viewHolder = new BookViewHolder(view);
        return viewHolder;
    }

    public void bindItem(BookViewHolder holder, final int position) {
        // Holders are reused, so every view in the row is set again here for the current book.
        BookInfo info = books.get(position);
        //处理作者、封面等
        String area = "全国";
        // Only the first area entry's city is used. A null or empty area list keeps the fixed
        // nationwide default label.
        List<ProAndCity> areas = info.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        // The three parts are joined with single spaces, for example city, then grade name, then
        // course.
        String name = area + " " + GradeUtils.toGradeName(info.getGrade()) + " " + info.getCourse();
        holder.gradeView.setText(name);
        holder.nameView.setText(info.getBookname());
        // Two lines: the author followed by a fixed suffix, then the publisher on the next line.
        String press = info.getAuthor() + "编著\n" + info.getPublisher();
        holder.pressView.setText(press);
        // The fraction is scaled to a percentage and truncated by the cast, so 0.456 becomes 45
        // and 0.999 becomes 99.
        int percent = (int) (info.getPercent() * 100.0);
        holder.progressView.setText("录制进度：" + percent + "%");
        ImageLoader.getInstance().loadWithDefault(context, info.getCoverurl(), holder.coverImage, R.mipmap.icon_book_default);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        // The adapter does not flip the focus flag itself. The listener receives the requested new
        // value (!focused), and the caller must update the book and rebind the row before the icon
        // changes.
        final boolean focused = info.getIs_focuse() == 1;
        holder.recordIcon.setImageResource(focused ? R.mipmap.btn_checked : R.mipmap.btn_normal);
        holder.recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListener != null) {
                    // The position and value are fixed when the row is bound. A second tap before
                    // rebinding sends the same requested value again.
                    changeListener.onFocusChanged(position, !focused);
                }
            }
        });
        // The need-record view uses the same is_focuse == 1 test as the icon, so it appears only
        // for focused books.
        int status = info.getIs_focuse() == 1 ? View.VISIBLE : View.GONE;
        holder.needRecordView.setVisibility(status);
        holder.needRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListener != null) {
                    changeListener.onPositionClicked(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * onFocusChanged receives the row and the requested focus value. onPositionClicked fires from
     * the need-record view.
     */
    public interface BookActionListener {
        void onFocusChanged(int position, boolean value);
        void onPositionClicked(int position);
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView tipsImage;
        TextView gradeView;
        TextView nameView;
        TextView pressView;
        TextView progressView;
        TextView needRecordView;
        ImageView recordIcon;

        public BookViewHolder(View itemView) {
            super(itemView);
            coverImage = ((ImageView) itemView.findViewById(R.id.image));
            tipsImage = ((ImageView) itemView.findViewById(R.id.tips_image));
            gradeView = ((TextView) itemView.findViewById(R.id.tv_grade));
            nameView = ((TextView) itemView.findViewById(R.id.tv_name));
            pressView = ((TextView) itemView.findViewById(R.id.tv_press));
            progressView = ((TextView) itemView.findViewById(R.id.tv_progress));
            needRecordView = ((TextView) itemView.findViewById(R.id.tv_need_record));
            recordIcon = ((ImageView) itemView.findViewById(R.id.iv_record));
        }
    }
}
