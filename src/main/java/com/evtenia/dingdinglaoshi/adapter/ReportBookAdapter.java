/*
 * Lists BookInfo entries with their report and audit state. Each row shows an area, grade and
 * course label, the title, the author and publisher lines, and the cover. It then shows either a
 * like button, when status is 2, or the status text from TextUtil for any other status. Only the
 * like button is clickable: it reports the bound position to ItemClickListener, and the row itself
 * has no click handler.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.evtenia.dingdinglaoshi.utils.TextUtil;

import java.util.List;

public class ReportBookAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<BookInfo> books;
    /**
     * Fires only from the like button, not from a tap on the row.
     */
    private ItemClickListener listener;

    public ReportBookAdapter(Context context, List<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ReportBookViewHolder) holder, position);
    }

    public ReportBookViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_report_book, parent, false);
        ReportBookViewHolder viewHolder = new ReportBookViewHolder(view);
        return viewHolder;
    }

    public void bindItem(ReportBookViewHolder holder, final int position) {
        BookInfo info = books.get(position);
        //处理作者、封面等
        String area = "全国";
        // A null or empty area list keeps the fixed nationwide default label. Otherwise only the
        // first area's city is used.
        List<ProAndCity> areas = info.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        String name = area + " " + GradeUtils.toGradeName(info.getGrade()) + " " + info.getCourse();
        holder.gradeView.setText(name);
        holder.nameView.setText(info.getBookname());
        String author = info.getAuthor();
        String press = info.getPublisher();
        // Empty parts are skipped. Author "A" with no publisher gives "A" plus the suffix. No
        // author with publisher "P" gives a newline followed by "P".
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(author)) {
            builder.append(author).append("编著");
        }
        if (!TextUtils.isEmpty(press)) {
            builder.append("\n").append(press);
        }
        holder.pressView.setText(builder.toString());
        ImageLoader.getInstance().loadWithDefault(context, info.getCoverurl(), holder.coverImage, R.mipmap.icon_book_default);
        // Status 2 is the only value that shows the like button. Every other value hides it and
        // shows the audit text in its place.
        if (info.getStatus() == 2) {
            holder.upView.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.upView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(TextUtil.getAuditStatusText(info.getStatus()));
        }
        // One of two fixed prefixes, chosen by isAlreadySupport, is followed by the supporter
        // count. An unsupported book with 3 supporters shows the plain prefix followed by "3".
        String text = info.isAlreadySupport() ? "已赞" : "赞";
        text = text + info.getSupporterCount();
        // The label is set even when the button is hidden, so it is already current if the status
        // changes to 2 on a later bind.
        holder.upView.setText(text);
        holder.upView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    class ReportBookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView tipsImage;
        TextView gradeView;
        TextView nameView;
        TextView pressView;
        TextView upView;
        TextView statusView;

        public ReportBookViewHolder(View itemView) {
            super(itemView);
            coverImage = ((ImageView) itemView.findViewById(R.id.image));
            tipsImage = ((ImageView) itemView.findViewById(R.id.tips_image));
            gradeView = ((TextView) itemView.findViewById(R.id.tv_grade));
            nameView = ((TextView) itemView.findViewById(R.id.tv_name));
            pressView = ((TextView) itemView.findViewById(R.id.tv_press));
            upView = ((TextView) itemView.findViewById(R.id.tv_up));
            statusView = ((TextView) itemView.findViewById(R.id.tv_status));
        }
    }
}
