/*
 * Lists Document entries as rows with a name, size text and icon, and keeps a single selection
 * that the row checkboxes mirror. selectedPosition starts at -1, meaning nothing is chosen. A row
 * tap stores its position and refreshes every row, and getSelectedPosition lets the caller read
 * the choice afterwards. onCreateViewHolder and onBindViewHolder delegate to the public
 * inflateViewHolder and fillItem.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.Document;

import java.util.List;

public class FileExplorerAdapter extends RecyclerView.Adapter<FileExplorerAdapter.FileViewHolder> {
    private Context context;
    private List<Document> documents;
    /**
     * Stays -1 until the first tap and afterwards always holds a bound index, since tapping the
     * chosen row again does not clear it.
     */
    private int selectedPosition = -1;

    public FileExplorerAdapter(Context context, List<Document> documentList) {
        this.context = context;
        this.documents = documentList;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder fileViewHolder, int i) {
        fillItem(fileViewHolder, i);
    }

    @NonNull
    public FileViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file_explorer, viewGroup, false));
    }

    public void fillItem(@NonNull final FileViewHolder fileViewHolder, final int position) {
        Document document = documents.get(position);
        fileViewHolder.nameText.setText(document.getName());
        // The tick is derived from selectedPosition on each bind rather than stored in the row, so
        // recycled rows never keep a stale tick.
        fileViewHolder.checkBox.setChecked(selectedPosition == position);
        fileViewHolder.iconImage.setImageResource(document.getDrawable());
        fileViewHolder.summaryText.setText(document.getSize());

        fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A whole-list refresh is used because both the old and the new row change.
                // Selecting row 5 after row 2 rebinds row 2 unchecked and row 5 checked. Tapping
                // the current row skips the refresh.
                if(selectedPosition != position) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView summaryText;
        ImageView iconImage;
        CheckBox checkBox;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_file_name);
            summaryText = itemView.findViewById(R.id.tv_file_summary);
            iconImage = itemView.findViewById(R.id.iv_file_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
