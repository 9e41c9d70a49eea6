/*
 * Shows live-session chat messages as single lines of the form "name：message", coloring only the
 * name prefix. Teacher messages get one color and everyone else another. The finished span text is
 * handed to EmojiUtils, along with the row's text view, for display.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.emoji.EmojiUtils;

import java.util.List;

public class LiveDiscussAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LiveChatInfo> chats;



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LiveChatViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LiveDiscussAdapter(Context context, List<LiveChatInfo> list) {
        this.context = context;
        chats = list;
    }

    public LiveChatViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_discuss, parent, false);
        return new LiveChatViewHolder(view);
    }

    public void bindHolder(LiveChatViewHolder holder, int position) {
        LiveChatInfo info = chats.get(position);
        // A null name gives an empty prefix, so the color span below covers zero characters and
        // the line is just the message.
        String name = info.getName() == null ? "" : info.getName() + "：";
        String content = name + info.getMessage();
        int color;
        // The role is compared in upper case, so "teacher" and "Teacher" both match; a null or
        // empty role gets the default color.
        if (!TextUtils.isEmpty(info.getRole()) && "TEACHER".equals(info.getRole().toUpperCase())) {
            color = context.getResources().getColor(R.color.base_color2);
        } else {
            color = context.getResources().getColor(R.color.color_99);
        }
        SpannableString spannableString = new SpannableString(content);
        // The span covers exactly the prefix, including the full-width colon: name "Li" with
        // message "hi" gives "Li：hi", with positions 0 to 3 colored.
        spannableString.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        EmojiUtils.showEmojiText(context, holder.contentText, spannableString, 0);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    class LiveChatViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;

        public LiveChatViewHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.content);
        }
    }
}
