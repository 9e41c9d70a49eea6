/*
 * Shows live-class chat messages from either a full list or a teacher-only list, both given at
 * construction. onlyLookTeacher picks which list both getItemCount and fillItem read, so size and
 * content always come from the same list. Each row shows the sender name with a trailing
 * full-width colon and the message rendered through EmojiUtils, with the name coloured by role.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.emoji.EmojiUtils;

import java.util.List;

/**
 * 直播课讨论adapter
 *
 */
public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.LiveChatViewHolder> {
    private Context context;
    private List<LiveChatInfo> chats;
    private List<LiveChatInfo> teacherChats;
    private boolean onlyLookTeacher = false;

    public LiveChatAdapter(Context context, List<LiveChatInfo> totalChats, List<LiveChatInfo> teacherChats) {
        this.context = context;
        this.chats = totalChats;
        this.teacherChats = teacherChats;
    }

    /**
     * Only flips the flag. The caller must refresh the adapter afterwards, because RecyclerView
     * keeps the rows of the previous list until notified.
     */
    public void setOnlyLookTeacher(boolean mode) {
        onlyLookTeacher = mode;
    }

    @Override
    public LiveChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_course_discuss, parent, false);
        return new LiveChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LiveChatViewHolder holder, int position) {
        fillItem(holder, position);
    }

    public void fillItem(final LiveChatViewHolder holder, final int position) {
        LiveChatInfo chatInfo;
        // Positions index into whichever list is active, so position 0 means the first teacher
        // message in teacher-only mode.
        if(onlyLookTeacher) {
            chatInfo = teacherChats.get(position);
        } else {
            chatInfo = chats.get(position);
        }
        holder.nameText.setText(chatInfo.getName() + "：");
        EmojiUtils.display(context, holder.contentText, chatInfo.getMessage(), 1, 0.45f);
        // Compares with the constant first and case-sensitively, so a null role gets the grey
        // colour instead of throwing.
        if("TEACHER".equals(chatInfo.getRole())) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.base_color));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.color_99));
        }
    }

    @Override
    public int getItemCount() {
        return onlyLookTeacher ? teacherChats.size() : chats.size();
    }

    class LiveChatViewHolder extends RecyclerView.ViewHolder {
        // 讨论名称
        TextView nameText;
        TextView contentText;

        public LiveChatViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_teacher_name);
            contentText = itemView.findViewById(R.id.content);
        }
    }
}
